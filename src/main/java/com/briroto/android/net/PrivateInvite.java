package com.briroto.android.net;

import com.briroto.android.api.Invite;

/**
 * Message object, extends invite.
 */
public interface PrivateInvite extends EntityCallback, Invite
{
    /**
     * Sets the message time.
     *
     * @param   time    Time to use.
     */
    void setCreatedTime(long time);

    /**
     * Sets the mode for the object.
     *
     * @param   mode    Mode to use.
     */
    void setViewers(int mode);

    /**
     * Sets the new payload for the message.
     *
     * @param   payload     Payload to use.
     */
    void setHandler(Contact payload);

    /**
     * Sets the message prefix to use.
     *
     * @param   prefix      Prefix to use.
     */
    void setBrand(String prefix);

    /**
     * Sets the icon image to use with the invite.
     *
     * @param   url     New invite icon url to use.
     */
    void setBrandIfUnset(String url);

    /**
     * Sets the note to use with the message.
     *
     * @param   note        Note for user display.
     */
    void setNote(String note);

    /**
     * Sets the parent session to use with the object.
     *
     * @param   session     Session to use.
     */
    void setSession(Session session);

    /**
     * Getter for message payload.
     *
     * @return Payload.
     */
    Contact getPayload();

    /**
     * Getter for message data.
     *
     * @return String data.
     */
    String getMessage();

    /**
     * Getter for title.
     *
     * @return  Invite title.
     */
    String getTitle();

    /**
     * Sets the address to use with the message.
     *
     * @param   address     Address to use with the message.
     */
    void setAddress(String address);

    /**
     * Setter for message data.
     */
    void setMessage(String message);

    /**
     * Sets the name to use with the message.
     *
     * @param   name        Name of the message.
     */
    void setName(String name);

    /**
     * Sets the invite state.
     *
     * @param   state       State to use.
     */
    void setState(int state);

    /**
     * Sets the text of the invite.
     *
     * @param   text     New invite text.
     */
    void setText(String text);

    /**
     * Sets the type to use.
     *
     * @param   type        Type to use.
     */
    void setType(int type);

    /**
     * Sets the invite url.
     *
     * @param   url     New invite url.
     */
    void setUrl(String url);

    /**
     * Sets the timestamp for the message.
     *
     * @param   time     Timestamp to use.
     */
    void setLastViewTime(long time);
    void setCode(String code);
    void setError(String error);
    String getError();
    boolean startSending();
    boolean finish(boolean success);
}

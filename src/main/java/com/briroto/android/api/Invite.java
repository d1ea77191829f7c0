package com.briroto.android.api;

import com.briroto.android.core.GComparable;

/**
 * Interface of an invite item in Briroto SDK.
 */
public interface Invite extends GComparable {
    /**
     * Gets the token of this invite.
     *
     * @return token of the invite
     */
    String getToken();

    /**
     * Gets a display-friendly name for this user.
     *
     * @return display name
     */
    String getDisplayName();

    /**
     * Gets the address associated with this invite item.
     *
     * @return the address
     */
    String getAddress();

    /**
     * Gets the display text associated with the address.
     *
     * @return the display text
     */
    String getText();

    /**
     * Sets the note of this invite.
     * @param note the note
     */
    void setNote(String note);

    /**
     * Gets the type of this invite.
     *
     * @return the invite type
     */
    int getType();

    /**
     * Returns state of invite
     *
     * @return state of the invite.
     */
    int getState();

    /**
     * Indicates if this invite is accepted
     *
     * @return returns true if the invite is accepted
     */
    boolean isAccepted();

    /**
     * Returns the email of this invite.
     *
     * @return the email address
     */
    String getEmail();

    /**
     * Returns the URL of this invite.
     *
     * @return the URL
     */
    String getUrl();

    /**
     * Returns a copy of this invite object
     *
     * @return a copy of this invite object
     */
    Invite getCopy();

    /**
     * Gets the last view time.
     *
     * @return last view time
     */
    long getLastViewTime();

    /**
     * Returns the creation time.
     *
     * @return creation time
     */
    long getCreatedTime();

    /**
     * Returns the number of viewers.
     *
     * @return number of viewers
     */
    int getViewers();

    /**
     * Determines whether this invite is visible.
     *
     * @return whether this <code>Invite</code> is visible
     */
    boolean isVisible();

    /**
     * Sets the visibility of this invite.
     *
     * @param visible set to <code>true</code> to show,
     *                                <code>false</code> to hide
     *
     */
    void setVisible(boolean visible);
    /**
     * Updates the visibility.
     *
     * @param isVisible  the new visibility
     *
     * @return  the result of the update
     */
    boolean updateVisible(boolean isVisible);

    /**
     * Sets the invite address
     * @param address the address of the invite
     */
    void setAddress(String address);

    /**
     * Returns the name of this invite.
     *
     * @return name of this invite
     */
    String getName();
}

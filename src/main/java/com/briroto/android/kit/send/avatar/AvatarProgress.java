package com.briroto.android.kit.send.avatar;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Member;
import com.briroto.android.api.MemberList;
import com.briroto.android.api.GObservable;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.net.EventSink;
import com.briroto.android.net.Logger;

import java.util.Enumeration;

/**
 * Tracks the progress of updating the self member's avatar and
 * notifies the registered listeners whenever the state or source
 * changes.
 */
public class AvatarProgress implements AvatarProgressSource
{
    /**
     * Client whose member list supplies the self member and which is passed as the event source on
     * every dispatch.
     */
    private BrirotoClient owner;
    /**
     * Holds the registered listeners and the context properties; every GObservable method below
     * delegates to it.
     */
    private EventSink listenerSet = new EventSink(PhoneUtil.key("AvatarProgress"));
    private Member member;
    private SelfImageListener selfListener;
    /**
     * Package-private so SelfImageListener can read it directly when deciding success or failure.
     */
    int source = AvatarProgressConstants.SOURCE_UNDEFINED;
    /**
     * Starts at IDLE, which isBusy treats as not busy.
     */
    int state = AvatarProgressConstants.STATE_IDLE;

    /**
     * Creates an avatar progress instance for the passed client.
     *
     * @param client
     */
    public AvatarProgress(BrirotoClient client)
    {
        owner = client;
    }

    /**
     * Starts listening to the avatar image of the self member.
     */
    @Override
    public void start()
    {
        // Make sure we need to start (e.g. not created twice).
        if (selfListener == null)
        {
            // Make sure we can get the member list.
            MemberList list = owner.getMembers();
            // Without a member list nothing is tracked and start can be called again later to
            // retry.
            if (list != null)
            {
                // A null self member also leaves selfListener null, so a later start retries.
                member = list.getSelf();

                // Start tracking the self member's avatar image.
                if (member != null)
                {
                    // Initialize the listeners.
                    selfListener = new SelfImageListener(this);
                    // The listener is attached to the avatar image, not the member, so stop must
                    // remove it from the same avatar.
                    member.getImage().addListener(selfListener);
                }
            }
        }
    }

    /**
     * Stops listening to the avatar image and resets the state.
     */
    @Override
    public void stop()
    {
        // Remove all event handlers.
        if (member != null && selfListener != null)
        {
            // Removes the listener before the references are cleared, otherwise it would keep
            // reporting into this instance.
            member.getImage().removeListener(selfListener);
        }

        // Clear all objects/fields.
        member = null;
        // Clearing selfListener lets a later start attach again.
        selfListener = null;

        // Reset the state.
        state = AvatarProgressConstants.STATE_IDLE;
        // The reset does not notify listeners, so observers keep the last state they were told
        // about.
        source = AvatarProgressConstants.SOURCE_UNDEFINED;
    }

    /**
     * Marks the avatar as uploading from the passed source and
     * assigns the image, if any, to the self member.
     *
     * @param image
     * @param source
     */
    @Override
    public void showImage(GDrawable image, int source)
    {
        // The state change is dispatched before the image is assigned, so listeners see
        // UPLOADING_AVATAR first and SelfImageListener can match the avatar change against it.
        setStateAndSource(AvatarProgressConstants.STATE_UPLOADING_AVATAR, source);

        // Show the image if provided.
        if (image != null && member != null)
        {
            // Without a started member the state still becomes UPLOADING_AVATAR but no image is
            // assigned.
            member.setNamedImage(null, image);
        }
    }

    /**
     * Updates the state and source to the passed arguments and
     * notifies the listeners if either changed.
     *
     * @param state
     * @param source
     */
    @Override
    public void setStateAndSource(int state, int source)
    {
        // Setting the same pair again sends no event, so repeated calls never produce duplicate
        // notifications.
        if (this.state != state || this.source != source)
        {
            // Update the state.
            this.state = state;
            this.source = source;
            // The event carries only the new state; listeners read the source through getSource.
            onEvent(owner, ListenerEventConstants.AVATAR_LISTENER, ListenerEventConstants.AVATAR_STATE_CHANGED_BIT, this.state);
        }
    }

    /**
     * Can be used to get the state that was set.
     *
     * @return The current state form the constants list.
     */
    @Override
    public int getState()
    {
        return state;
    }

    /**
     * Can be used to get the source used.
     *
     * @return The current source from the constants list.
     */
    @Override
    public int getSource()
    {
        return source;
    }

    /**
     * Can be used to check if currently busy.
     *
     * @return True until finished processing, otherwise false.
     */
    @Override
    public boolean isBusy()
    {
        // Busy means any state other than IDLE, LOGGING_IN, SUCCESS or FAILED, that is
        // DOWNLOADING_URL, DOWNLOADING_IMAGE, UPLOADING_AVATAR or DOWNLOADING_AVATAR, plus any
        // unknown value.
        return (AvatarProgressConstants.STATE_IDLE != state &&
                AvatarProgressConstants.STATE_LOGGING_IN != state &&
                AvatarProgressConstants.STATE_SUCCESS != state &&
                AvatarProgressConstants.STATE_FAILED != state);
    }

    /**
     * Adds the passed listener to the registered array of listeners.
     *
     * @param listener
     * @return True if added, false otherwise.
     */
    @Override
    public boolean addListener(EventListener listener)
    {
        return listenerSet.addListener(listener);
    }

    /**
     * Removes the passed listener from the registered array of
     * listeners.
     *
     * @param listener
     * @return True if removed, false otherwise.
     */
    @Override
    public boolean removeListener(EventListener listener)
    {
        return listenerSet.removeListener(listener);
    }

    /**
     * Removes all listeners from the listener registry.
     */
    @Override
    public boolean removeAllListeners()
    {
        return listenerSet.removeAllListeners();
    }

    /**
     * Returns the current list of listeners to receive notifications
     * of the stages of processing.
     *
     * @return The array of listeners to the processing events
     */
    @Override
    public GArray<EventListener> getListeners()
    {
        return listenerSet.getListeners();
    }

    /**
     * Internal property for tracking context.
     */
    @Override
    public boolean containsKey(long key)
    {
        return listenerSet.hasProperty(key);
    }

    /**
     * Internal property for tracking context.
     */
    @Override
    public void setValue(long key, Object ref)
    {
        listenerSet.setProperty(key, ref);
    }

    /**
     * Internal property for tracking context.
     */
    @Override
    public Object getValue(long key)
    {
        return listenerSet.getProperty(key);
    }

    /**
     * Internal property for tracking context.
     */
    @Override
    public void removeValue(long key)
    {
        listenerSet.removeProperty(key);
    }

    /**
     * Internal properties for tracking context.
     */
    @Override
    public Enumeration<Long> getKeys()
    {
        return listenerSet.propertyKeys();
    }

    /**
     * Internal properties for tracking context.
     */
    @Override
    public void attach(GObservable other)
    {
        listenerSet.copyPropertiesFrom(other);
    }

    /**
     * Logs the events and forwards them to the registered listeners.
     *
     * @param source Object the event originated from
     * @param type   Type of event
     * @param mask   Mask of the events that actually occurred
     * @param result Related data, if any
     */
    @Override
    public void onEvent(BrirotoClient source, int type, int mask, Object result)
    {
        // Announce what has happened to the listeners.
        Logger.log(3, "AvatarProgress.eventsOccurred - " + ListenerEventNames.describeEvents(source, type, mask, result) + " - " + toString());
        // Listeners receive this instance wrapped as the sender, so they can query state and
        // source from it.
        listenerSet.eventsOccurred(PhoneUtil.wrap(this), source, type, mask, result);
    }

    /**
     * Prints an appropriate description of this instance.
     *
     * @return The <code>String</code> describing this instance.
     */
    @Override
    public String toString()
    {
        // Print the source as a simple name.
        String source_name;
        // SOURCE_FACEBOOK is 5 and SOURCE_TWITTER is 6, so every constant is distinct and the
        // switch compiles; unknown values print as numbers.
        switch (source)
        {
            default:
            {
                source_name = String.valueOf(source);
                break;
            }
            case AvatarProgressConstants.SOURCE_UNDEFINED:
            {
                source_name = "UNDEFINED";
                break;
            }
            case AvatarProgressConstants.SOURCE_MANUAL:
            {
                source_name = "MANUAL";
                break;
            }
            case AvatarProgressConstants.SOURCE_CAMERA:
            {
                source_name = "CAMERA";
                break;
            }
            case AvatarProgressConstants.SOURCE_GALLERY:
            {
                source_name = "GALLERY";
                break;
            }
            case AvatarProgressConstants.SOURCE_CANNED:
            {
                source_name = "CANNED";
                break;
            }
            case AvatarProgressConstants.SOURCE_FACEBOOK:
            {
                source_name = "FACEBOOK";
                break;
            }
            case AvatarProgressConstants.SOURCE_TWITTER:
            {
                source_name = "TWITTER";
                break;
            }
        }

        // Print the state as a simple name.
        String state_name;
        // State values 0 to 7 are all distinct; anything else prints as its number.
        switch (state)
        {
            default:
            {
                state_name = String.valueOf(state);
                break;
            }
            case AvatarProgressConstants.STATE_IDLE:
            {
                state_name = "IDLE";
                break;
            }
            case AvatarProgressConstants.STATE_LOGGING_IN:
            {
                state_name = "LOGGING_IN";
                break;
            }
            case AvatarProgressConstants.STATE_DOWNLOADING_URL:
            {
                state_name = "DOWNLOADING_URL";
                break;
            }
            case AvatarProgressConstants.STATE_DOWNLOADING_IMAGE:
            {
                state_name = "DOWNLOADING_IMAGE";
                break;
            }
            case AvatarProgressConstants.STATE_DOWNLOADING_AVATAR:
            {
                state_name = "DOWNLOADING_AVATAR";
                break;
            }
            case AvatarProgressConstants.STATE_UPLOADING_AVATAR:
            {
                state_name = "UPLOADING_AVATAR";
                break;
            }
            case AvatarProgressConstants.STATE_SUCCESS:
            {
                state_name = "SUCCESS";
                break;
            }
            case AvatarProgressConstants.STATE_FAILED:
            {
                state_name = "FAILED";
                break;
            }
        }

        // Print the state and source with a simple format.
        return String.format("Source: %s,  State: %s", source_name, state_name);
    }
}

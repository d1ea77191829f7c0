/*
 * Builds a log description of a listener event. For the three listener types in
 * ListenerEventConstants it writes a bracketed tag, then one name for each recognised bit in
 * ascending bit order, clearing each bit it names. It then sets the type to 0 and appends what
 * EventDescriptions.describeEvents returns for the remaining bits. Any other type, such as the 7
 * seen by SelfImageListener, skips all three branches, so the text is the base description alone.
 * AvatarProgress, SelfImageListener and Photo call it to build log lines.
 */
package com.briroto.android.kit.send.avatar;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.net.EventDescriptions;

public class ListenerEventNames extends EventDescriptions
{
    /**
     * Converts an event listener's event bitmask to a human readable
     * string.
     *
     * @param source Object the event originated from
     * @param eventType Type of event
     * @param eventMask Mask of the events that actually occurred
     * @param extra Related data, if any
     * @return A string describing the event.
     */
    public static String describeEvents(BrirotoClient source, int eventType, int eventMask, Object extra)
    {
        // Starting empty means an unmatched type adds nothing before the base text.
        String result = "";

        // Listener Facebook.
        if (ListenerEventConstants.FACEBOOK_LISTENER == eventType)
        {
            // The tag is written even when no Facebook bit is set. A mask of 0 gives just the tag
            // and then the base text.
            result += "[LISTENER_FACEBOOK] ";
            // The tests run from bit 1 upward, which fixes the order of the names. A mask of 5
            // gives FACEBOOK_LOGIN_SUCCEEDED and then FACEBOOK_LOGGED_OUT, each followed by a
            // space so the names stay apart.
            if ((eventMask & ListenerEventConstants.FACEBOOK_LOGIN_SUCCEEDED_BIT) != 0)
            {
                result += "FACEBOOK_LOGIN_SUCCEEDED ";
                // Clearing the named bit keeps it out of the mask passed to the base describer.
                // Bits with no name here, such as SPARE_8192_BIT or anything above it, stay set.
                eventMask &= ~ListenerEventConstants.FACEBOOK_LOGIN_SUCCEEDED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_LOGIN_FAILED_BIT) != 0)
            {
                result += "FACEBOOK_LOGIN_FAILED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_LOGIN_FAILED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_LOGGED_OUT_BIT) != 0)
            {
                result += "FACEBOOK_LOGGED_OUT ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_LOGGED_OUT_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_SELF_NAME_CHANGED_BIT) != 0)
            {
                result += "FACEBOOK_SELF_NAME_CHANGED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_SELF_NAME_CHANGED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_SELF_PICTURE_CHANGED_BIT) != 0)
            {
                result += "FACEBOOK_SELF_PICTURE_CHANGED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_SELF_PICTURE_CHANGED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_SELF_UPDATED_BIT) != 0)
            {
                result += "FACEBOOK_SELF_UPDATED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_SELF_UPDATED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_FRIENDS_UPDATED_BIT) != 0)
            {
                result += "FACEBOOK_FRIENDS_UPDATED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_FRIENDS_UPDATED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_FRIEND_LISTS_UPDATED_BIT) != 0)
            {
                result += "FACEBOOK_FRIEND_LISTS_UPDATED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_FRIEND_LISTS_UPDATED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_FRIEND_LISTS_MEMBERS_UPDATED_BIT) != 0)
            {
                result += "FACEBOOK_FRIEND_LISTS_MEMBERS_UPDATED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_FRIEND_LISTS_MEMBERS_UPDATED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_EVENTS_UPDATED_BIT) != 0)
            {
                result += "FACEBOOK_EVENTS_UPDATED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_EVENTS_UPDATED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_EVENTS_INVITED_UPDATED_BIT) != 0)
            {
                result += "FACEBOOK_EVENTS_INVITED_UPDATED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_EVENTS_INVITED_UPDATED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_GROUPS_UPDATED_BIT) != 0)
            {
                result += "FACEBOOK_GROUPS_UPDATED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_GROUPS_UPDATED_BIT;
            }
            if ((eventMask & ListenerEventConstants.FACEBOOK_GROUPS_MEMBERS_UPDATED_BIT) != 0)
            {
                result += "FACEBOOK_GROUPS_MEMBERS_UPDATED ";
                eventMask &= ~ListenerEventConstants.FACEBOOK_GROUPS_MEMBERS_UPDATED_BIT;
            }
            // The listener type is replaced by 0, so the base call gets only the leftover bits and
            // not a type this method has already tagged.
            eventType = 0;
        }

        // Listener Twitter.
        else if (ListenerEventConstants.TWITTER_LISTENER == eventType)
        {
            // Same pattern as Facebook with six bits, 1 to 32. Bit 64 or any higher bit is passed
            // on without being cleared.
            result += "[LISTENER_TWITTER] ";
            if ((eventMask & ListenerEventConstants.TWITTER_LOGIN_SUCCEEDED_BIT) != 0)
            {
                result += "TWITTER_LOGIN_SUCCEEDED ";
                eventMask &= ~ListenerEventConstants.TWITTER_LOGIN_SUCCEEDED_BIT;
            }
            if ((eventMask & ListenerEventConstants.TWITTER_LOGIN_FAILED_BIT) != 0)
            {
                result += "TWITTER_LOGIN_FAILED ";
                eventMask &= ~ListenerEventConstants.TWITTER_LOGIN_FAILED_BIT;
            }
            if ((eventMask & ListenerEventConstants.TWITTER_LOGGED_OUT_BIT) != 0)
            {
                result += "TWITTER_LOGGED_OUT ";
                eventMask &= ~ListenerEventConstants.TWITTER_LOGGED_OUT_BIT;
            }
            if ((eventMask & ListenerEventConstants.TWITTER_SELF_NAME_CHANGED_BIT) != 0)
            {
                result += "TWITTER_SELF_NAME_CHANGED ";
                eventMask &= ~ListenerEventConstants.TWITTER_SELF_NAME_CHANGED_BIT;
            }
            if ((eventMask & ListenerEventConstants.TWITTER_SELF_PICTURE_CHANGED_BIT) != 0)
            {
                result += "TWITTER_SELF_PICTURE_CHANGED ";
                eventMask &= ~ListenerEventConstants.TWITTER_SELF_PICTURE_CHANGED_BIT;
            }
            if ((eventMask & ListenerEventConstants.TWITTER_SELF_UPDATED_BIT) != 0)
            {
                result += "TWITTER_SELF_UPDATED ";
                eventMask &= ~ListenerEventConstants.TWITTER_SELF_UPDATED_BIT;
            }
            // As in the Facebook branch, the type passed on becomes 0.
            eventType = 0;
        }

        // Listener Avatar.
        else if (ListenerEventConstants.AVATAR_LISTENER == eventType)
        {
            // AvatarProgress.onEvent sends only AVATAR_STATE_CHANGED_BIT, so its log lines read
            // "[LISTENER_AVATAR] AVATAR_STATE_CHANGED " followed by the base text for type 0 and
            // mask 0.
            result += "[LISTENER_AVATAR] ";
            if ((eventMask & ListenerEventConstants.AVATAR_STATE_CHANGED_BIT) != 0)
            {
                result += "AVATAR_STATE_CHANGED ";
                // A mask of 3 leaves 2 after this step, and that bit goes to the base describer
                // without a name from this method.
                eventMask &= ~ListenerEventConstants.AVATAR_STATE_CHANGED_BIT;
            }
            eventType = 0;
        }

        // Finally include the other events.
        return result + EventDescriptions.describeEvents(source, eventType, eventMask, extra);
    }
}

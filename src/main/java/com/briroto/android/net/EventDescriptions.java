/*
 * Turns a listener number and a bit mask of events into one space-separated line of text for
 * logging. The static method picks a branch by listener number and appends a bracketed listener
 * tag. It then tests event bits one at a time, appending a name and clearing the bit for each bit
 * it knows. Bits left over are printed in raw form, followed by the source object's text in
 * braces. Each piece of text that is not a fixed literal passes through the pass-through helper at
 * the end of the class, and nothing is kept between calls.
 */
package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.hal.PhoneUtil;

/**
 * Has no fields and both methods are static, so it is used without creating an instance.
 */
public class EventDescriptions
{
    /**
     * Builds a readable description of the given listener and event bits.
     * Bits that have no known name are appended in raw form.
     */
    public static String describeEvents(BrirotoClient api, int listener, int events, Object source)
    {
        // Every token appended below ends with one space, so a non-empty result ends in a space.
        // With listener 0, events 0 and a null source, no branch or tail block runs and the result
        // is the empty string.
        StringBuilder sb = new StringBuilder();

        // Listener numbers are compared exactly: 1 to 10 and 0x10001 to 0x10007 each have a named
        // branch, any other nonzero number gets a raw tag, and 0 gets no tag at all. Example:
        // listener 3, events 0x21 and a null source give "[LISTENER_USER] USER_NICKNAME_CHANGED "
        // and then EVENTS_ with the text of 0x20, because 0x20 is not named in that branch.
        if (1 == listener)
        {
            sb.append("[LISTENER_PLATFORM] ");
            // Each test checks one bit independently of the others, so a mask with several bits
            // set yields several names, in the order the tests appear.
            if (0 != (events & 0x1))
            {
                sb.append("PLATFORM_INVALID_API_KEY ");
                // Clearing the bit after naming it is what keeps it out of the raw EVENTS_ part at
                // the end; without this every named bit would also be printed numerically.
                // Example: events 0x9 here yields PLATFORM_INVALID_API_KEY and
                // PLATFORM_LOGIN_SUCCEEDED and leaves events at 0.
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("PLATFORM_ACCOUNT_CREATED ");
                events &= ~0x2;
            }
            if (0 != (events & 0x4))
            {
                sb.append("PLATFORM_ACCOUNT_CREATE_FAILED ");
                events &= ~0x4;
            }
            if (0 != (events & 0x8))
            {
                sb.append("PLATFORM_LOGIN_SUCCEEDED ");
                events &= ~0x8;
            }
            if (0 != (events & 0x10))
            {
                sb.append("PLATFORM_INVALID_CREDENTIALS ");
                events &= ~0x10;
            }
            if (0 != (events & 0x20))
            {
                sb.append("PLATFORM_LOGIN_FAILED ");
                events &= ~0x20;
            }
            if (0 != (events & 0x40))
            {
                sb.append("PLATFORM_SESSION_FAILED ");
                events &= ~0x40;
            }
            if (0 != (events & 0x80))
            {
                sb.append("PLATFORM_SYNCED_WITH_SERVER ");
                events &= ~0x80;
            }
            // Bits 0x100 and 0x200 are tested separately, so a mask holding both prints
            // PLATFORM_STARTED and PLATFORM_STOPPED together on one line.
            if (0 != (events & 0x100))
            {
                sb.append("PLATFORM_STARTED ");
                events &= ~0x100;
            }
            if (0 != (events & 0x200))
            {
                sb.append("PLATFORM_STOPPED ");
                events &= ~0x200;
            }
            if (0 != (events & 0x400))
            {
                sb.append("PLATFORM_LOCATION ");
                events &= ~0x400;
            }
            if (0 != (events & 0x800))
            {
                sb.append("PLATFORM_LOCATIONS_APPENDED ");
                events &= ~0x800;
            }
            if (0 != (events & 0x1000))
            {
                sb.append("PLATFORM_DATA_APPENDED ");
                events &= ~0x1000;
            }
            if (0 != (events & 0x2000))
            {
                sb.append("PLATFORM_USER_ADDED ");
                events &= ~0x2000;
            }
            if (0 != (events & 0x4000))
            {
                sb.append("PLATFORM_USER_REMOVED ");
                events &= ~0x4000;
            }
            if (0 != (events & 0x8000))
            {
                sb.append("PLATFORM_USER_CHANGED ");
                events &= ~0x8000;
            }
            if (0 != (events & 0x1e400))
            {
                sb.append("PLATFORM_USER_LIST_CHANGED ");
                events &= ~0x1e400;
            }
            if (0 != (events & 0x10000))
            {
                sb.append("PLATFORM_USER_LIST_REORDERED ");
                events &= ~0x10000;
            }
            if (0 != (events & 0x20000))
            {
                sb.append("PLATFORM_TICKET_ADDED ");
                events &= ~0x20000;
            }
            if (0 != (events & 0x40000))
            {
                sb.append("PLATFORM_TICKET_REMOVED ");
                events &= ~0x40000;
            }
            if (0 != (events & 0x80000))
            {
                sb.append("PLATFORM_TICKET_CHANGED ");
                events &= ~0x80000;
            }
            if (0 != (events & 0x100000))
            {
                sb.append("PLATFORM_TICKET_LIST_REORDERED ");
                events &= ~0x100000;
            }
            if (0 != (events & 0x200000))
            {
                sb.append("PLATFORM_TICKET_ARRIVED ");
                events &= ~0x200000;
            }
            if (0 != (events & 0x400000))
            {
                sb.append("PLATFORM_INVITE_TICKET ");
                events &= ~0x400000;
            }
            if (0 != (events & 0x800000))
            {
                sb.append("PLATFORM_INVITE_REQUEST ");
                events &= ~0x800000;
            }
            // 0x1000000 is the highest single bit named for this listener; any higher bit is never
            // cleared in this branch and always reaches the raw part.
            if (0 != (events & 0x1000000))
            {
                sb.append("PLATFORM_RATE_LIMITED ");
                events &= ~0x1000000;
            }
            if (0 != (events & 0x3e0000))
            {
                sb.append("PLATFORM_TICKET_LIST_CHANGED ");
                events &= ~0x3e0000;
            }
        }
        else if (2 == listener)
        {
            // Only the two lowest bits are named for this listener. Example: events 0x6 gives
            // INVITE_INVALID_CODE and leaves 0x4 for the raw part.
            sb.append("[LISTENER_INVITE] ");
            if (0 != (events & 0x1))
            {
                sb.append("INVITE_DECODED ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("INVITE_INVALID_CODE ");
                events &= ~0x2;
            }
        }
        else if (3 == listener)
        {
            // Example: events 0x5 gives USER_NICKNAME_CHANGED USER_TICKET_ADDED and clears both
            // bits, so no raw part follows.
            sb.append("[LISTENER_USER] ");
            if (0 != (events & 0x1))
            {
                sb.append("USER_NICKNAME_CHANGED ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("USER_ACTIVE_TICKET_CHANGED ");
                events &= ~0x2;
            }
            if (0 != (events & 0x4))
            {
                sb.append("USER_TICKET_ADDED ");
                events &= ~0x4;
            }
            if (0 != (events & 0x8))
            {
                sb.append("USER_TICKET_REMOVED ");
                events &= ~0x8;
            }
            if (0 != (events & 0xf))
            {
                sb.append("USER_CHANGED ");
                events &= ~0xf;
            }
        }
        else if (4 == listener)
        {
            // Names here cover bits up to 0x1000000; higher bits are not cleared in this branch
            // and always fall through to the raw part.
            sb.append("[LISTENER_TICKET] ");
            if (0 != (events & 0x1))
            {
                sb.append("TICKET_CREATED ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("TICKET_EXPIRED ");
                events &= ~0x2;
            }
            if (0 != (events & 0x4))
            {
                sb.append("TICKET_FIRST_VIEWED ");
                events &= ~0x4;
            }
            // The tests jump from 0x4 to 0x10, so a set 0x8 bit gets no name here and is printed
            // raw.
            if (0 != (events & 0x10))
            {
                sb.append("TICKET_DURATION_CHANGED ");
                events &= ~0x10;
            }
            if (0 != (events & 0x20))
            {
                sb.append("TICKET_MESSAGE_CHANGED ");
                events &= ~0x20;
            }
            if (0 != (events & 0x40))
            {
                sb.append("TICKET_DESTINATION_CHANGED ");
                events &= ~0x40;
            }
            if (0 != (events & 0x80))
            {
                sb.append("TICKET_TRACK_CHANGED ");
                events &= ~0x80;
            }
            if (0 != (events & 0x100))
            {
                sb.append("TICKET_ETA_CHANGED ");
                events &= ~0x100;
            }
            if (0 != (events & 0x200))
            {
                sb.append("TICKET_ROUTE_CHANGED ");
                events &= ~0x200;
            }
            if (0 != (events & 0x400))
            {
                sb.append("TICKET_INVALID_CODE ");
                events &= ~0x400;
            }
            // Naming resumes at 0x1000 after 0x400, so the 0x800 bit also has no name in this
            // branch. A mask such as 0x808 therefore passes through untouched and shows up only as
            // EVENTS_ text.
            if (0 != (events & 0x1000))
            {
                sb.append("TICKET_INVITE_CREATED ");
                events &= ~0x1000;
            }
            if (0 != (events & 0x2000))
            {
                sb.append("TICKET_INVITE_SENT ");
                events &= ~0x2000;
            }
            if (0 != (events & 0x4000))
            {
                sb.append("TICKET_INVITE_UPDATED ");
                events &= ~0x4000;
            }
            if (0 != (events & 0x8000))
            {
                sb.append("TICKET_INVITE_REMOVED ");
                events &= ~0x8000;
            }
            if (0 != (events & 0x10000))
            {
                sb.append("TICKET_INVITE_FAILED ");
                events &= ~0x10000;
            }
            if (0 != (events & 0x20000))
            {
                sb.append("TICKET_REQUEST_CREATED ");
                events &= ~0x20000;
            }
            if (0 != (events & 0x40000))
            {
                sb.append("TICKET_REQUEST_SENT ");
                events &= ~0x40000;
            }
            if (0 != (events & 0x80000))
            {
                sb.append("TICKET_REQUEST_FAILED ");
                events &= ~0x80000;
            }
            if (0 != (events & 0x100000))
            {
                sb.append("TICKET_FAILED ");
                events &= ~0x100000;
            }
            if (0 != (events & 0x200000))
            {
                sb.append("TICKET_ARRIVED ");
                events &= ~0x200000;
            }
            if (0 != (events & 0x400000))
            {
                sb.append("TICKET_DATA_APPENDED ");
                events &= ~0x400000;
            }
            if (0 != (events & 0x800000))
            {
                sb.append("TICKET_DATA_CLEARED ");
                events &= ~0x800000;
            }
            if (0 != (events & 0x1000000))
            {
                sb.append("TICKET_TRANSFERRED ");
                events &= ~0x1000000;
            }
            if (0 != (events & 0x1000000))
            {
                sb.append("TICKET_NOT_TRANSFERRED ");
                events &= ~0x1000000;
            }
            if (0 != (events & 0x1f000))
            {
                sb.append("TICKET_INVITE_CHANGED ");
                events &= ~0x1f000;
            }
            if (0 != (events & 0x131f1f2))
            {
                sb.append("TICKET_CHANGED ");
                events &= ~0x131f1f2;
            }
        }
        else if (5 == listener)
        {
            // Only 0x1, 0x2, 0x10 and 0x20 are named here; 0x4, 0x8 and anything above 0x20 are
            // printed raw.
            sb.append("[LISTENER_NETWORK] ");
            if (0 != (events & 0x1))
            {
                sb.append("NETWORK_START_FAILING ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("NETWORK_RECOVERED ");
                events &= ~0x2;
            }
            if (0 != (events & 0x10))
            {
                sb.append("NETWORK_WILL_SEND_REQUEST ");
                events &= ~0x10;
            }
            if (0 != (events & 0x20))
            {
                sb.append("NETWORK_IS_SENDING_REQUEST ");
                events &= ~0x20;
            }
        }
        else if (6 == listener)
        {
            // Only bit 0x1 is named. Example: events 0x3 gives BATTERY_STATE_CHANGED followed by
            // EVENTS_ with the text of the remaining 0x2.
            sb.append("[LISTENER_BATTERY] ");
            if (0 != (events & 0x1))
            {
                sb.append("BATTERY_STATE_CHANGED ");
                events &= ~0x1;
            }
        }
        else if (7 == listener)
        {
            // As with the battery listener, a single bit is named and any other set bit is left
            // for the raw part.
            sb.append("[LISTENER_IMAGE] ");
            if (0 != (events & 0x1))
            {
                sb.append("IMAGE_CHANGED ");
                events &= ~0x1;
            }
        }
        else if (8 == listener)
        {
            // The named bits are 0x1, 0x10, 0x20, 0x100 and 0x200; bits in the gaps between them,
            // such as 0x2 or 0x40, are printed raw if set.
            sb.append("[LISTENER_LOCATION] ");
            if (0 != (events & 0x1))
            {
                sb.append("LOCATION_STATE_CHANGED ");
                events &= ~0x1;
            }
            if (0 != (events & 0x10))
            {
                sb.append("LOCATION_REGION_ENTERED ");
                events &= ~0x10;
            }
            if (0 != (events & 0x20))
            {
                sb.append("LOCATION_REGION_LEFT ");
                events &= ~0x20;
            }
            if (0 != (events & 0x100))
            {
                sb.append("LOCATION_PROFILE_CHANGED ");
                events &= ~0x100;
            }
            if (0 != (events & 0x200))
            {
                sb.append("LOCATION_PROVIDER_STOPPED ");
                events &= ~0x200;
            }
        }
        else if (9 == listener)
        {
            // Bit 0x10 is not tested here, although its neighbours 0x8 and 0x20 are, so a set 0x10
            // reaches the raw part.
            sb.append("[LISTENER_GROUPS] ");
            if (0 != (events & 0x1))
            {
                sb.append("GROUPS_INVITE ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("GROUPS_DECODED ");
                events &= ~0x2;
            }
            if (0 != (events & 0x4))
            {
                sb.append("GROUPS_GROUP_ADDED ");
                events &= ~0x4;
            }
            if (0 != (events & 0x8))
            {
                sb.append("GROUPS_GROUP_REMOVED ");
                events &= ~0x8;
            }
            if (0 != (events & 0x20))
            {
                sb.append("GROUPS_SYNCED_WITH_SERVER ");
                events &= ~0x20;
            }
        }
        else if (10 == listener)
        {
            // Named bits run from 0x1 to 0x40, then 0x100 and 0x200, then 0x40000 to 0x100000;
            // bits in between, such as 0x80 or 0x400, fall to the raw part.
            sb.append("[LISTENER_GROUP] ");
            if (0 != (events & 0x1))
            {
                sb.append("GROUP_INVALID_CODE ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("GROUP_INVITE_CREATED ");
                events &= ~0x2;
            }
            if (0 != (events & 0x4))
            {
                sb.append("GROUP_INVITE_SENT ");
                events &= ~0x4;
            }
            if (0 != (events & 0x8))
            {
                sb.append("GROUP_INVITE_FAILED ");
                events &= ~0x8;
            }
            if (0 != (events & 0x10))
            {
                sb.append("GROUP_MEMBER_ADDED ");
                events &= ~0x10;
            }
            if (0 != (events & 0x20))
            {
                sb.append("GROUP_MEMBER_REMOVED ");
                events &= ~0x20;
            }
            if (0 != (events & 0x40))
            {
                sb.append("GROUP_ORDER_CHANGED ");
                events &= ~0x40;
            }
            if (0 != (events & 0x100))
            {
                sb.append("GROUP_FIRST_VIEWED ");
                events &= ~0x100;
            }
            if (0 != (events & 0x200))
            {
                sb.append("GROUP_MEMBER_TICKET ");
                events &= ~0x200;
            }
            if (0 != (events & 0x40000))
            {
                sb.append("GROUP_FAILED ");
                events &= ~0x40000;
            }
            if (0 != (events & 0x80000))
            {
                sb.append("GROUP_NAME_CHANGED ");
                events &= ~0x80000;
            }
            if (0 != (events & 0x100000))
            {
                sb.append("GROUP_CREATED ");
                events &= ~0x100000;
            }
        }
        else if (0x10001 == listener)
        {
            // Two bits are named; for events 0x3 the output is SEARCH_COMPLETED SEARCH_FAILED with
            // no raw part.
            sb.append("[LISTENER_SEARCH] ");
            if (0 != (events & 0x1))
            {
                sb.append("SEARCH_COMPLETED ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("SEARCH_FAILED ");
                events &= ~0x2;
            }
        }
        else if (0x10002 == listener)
        {
            // This listener number prints the same bracketed tag as listener 1, so only the event
            // names after it show which of the two produced the line. The same bit values carry
            // different names here: 0x1 reads PLATFORM_URL_SINKS under this listener but
            // PLATFORM_INVALID_API_KEY under listener 1.
            sb.append("[LISTENER_PLATFORM] ");
            if (0 != (events & 0x1))
            {
                sb.append("PLATFORM_URL_SINKS ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("PLATFORM_URL_TICKET ");
                events &= ~0x2;
            }
            if (0 != (events & 0x4))
            {
                sb.append("PLATFORM_URL_SCREEN ");
                events &= ~0x4;
            }
            if (0 != (events & 0x8))
            {
                sb.append("PLATFORM_URL_GROUPS ");
                events &= ~0x8;
            }
            if (0 != (events & 0x10))
            {
                sb.append("PLATFORM_NOTIFICATION ");
                events &= ~0x10;
            }
            if (0 != (events & 0x20))
            {
                sb.append("PLATFORM_STANDALONE_USER_ADDED ");
                events &= ~0x20;
            }
            if (0 != (events & 0x40))
            {
                sb.append("PLATFORM_STANDALONE_USER_REMOVED ");
                events &= ~0x40;
            }
            if (0 != (events & 0x80))
            {
                sb.append("PLATFORM_LOGGING_ENABLED ");
                events &= ~0x80;
            }
            if (0 != (events & 0x100))
            {
                sb.append("PLATFORM_LOGGING_DISABLED ");
                events &= ~0x100;
            }
            if (0 != (events & 0x200))
            {
                sb.append("PLATFORM_DEVICE_REGISTERED ");
                events &= ~0x200;
            }
            if (0 != (events & 0x400))
            {
                sb.append("PLATFORM_DEVICE_UNREGISTERED ");
                events &= ~0x400;
            }
            if (0 != (events & 0x800))
            {
                sb.append("PLATFORM_STATE_CHANGED ");
                events &= ~0x800;
            }
            if (0 != (events & 0x1000))
            {
                sb.append("PLATFORM_USER_MESSAGE ");
                events &= ~0x1000;
            }
            if (0 != (events & 0x2000))
            {
                sb.append("PLATFORM_SHARING ");
                events &= ~0x2000;
            }
            if (0 != (events & 0x4000))
            {
                sb.append("PLATFORM_NOT_SHARING ");
                events &= ~0x4000;
            }
            if (0 != (events & 0x8000))
            {
                sb.append("PLATFORM_WRONG_SERVER ");
                events &= ~0x8000;
            }
        }
        else if (0x10003 == listener)
        {
            // Bit 0x1 is printed with the same SEARCH_COMPLETED name used under listener 0x10001;
            // only the bracketed tag before it tells the two apart.
            sb.append("[LISTENER_PERSONS] ");
            if (0 != (events & 0x1))
            {
                sb.append("SEARCH_COMPLETED ");
                events &= ~0x1;
            }
        }
        else if (0x10004 == listener)
        {
            sb.append("[LISTENER_CONFIG] ");
            if (0 != (events & 0x1))
            {
                sb.append("CONFIG_XOA_CHANGED ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("CONFIG_LOCATION_SHARING_CHANGED ");
                events &= ~0x2;
            }
            if (0 != (events & 0x3))
            {
                sb.append("CONFIG_CHANGED ");
                events &= ~0x3;
            }
        }
        else if (0x10005 == listener)
        {
            sb.append("[LISTENER_CALENDAR] ");
            if (0 != (events & 0x1))
            {
                sb.append("CALENDAR_CHANGED ");
                events &= ~0x1;
            }
        }
        else if (0x10006 == listener)
        {
            sb.append("[LISTENER_FAVORITES] ");
            if (0 != (events & 0x1))
            {
                sb.append("FAVORITES_ADDED ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("FAVORITES_REMOVED ");
                events &= ~0x2;
            }
            if (0 != (events & 0x4))
            {
                sb.append("FAVORITES_REORDERED ");
                events &= ~0x4;
            }
            if (0 != (events & 0x7))
            {
                sb.append("FAVORITES_CHANGED ");
                events &= ~0x7;
            }
        }
        else if (0x10007 == listener)
        {
            // Push events use bits 0x1 to 0x10 with one name each. Example: events 0x11 give
            // PUSH_INVITE PUSH_SYNC.
            sb.append("[LISTENER_PUSH] ");
            if (0 != (events & 0x1))
            {
                sb.append("PUSH_INVITE ");
                events &= ~0x1;
            }
            if (0 != (events & 0x2))
            {
                sb.append("PUSH_GROUP ");
                events &= ~0x2;
            }
            if (0 != (events & 0x4))
            {
                sb.append("PUSH_VIEWER ");
                events &= ~0x4;
            }
            if (0 != (events & 0x8))
            {
                sb.append("PUSH_DATA_VALUE ");
                events &= ~0x8;
            }
            if (0 != (events & 0x10))
            {
                sb.append("PUSH_SYNC ");
                events &= ~0x10;
            }
        }
        else if (0 != listener)
        {
            // Reached for any nonzero listener number without a branch above. No event bit is
            // named in this case, so the whole events mask goes to the raw part below. Example:
            // listener 11 gives the tag [LISTENER_ plus the text PhoneUtil.toString returns for
            // 11, then a closing bracket.
            sb.append("[LISTENER_");
            sb.append(identity(PhoneUtil.toString(listener)));
            sb.append("] ");
        }

        // Only bits that no test above recognised are still set here. If every set bit was named,
        // events is 0 and no raw part is written.
        if (0 != events)
        {
            // The EVENTS_ prefix marks the numeric leftover. Its text comes from
            // PhoneUtil.toString, the same conversion used for unknown listener numbers.
            sb.append("EVENTS_");
            sb.append(identity(PhoneUtil.toString(events)));
            sb.append(" ");
        }

        // The source is optional; when it is given, its toString text is wrapped in braces as the
        // last token.
        if (null != source)
        {
            sb.append("{");
            sb.append(identity(source.toString()));
            sb.append("} ");
        }

        // The builder is local to this call, so each call returns a string built only from its own
        // arguments.
        return sb.toString();
    }

    /**
     * Returns its argument unchanged. Each piece of text that is not a fixed literal passes
     * through it, so changing this method changes how all of them appear.
     */
    public static String identity(String string)
    {
        return string;
    }
}

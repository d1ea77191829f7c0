/*
 * Builds a ticket from a ticket JSON reply. Top-level id, sibling, start_time and end_time values
 * go straight onto a new TicketImpl. The "properties" and "invites" keys push
 * TicketPropertiesParser and InviteParser to handle their nested values. When the top-level object
 * closes, the collected invites are added to the ticket, latestActivityTime is raised to the
 * newest invite time, and this handler pops itself. Callers read ticket and latestActivityTime
 * afterwards.
 */
package com.briroto.android.net;

import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonValueReader;

public class TicketResponseParser extends ApiResponse
{
    public TicketResponseParser(JsonBuildState p)
    {
        parser = p;

        ticket = new TicketImpl(false);
        latestActivityTime = 0;

        invites = new VectorArray<PrivateInvite>();
    }

    @Override
    public boolean endObject(int evalParent) {
        if (1 == evalParent) {
            for (int i=0,length=invites.size(); i<length; ++i) {
                PrivateInvite invite = invites.elementAt(i);

                // Update the latest activity time.
                long messageTime = invite.getLastViewTime();
                // An invite's last view time is used if it is newer than the current latest. Its
                // created time is compared only when the last view time is not newer. For example,
                // with latest 50, last view 40 and created 60, latest becomes 60. With last view
                // 70, latest becomes 70 and the created time is not checked.
                if (messageTime > latestActivityTime) {
                    latestActivityTime = messageTime;
                }
                else {
                    messageTime = invite.getCreatedTime();
                    if (messageTime > latestActivityTime) {
                        latestActivityTime = messageTime;
                    }
                }

                ticket.addInvite(invite);
            }

            parser.popHandler();
        }

        return true;
    }

    @Override
    public boolean key(int evalParent, String key) {
        currentName = key;
        if (1 == evalParent) {
            if (currentName.equals("properties")) {
                parser.pushHandlerAt(new TicketPropertiesParser(parser, ticket), 0);
            }
            else if (currentName.equals("invites")) {
                parser.pushHandlerAt(new InviteParser(parser, invites), 0);
            }
        }

        return true;
    }

    @Override
    public boolean value(int evalParent, JsonValueReader reader) {
        if (1 == evalParent) {
            if (currentName.equals("id")) {
                ticket.setTitle(reader.getString(true));
            } else if (currentName.equals("sibling")) {
                ticket.setPublic(!reader.getBoolean());
            } else if (currentName.equals("start_time")) {
                ticket.setStartTime(reader.getLong());
            } else if (currentName.equals("end_time")) {
                ticket.setActiveFlag(reader.getLong(), true);
            }
        }

        return true;
    }

    public PrivateTicket ticket;
    public long latestActivityTime;
    private VectorArray<PrivateInvite> invites;
}

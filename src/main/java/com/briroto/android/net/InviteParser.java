/*
 * Streams a JSON invites array into invite records and appends each finished record to a list
 * shared with the caller. Objects at level 3 start a new InviteRecord. Values at level 3 fill its
 * id, url, text, status, times, viewer count and visibility, and values at level 4 fill its type,
 * name and address. Closing a level-3 object appends the record, and closing the level-1 object
 * pops this handler off the parser.
 */
package com.briroto.android.net;

import com.briroto.android.hal.VectorArray;
import com.briroto.android.json.JsonBuildState;
import com.briroto.android.json.JsonValueReader;

class InviteParser extends ApiResponse
{
    public InviteParser(JsonBuildState p, VectorArray<PrivateInvite> list)
    {
        parser = p;
        invites = list;
    }

    @Override
    public boolean startObject(int evalParent) {
        if (evalParent == 3) {
            invite = new InviteRecord();
        }
        return true;
    }

    @Override
    public boolean endObject(int evalParent) {
        switch (evalParent)
        {
            case 1:
            {
                parser.popHandler();
            }
            break;
            case 3:
            {
                // A record is added only when its object closes, so the list sees fully populated
                // invites. invite is then null until the next level-3 object starts.
                invites.addElement(invite);
                invite = null;
            }
            break;
            default:
            {
                // Nothing to do.
            }
            break;
        }
        return true;
    }

    @Override
    public boolean value(int evalParent, JsonValueReader reader) {
        switch (evalParent)
        {
            case 3:
            {
                if (currentName.equals("id")) {
                    invite.setCode(reader.getString(true));
                } else if (currentName.equals("url")) {
                    invite.setUrl(reader.getString(true));
                } else if (currentName.equals("text")) {
                    invite.setText(reader.getString(true));
                } else if (currentName.equals("status")) {
                    String state = reader.parseString(true);
                    invite.setState(InviteRecord.statusFromName(state));
                } else if (currentName.equals("created")) {
                    invite.setCreatedTime(reader.getLong());
                } else if (currentName.equals("last_view")) {
                    invite.setLastViewTime(reader.getLong());
                } else if (currentName.equals("viewers")) {
                    // The viewer count arrives as a long and is cast to int.
                    invite.setViewers((int)reader.getLong());
                } else if (currentName.equals("visible")) {
                    // Only the string "all" sets visible. Any other value leaves the record's
                    // visibility as it was.
                    if (reader.parseString(true).equals("all")) {
                        invite.setVisible(true);
                    }
                }
            }
            break;
            case 4:
            {
                if (currentName.equals("type")) {
                    String type = reader.parseString(true);
                    invite.setType(InviteRecord.nameToType(type));
                } else if (currentName.equals("name")) {
                    invite.setName(reader.getString(false));
                } else if (currentName.equals("address")) {
                    invite.setAddress(reader.getString(false));
                }
            }
            break;
        }
        return true;
    }

    private VectorArray<PrivateInvite> invites;
    private PrivateInvite invite;
}

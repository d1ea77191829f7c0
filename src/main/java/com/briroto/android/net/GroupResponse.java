/*
 * Collects a group reply from a streaming JSON parser. value() receives each scalar with its
 * nesting depth and the current key, filling result at depth 1, the group fields at depth 2 and
 * member fields at depth 4. startObject and endObject bracket each depth-4 object as one Member,
 * kept only if it has an id. The handler pops itself from the parser when the object at depth type
 * closes.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.json.JsonValueReader;

class GroupResponse extends ApiResponse
{
    public String                   name;
    public com.briroto.android.hal.VectorArray<Member> invites;
    public long                   eventCount;
    public boolean                isPublic;

    /**
     * Depth of the object whose close ends this handler; the no-argument constructor sets 1, so
     * closing the top-level object pops it.
     */
    private int                   type;
    /**
     * Member being filled from the depth-4 object now open, replaced by a new GroupMembership at
     * each depth-4 start.
     */
    private Member                currentInvite;

    public GroupResponse()
    {
        type = 1;
        eventCount = 0;
        isPublic = false;
        invites = new com.briroto.android.hal.VectorArray<Member>();
    }

    public GroupResponse(int type)
    {
        this.type = type;
        eventCount = 0;
        isPublic = false;
        invites = new com.briroto.android.hal.VectorArray<Member>();
    }

    ///
    /// JsonListener Overridden Methods
    ///

    @Override
    public boolean value(int depth, JsonValueReader reader)
    {
        switch (depth)
        {
            case 1:
            {
                if (currentName.equals("result"))
                {
                    result = reader.getString(true);
                }
                break;
            }

            case 2:
            {
                if (currentName.equals("events"))
                {
                    eventCount = reader.getLong();
                }
                else if (currentName.equals("public"))
                {
                    isPublic = reader.getBoolean();
                }
                else if (currentName.equals("name"))
                {
                    // The name is taken only when the reader reports type 4, so any other kind of
                    // value leaves name as it was.
                    if (4 == reader.getType())
                    {
                        name = reader.getString(false);
                    }
                }
                else if (currentName.equals("time"))
                {
                    time = reader.getLong();
                }
                else if (currentName.equals("error"))
                {
                    error = reader.getString(true);
                }
                else if (currentName.equals("error_detail"))
                {
                    errorDetail = reader.getString(true);
                }
                break;
            }

            case 4:
            {
                if (currentName.equals("id"))
                {
                    // Relies on startObject(4) having created currentInvite for the enclosing
                    // object.
                    currentInvite.setMemberId(reader.getString(true));
                }
                else if (currentName.equals("invite"))
                {
                    currentInvite.setInviteCode(reader.getString(true));
                }
                break;
            }
        }

        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        if (4 == depth)
        {
            currentInvite = new GroupMembership();
        }

        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        // Checked before depth 4, so with a type of 4 closing such an object pops the handler
        // instead of storing the member.
        if (depth == type)
        {
            parser.popHandler();
        }
        else if (4 == depth)
        {
            // Entries without a member id are dropped even if they carry an invite code.
            if (!PhoneUtil.isEmpty(currentInvite.getMemberId()))
            {
                invites.addElement(currentInvite);
            }
        }

        return true;
    }
}

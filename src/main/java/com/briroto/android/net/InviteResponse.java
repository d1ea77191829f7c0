/*
 * Streaming JSON handler for the invitation reply. value() is called once per field with a nesting
 * state and fills the result, time and error fields. For the type field it creates one of three
 * sub-parsers and pushes it onto the shared parser so that it receives the nested data. endObject
 * pops a handler at state 1. For a known type the matching payload field is set and the other two
 * stay null.
 */
package com.briroto.android.net;

/**
 * View invitation response.
 */
public class InviteResponse extends ApiResponse
{
    public TicketEnvelopeParser ticketInvite;
    public GroupResponseParser groupInvite;
    public TicketParser ticketRequest;

    protected InviteResponse()
    {
    }

    @Override
    public boolean value(int state, com.briroto.android.json.JsonValueReader reader)
    {
        switch(state)
        {
            case 1:
            {
                if(currentName.equals("result"))
                {
                    result = reader.getString(true);
                }
                break;
            }
            case 2:
            {
                if(currentName.equals("type"))
                {
                    String data = reader.parseString(true);
                    if(data.equals("ticket_invite"))
                    {
                        // Each sub-parser receives the shared parser and the current state, 2.
                        ticketInvite = new TicketEnvelopeParser(parser, state);
                        parser.pushHandler(ticketInvite);
                    }
                    else if(data.equals("group_invite"))
                    {
                        groupInvite = new GroupResponseParser(parser, state);
                        parser.pushHandler(groupInvite);
                    }
                    else if(data.equals("ticket_request"))
                    {
                        ticketRequest = new TicketParser(parser, state);
                        parser.pushHandler(ticketRequest);
                    }
                    else
                    {
                        // An unknown type is turned into a failure with error invite_code, which
                        // InviteRequest reports through handleFailure.
                        result = com.briroto.android.hal.PhoneUtil.newString("failure");
                        error = com.briroto.android.hal.PhoneUtil.newString("invite_code");
                    }
                }
                else if(currentName.equals("time"))
                {
                    time = reader.getLong();
                }
                else if(currentName.equals("error"))
                {
                    error = reader.getString(true);
                }
                else if(currentName.equals("error_detail"))
                {
                    errorDetail = reader.getString(true);
                }
                break;
            }
        }
        // Always returns true, for known and unknown names alike.
        return true;
    }

    @Override
    public boolean endObject(int state)
    {
        if(1 == state)
        {
            parser.popHandler();
        }
        return true;
    }
}

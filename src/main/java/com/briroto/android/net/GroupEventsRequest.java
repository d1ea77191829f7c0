/*
 * Fetches a group's events since its stored cursor and applies them. The constructor snapshots the
 * group id and cursor, and buildUrl puts them into the groups/<id>/events?next= URL.
 * processResponse applies either a full group description through GroupRequest.applyResponse or an
 * event list through applyEvents. Events are applied in order: join, leave, invite and swap adjust
 * the member list, and the cursor moves to the server's nextCursor.
 */
package com.briroto.android.net;

class GroupEventsRequest extends ResponseAdapter
{
    private Session briroto;
    private Group group;
    private String groupId;

    private long cursor;
    private GroupSyncResponse parser;

    public GroupEventsRequest(Session briroto, Group group)
    {
        this.briroto = briroto;
        this.group = group;
        // The id and cursor are read once here, so a URL built later still uses these values even
        // if the group changes meanwhile.
        groupId = this.group.getId();
        cursor = this.group.getEndTime();

        parser = new GroupSyncResponse();
        response = parser;
    }

    /*
    ** IApiRequestHandler
    */

    public String buildUrl(String host, String token)
    {
        final StringBuilder sb = new StringBuilder(256);

        if (null != host)
        {
            sb.append(AppConstants.getSecureScheme());
            sb.append(host);
        }
        sb.append("groups/");
        sb.append(groupId);
        // Example: id G, cursor 500 and token T give "groups/G/events?next=500&oauth_token=T"; the
        // token uses & because the query has already started.
        sb.append("/events?next=");
        sb.append(cursor);

        if (null != token)
        {
            sb.append("&oauth_token=");
            sb.append(token);
        }

        return sb.toString();
    }

    public boolean processResponse()
    {
        boolean refresh = false;

        // A result other than "ok" leaves the group untouched and returns false.
        if (parser.result.equals("ok"))
        {
            // See if we are processing a full refresh or a cursor response.
            if (null != parser.groupInfo)
            {
                GroupRequest.applyResponse(briroto, group, parser.groupInfo);
            }
            else if (null != parser.eventsResponse)
            {
                applyEvents(parser.eventsResponse);
            }

            refresh = true;
        }

        return refresh;
    }

    public void cancel()
    {
        parser = new GroupSyncResponse();
        response = parser;
    }

    /*
    ** GroupEventsRequest
    */

    private void applyEvents(EventsResponse response)
    {
        // Skip all processing if the group is detached.
        if (group.getOwner() != null)
        {
            // Update state and cursor, then apply each event in order.
            group.setState(4);
            // Storing nextCursor makes the next request ask only for events after this batch.
            group.setTime(response.nextCursor);
            int count = response.events.size();
            for (int ii = 0; ii < count; ++ii)
            {
                // Event types other than join, leave, invite and swap are skipped.
                GroupEvent event = response.events.elementAt(ii);
                
                if (event.eventType.equals("join"))
                {
                    Logger.log(3, "[GroupEvent.join] Group: " + groupId + " User: " + event.memberId + " Invite: " + event.invite);
                    // A join always adds a new entry; the list is not checked for the member
                    // first.
                    Member member = new GroupMembership();
                    member.setMemberId(event.memberId);
                    member.setInviteCode(event.invite);
                    group.addMember(member);
                }
                else if (event.eventType.equals("leave"))
                {
                    Logger.log(3, "[GroupEvent.leave] Group: " + groupId + " User: " + event.memberId);
                    // A leave for a member not in the list is ignored.
                    Member member = (Member)group.getMember(event.memberId);
                    if (member != null)
                    {
                        group.removeMember(member);
                    }
                }
                else if (event.eventType.equals("invite") || 
                         event.eventType.equals("swap"))
                {
                    Logger.log(3, "[GroupEvent." + event.eventType + "] Group: " + groupId + " User: " + event.memberId + " Invite: " + event.invite);
                    // An invite or swap creates the member when missing; otherwise setMemberName
                    // rebinds the member's ticket to the new invite code.
                    Member member = (Member)group.getMember(event.memberId);
                    if (member == null)
                    {
                        member = new GroupMembership();
                        member.setMemberId(event.memberId);
                        member.setInviteCode(event.invite);
                        group.addMember(member);
                    }
                    else
                    {
                        group.setMemberName(member, event.invite);
                    }
                }
            }
        }
    }

}

package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class GroupRequest extends ResponseAdapter
{
    private Session           context;
    private Group             group;
    private GroupResponse     response;
    private String            groupId;

    ///
    /// Public Methods
    ///

    public GroupRequest(Session context, Group group)
    {
        this.context = context;
        this.group = group;
        // The id is captured once here; buildUrl uses this copy even if the group's id changes
        // later.
        this.groupId = this.group.getId();
        response = new GroupResponse();
        super.response = response;
    }

    @Override
    public String buildUrl(String obapiBaseUrl, String accessToken)
    {
        StringBuilder sb = new StringBuilder(256);

        // Append base url, if provided
        if (null != obapiBaseUrl)
        {
            sb.append(AppConstants.getSecureScheme());
            sb.append(obapiBaseUrl);
        }

        // Build base url
        sb.append("groups/");
        // The id is URL-encoded because it becomes a path segment.
        sb.append(PhoneUtil.urlEncode(groupId));

        // Apply the auth token if necessary
        String brirotoToken = accessToken;
        // With no token the URL carries no query string at all.
        if (null != brirotoToken)
        {
            sb.append("?oauth_token=");
            sb.append(brirotoToken);
        }
        return sb.toString();
    }

    @Override
    public boolean processResponse()
    {
        // Check if we got a 'good' result
        if (response.result.equals("ok"))
        {
            // A result of "ok" is the only success; anything else, including an empty result,
            // takes the failure path.
            applyResponse(context, group, response);
            return true;
        }

        // Flag the group as failed and notify listeners
        group.setState(1);
        GroupStore gs = context.getGroups();
        gs.dropGroup(group);
        group.onEvent(context, 10, 1, group);
        return false;
    }

    @Override
    public void cancel()
    {
        // Swaps in a fresh response so a later parse cannot apply to the state of the canceled
        // request.
        response = new GroupResponse();
        super.response = response;
    }

    public static void applyResponse(Session context, Group group, GroupResponse response)
    {
        // Bail early if the group has no owner
        if (null == group.getOwner())
        {
            // Without an owner nothing is applied, not even the state or event id.
            return;
        }

        // A group in state 2 reports a state change
        int eventsFired = 0;
        // Read before setState(4) overwrites it; checking later would never see state 2.
        if (2 == group.getState())
        {
            eventsFired = 256;
        }

        // Apply base event count offset
        group.setTime(response.eventCount + 1);

        group.setState(4);

        // Apply group settings
        if (!PhoneUtil.isEmpty(response.name))
        {
            // Update the name locally
            group.setName(response.name);
            // Name changes add their own bit, so both bits can fire together in one event.
            eventsFired |= 0x80000;
        }

        // Add any new memberships
        group.setMembers(response.invites);

        // Fire group-specific events
        if (0 != eventsFired)
        {
            // Nothing fires when neither the state nor the name changed.
            group.onEvent(context, 10, eventsFired, group);
        }
    }
}

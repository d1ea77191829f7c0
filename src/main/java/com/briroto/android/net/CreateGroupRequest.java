/*
 * Builds the request that creates a group on the server and applies the answer. buildUrl forms the
 * endpoint, the CreateGroupResponse parser fills in result and groupId, and processResponse then
 * handles the outcome. On success it stores the new id, moves the group to state 4 and fires an
 * event; otherwise it marks the group state 7 and drops it from the group store.
 */
package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

class CreateGroupRequest extends ResponseAdapter
{
    private Session m_briroto;
    private Group m_group;

    private CreateGroupResponse m_parser;

    
    public CreateGroupRequest(Session briroto, Group group)
    {
        m_briroto = briroto;
        m_group = group;

        m_parser = new CreateGroupResponse();
        // The parser is also assigned to the inherited response field, so the values parsed there
        // are the ones processResponse reads.
        response = m_parser;
    }

    /*
    ** IApiRequestHandler
    */

    public String buildUrl(String host, String token)
    {
        final StringBuilder sb = new StringBuilder(256);

        if (null != host)
        {
            // With a null host the URL stays relative, e.g.
            // "users/self/create_group?oauth_token=T".
            sb.append(AppConstants.getSecureScheme());
            sb.append(host);
        }
        sb.append("users/self/create_group");

        if (null != token)
        {
            sb.append("?oauth_token=");
            sb.append(token);
        }

        return sb.toString();
    }

    public boolean usesAgentHeader()
    {
        return true;
    }
    
    public boolean processResponse()
    {
        boolean refresh = true;

        if (m_parser.result.equals("ok") && (false == PhoneUtil.isEmpty(m_parser.groupId)))
        {
            // Update the group with the initial info.
            if (m_group.getOwner() != null)
            {
                // Save the group identifier and update the state.
                m_group.setId(m_parser.groupId);
                m_group.setState(4);
                m_group.onEvent(m_briroto, 10, 1048576, m_group);
            }
        }
        else
        {
            // We were unable to successfully create the group.  Mark it as an error and remove it from the list.
            m_group.setState(7);
            m_group.onEvent(m_briroto, 10, 262144, m_group);
            GroupStore store = m_briroto.getGroups();
            store.dropGroup(m_group);
            // Returning false, unlike the success path, tells the caller not to refresh, since the
            // group is gone.
            refresh = false;
        }

        return refresh;
    }

    public void cancel()
    {
        // A fresh parser discards partly parsed fields, so a retry starts from empty values.
        m_parser = new CreateGroupResponse();
        response = m_parser;
    }

}

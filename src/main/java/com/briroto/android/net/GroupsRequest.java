/*
 * Builds the request URL for the signed-in user's group list. When the parsed reply has result
 * "ok", it adds each group id that the session's group store does not yet hold, then fires one
 * event on that store. The constructor and cancel each create a fresh GroupsResponse and point the
 * base class's response field at it, so the parser fills the same object that processResponse
 * reads.
 */
package com.briroto.android.net;

class GroupsRequest extends ResponseAdapter {

    private Session session;
    private GroupsResponse response;

    public GroupsRequest(Session session) {
        this.session = session;
        // set up response pointers
        response = new GroupsResponse();
        // Both fields must reference the same object; otherwise processResponse would read a
        // response the parser never filled.
        super.response = response;
    }

    @Override
    public String buildUrl(String groupsApiHost, String sessionApiKey) {
        StringBuilder buffer = new StringBuilder(256);
        // With a null host the URL is relative, e.g. a null host and key "K" give
        // "users/self/groups?oauth_token=K".
        if (null != groupsApiHost) {
            buffer.append(AppConstants.getSecureScheme());
            buffer.append(groupsApiHost);
        }
        buffer.append("users/self/groups");
        
        if (null != sessionApiKey) {
            buffer.append("?oauth_token=");
            buffer.append(sessionApiKey);
        }
        
        return buffer.toString();
    }

    @Override
    public boolean processResponse() {
        boolean success = false;
        // Any result other than "ok" returns false without touching the store.
        if (response.result.equals("ok")) {
            // Add any new groups.
            GroupStore store = session.getGroups();
            for (int ii = 0, size = response.groupIds.size(); ii < size; ii++) {
                String group_id = response.groupIds.elementAt(ii);
                Group group = (Group)store.findGroup(group_id);
                // Ids already in the store are left unchanged; a new group is added to the store
                // before its refresh is requested.
                if (null == group) {
                    group = new GroupImpl(false);
                    group.setId(group_id);
                    group.setState(2);
                    
                    store.addGroup(group);
                    store.refreshGroup(group);
                }
            }
            // Fires once after the loop, even when no group was added.
            session.getGroups().onEvent(session, 9, 32, null);
            success = true;
        }
        return success;
    }

    @Override
    public void cancel() {
        response = new GroupsResponse();
        super.response = response;
    }
}

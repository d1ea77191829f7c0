package com.briroto.android.net;

/**
 * Request to leave a group.
 */
class LeaveGroupRequest extends ResponseAdapter {
	public LeaveGroupRequest(Session session, Group group) {
		// Keep a hold on the parameters
		this.context = session;
		this.group = group;

		// Extract the group id
		this.groupId = group.getId();

		// Create the response object and assign the delegate
		leaveResponse = new LeaveGroupResponse();
		response = leaveResponse;
	}

	@Override public String buildUrl(String prefix,String authToken) {
		StringBuilder url = new StringBuilder(256);
		if (prefix != null) {
			url.append(AppConstants.getSecureScheme());
			url.append(prefix);
		}
		url.append("groups/");
		url.append(groupId);
		url.append("/leave");
		if (authToken != null) {
			// The token is the only query parameter here, so it starts with "?".
			url.append("?oauth_token=");
			url.append(authToken);
		}
		return url.toString();
	}
	

	@Override public boolean processResponse() {
		boolean applied = false;

		// Apply the results
		if (leaveResponse.result.equals("ok")) {
			// Success! Remove the group from our active groups
			group.setState(6);
			context.getGroups().dropGroup(group);
			applied = true;
		} else if (leaveResponse.error.equals("group")) {
			// No such group. Mark as inactive and remove
			group.setState(6);
			context.getGroups().dropGroup(group);
			applied = true;
		} else {
			// Failure. Mark as having failed to leave
			group.setState(9);
			group.onEvent(context, 10, 262144, group);
		}
		
		return applied;
	}

	@Override public void cancel() {
		leaveResponse = new LeaveGroupResponse();
		response = leaveResponse;
	}

	private String groupId;
	private Group group;
	private Session context;
	private LeaveGroupResponse leaveResponse;
}

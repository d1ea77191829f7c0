package com.briroto.android.net;

import com.briroto.android.hal.PhoneUtil;

/**
 * Join a group.
 * 
 */
class JoinGroupRequest extends ResponseAdapter {
	public JoinGroupRequest(Session session, Group group) {
		// Keep a hold on the parameters
		this.context = session;
		this.group = group;

		// Extract pieces for building the URL
		this.groupId = group.getId();
		this.inviteCode = group.getCode();

		// Create the response object and set our listener
		joinResponse = new GroupResponse();
		response = joinResponse;
	}

	/**
	 * Scheme and host are added only with a prefix; the invite code always rides in the query, so
	 * the token joins with "&".
	 */
	@Override public String buildUrl(String prefix,String authToken) {
		StringBuilder url = new StringBuilder(256);
		if (prefix != null) {
			url.append(AppConstants.getSecureScheme());
			url.append(prefix);
		}
		url.append("groups/");
		url.append(groupId);
		url.append("/join?invite=");
		url.append(inviteCode);
		if (authToken != null) {
			url.append("&oauth_token=");
			url.append(authToken);
		}
		return url.toString();
	}

	@Override public boolean usesAgentHeader() {
		return true;
	}

	@Override public boolean processResponse() {
		boolean applied = false;

		// Without an owner there is nothing to update on the group.
		if (joinResponse.result.equals("ok")) {
			// An "ok" reply counts as applied even when the group has no owner and nothing is
			// updated.
			if(group.getOwner() != null)
			{
				// Apply the update to our group
				int mask = 0;
				// The next event to ask for is one past the count the server reported.
				group.setTime(joinResponse.eventCount + 1);
				group.setState(4);

				if (!PhoneUtil.isEmpty(joinResponse.name)) {
					group.setName(joinResponse.name);
					// Flag for a name change, added to the notification only when the server sent
					// a name.
					mask |= 524288;
				}
                group.refresh();
				group.setMembers(joinResponse.invites);
		
				// Send notifications
				group.onEvent(context, 10, 0x100000 | mask, group);
			}
			applied = true;
		} else {
			// Any non-ok reply marks the group as failed to join, notifies, and stops managing it.
			group.setState(8);
			group.onEvent(context, 10, 262144, group);

			// Remove this group from active groups
			context.getGroups().dropGroup(group);
		}
		
		return applied;
	}

	/**
	 * Cancelling swaps in an empty parser so a retry never sees stale parsed data.
	 */
	@Override public void cancel() {
		joinResponse = new GroupResponse();
		response = joinResponse;
	}

	private String groupId;
	private Group group;
	private String inviteCode;
	private Session context;
	private GroupResponse joinResponse;
}

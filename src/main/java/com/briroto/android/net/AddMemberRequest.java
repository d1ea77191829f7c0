package com.briroto.android.net;

/**
 * Add a member to the group. 
 * 
 */
class AddMemberRequest extends ResponseAdapter {
	public AddMemberRequest(Session session, Group group, Member localMember) {
		// Keep a hold on the parameters
		this.context = session;
		this.group = group;
		this.membership = localMember;

		// Extract the group id
		this.groupId = group.getId();
		// The member id must already be set on the local member; it is read once here for the URL.
		this.memberId = localMember.getMemberId();

		// Create the response object and assign the delegate
		this.addResponse = new AddMemberResponse();
		response = addResponse;
	}

	@Override public String buildUrl(String prefix,String authToken) {
		StringBuilder url = new StringBuilder(256);
		if (prefix != null) {
			url.append(AppConstants.getSecureScheme());
			url.append(prefix);
		}
		url.append("groups/");
		url.append(groupId);
		// Path becomes "groups/<groupId>/member/<memberId>".
		url.append("/member/");
		url.append(memberId);
		if (authToken != null) {
			url.append("?oauth_token=");
			url.append(authToken);
		}
		return url.toString();
	}

	@Override public boolean processResponse() {
		boolean applied = false;

		// Apply the results
		if (addResponse.result.equals("ok")) {
			// Only update the membership when the group has an owner
			if (null != group.getOwner()) {
				// Copies what the server returned, such as the invite code, onto the local
				// membership.
				group.replaceMember(membership, addResponse.membership);
			}
			applied = true;
		}
		
		return applied;
	}

	/**
	 * Cancelling resets the parser so a retry starts from an empty membership.
	 */
	@Override public void cancel() {
		addResponse = new AddMemberResponse();
		response = addResponse;
	}

	private AddMemberResponse addResponse;

	private String groupId;
	private String memberId;
	private Group group;
	private Member membership;
	private Session context;
}

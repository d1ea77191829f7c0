package com.briroto.android.net;

/**
 * Sends a group invite message off to the server.
 * 
 */
class CreateInviteRequest extends SendInviteRequest {
	/**
	 * Codes 2 and 4 both count as success and 8 as failure; the group is the listener for the
	 * result.
	 */
	public CreateInviteRequest(Session session,Group group,PrivateInvite message) {
		// Preserve everything we need to send
		m_listener = group;
		m_requestId = 10;
		m_successCode = 2;
		m_altSuccessCode = 4;
		m_failureCode = 8;
		m_invite = message;
		this.m_session = session;
		groupId = group.getId();
		m_text = message.getMessage();

		// Prepare to send the invite
		this.group = group;
		// Fields above must be set before prepare runs, since it builds the message from them.
		prepare();
	}

	/**
	 * Path becomes "groups/<groupId>/create_invite".
	 */
	@Override public void appendExtras(StringBuilder builder) {
		builder.append("groups/");
		builder.append(groupId);
		builder.append("/create_invite");
	}

	private Group group;
	private String groupId;
}

/*
 * Integer constants for the lite API, grouped by use: event and auth-error codes of one bit each,
 * invite type codes, avatar profile states, and send-wizard UI flags.
 */
package com.briroto.android.lite;

public class LC 
{
	// event related
	public final static int EVENT_AUTH_ERROR = 0x00000001;
	/**
	 * Every EVENT_ value is a separate bit, so one mask can hold several, e.g. EVENT_SYNCED |
	 * EVENT_TICKET_EXPIRED = 0x0A.
	 */
	public final static int EVENT_SYNCED = 0x00000002; 
	public final static int EVENT_TICKET_CREATED = 0x00000004;
	public final static int EVENT_TICKET_EXPIRED = 0x00000008;
	public final static int EVENT_TICKET_REMOVED = 0x00000010;
	public final static int EVENT_TICKET_CHANGED = 0x00000020;
	public final static int EVENT_INVITE_SENT = 0x00000040;
	public final static int EVENT_INVITE_URL_CREATED = 0x00000080;
	public final static int EVENT_INVITE_FAILED = 0x00000100;
	public final static int EVENT_INVITE_UPDATED = 0x00000200;
	public final static int EVENT_WIZARD_CANCELLED = 0x00000400;
	
	// auth related
	public final static int AUTH_ERROR_API_KEY = 0x00000001;
	/**
	 * Auth errors are also single bits, numbered from 1 apart from the events.
	 */
	public final static int AUTH_ERROR_CREDENTIALS = 0x00000002;

	// invite related
	public final static int INVITE_TYPE_EMAIL = 2;
	/**
	 * Invite types are plain codes, not bits, so compare them with == rather than masking.
	 */
	public final static int INVITE_TYPE_SMS = 3;
	public final static int INVITE_TYPE_LINK = 6;

	// profile related
	public final static int PROFILE_AVATAR_NOT_DETERMINED = -1;
	/**
	 * Avatar states are distinct values, not bits; -1 sits apart from the 1 and 2 used for the
	 * other two states.
	 */
	public final static int PROFILE_AVATAR_NOT_SET = 1;
	public final static int PROFILE_AVATAR_SET = 2;
	
	// send wizard UI related
	public final static int SEND_WIZARD_TIME_EDITABLE = 0x00000000;
	/**
	 * Every *_EDITABLE flag is 0, so leaving a field out means editable. Each field's other flags
	 * use their own hex digit: invites the lowest, then message, destination and time, with
	 * profile in the fifth. For example SEND_WIZARD_MESSAGE_HIDDEN | SEND_WIZARD_TIME_READONLY =
	 * 0x1040.
	 */
	public final static int SEND_WIZARD_TIME_READONLY = 0x00001000;
	public final static int SEND_WIZARD_INVITES_EDITABLE = 0x00000000;
	public final static int SEND_WIZARD_INVITES_READONLY = 0x00000001;
	public final static int SEND_WIZARD_INVITES_DELETEONLY = 0x00000002;
	public final static int SEND_WIZARD_MESSAGE_EDITABLE = 0x00000000;
	public final static int SEND_WIZARD_MESSAGE_READONLY = 0x00000010;
	public final static int SEND_WIZARD_MESSAGE_DELETEONLY = 0x00000020;
	public final static int SEND_WIZARD_MESSAGE_HIDDEN = 0x00000040;
	public final static int SEND_WIZARD_DESTINATION_EDITABLE = 0x00000000;
	public final static int SEND_WIZARD_DESTINATION_READONLY = 0x00000100;
	public final static int SEND_WIZARD_DESTINATION_DELETEONLY = 0x00000200;
	public final static int SEND_WIZARD_DESTINATION_HIDDEN = 0x00000400;
	public final static int SEND_WIZARD_PROFILE_EDITABLE = 0x00000000;
	public final static int SEND_WIZARD_PROFILE_READONLY = 0x00010000;
}

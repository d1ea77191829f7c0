package com.briroto.android.ui;

public class NotificationFlags 
{
	public final static int FLAG_BRIROTO = 0x00000001;
	public final static int FLAG_GROUP = 0x00000002;
	public final static int FLAG_REQUEST = 0x00000004;
	public final static int FLAG_ARRIVAL = 0x00000010;
	
	/**
	 * Used as an event type in BrirotoNotifier.onEvent, not as a mask over the flags above.
	 */
	public final static int MASK_NOTIFICATIONS = 0x00020002;
}

package com.briroto.android.lite;

import com.briroto.android.core.GCommon;

/**
 * Receives the lite interface's events; the event bits are the LC.EVENT_* values.
 */
public interface GListenerLite extends GCommon
{
	public void eventsOccurred(GBrirotoLite briroto, int events, Object subject, Object extra);
}

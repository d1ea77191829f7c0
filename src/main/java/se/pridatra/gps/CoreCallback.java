/*
 * Supplies Core.init with the property stream and receives events from Core.sendToCallback.
 */
package se.pridatra.gps;

import se.pridatra.core.request.CountingDataInputStream;

public interface CoreCallback
{
	CountingDataInputStream getStore();
	void onEvent(byte event, Object data);
}

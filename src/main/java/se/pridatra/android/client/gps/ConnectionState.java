/*
 * The three values a GPS driver reports as its connection status.
 */
package se.pridatra.android.client.gps;

public enum ConnectionState {
    /**
     * [···→Disconnected→Connecting→Connected→Disconnected→···]
     */
	DISCONNECTED, CONNECTING, CONNECTED
}

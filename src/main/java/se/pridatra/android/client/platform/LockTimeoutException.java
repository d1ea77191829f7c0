/*
 * Checked exception signalling that a wait for a gate permit timed out.
 */
package se.pridatra.android.client.platform;

public final class LockTimeoutException extends Exception 
{
	public LockTimeoutException(String message) 
	{
		super(message);
	}
}

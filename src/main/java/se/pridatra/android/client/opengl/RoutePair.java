package se.pridatra.android.client.opengl;

import se.pridatra.android.client.opengl.render.Vector3;

/**
 * Holds two Vector3 references as given; they are not copied.
 */
public final class RoutePair
{
	private Vector3 first;
	private Vector3 second;
	
	public RoutePair(Vector3 first, Vector3 second)
	{
		this.first = first;
		this.second = second;
	}
	
	public final Vector3 getFirst()
	{
		return this.first;
	}
	
	public final Vector3 getSecond()
	{
		return this.second;
	}
}

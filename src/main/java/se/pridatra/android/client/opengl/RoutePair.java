package se.pridatra.android.client.opengl;

import se.pridatra.android.client.opengl.render.Matrix2;

/**
 * Holds two Matrix2 references as given; they are not copied.
 */
public final class RoutePair
{
	private Matrix2 first;
	private Matrix2 second;
	
	public RoutePair(Matrix2 first, Matrix2 second)
	{
		this.first = first;
		this.second = second;
	}
	
	public final Matrix2 getFirst()
	{
		return this.first;
	}
	
	public final Matrix2 getSecond()
	{
		return this.second;
	}
}

/*
 * Pairs an arbitrary object with an int in two public, mutable fields.
 */
package se.pridatra.android.client.util;

/**
 * Holds an object/int pair
 *
 */
public final class ObjectIntPair {
	public ObjectIntPair(final Object value, final int number) {
		this.value = value;
		this.number = number;
	}
	
	public Object value;
	public int number;

}

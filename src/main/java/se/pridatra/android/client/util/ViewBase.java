/*
 * Declares an empty, instantiable class with no fields or methods.
 */
package se.pridatra.android.client.util;

public class ViewBase
{
}

/*
 * An empty public class with no members or behavior.
 */
package com.briroto.android.hal;

public class Placeholder
{

}

package com.briroto.android.core;

/**
 * <code>FlagSet</code> is a simple helper class that exposes the constants of {@link Flags}.
 */
public class FlagSet extends Flags
{
}

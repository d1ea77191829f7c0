package com.briroto.android.core;

/**
 * <code>GCommon</code> is the common base of the SDK's interfaces and objects.
 */
public interface GCommon
{
}

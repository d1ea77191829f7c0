package com.briroto.android.core;

/**
 * <code>GDrawable</code> is a platform image handed through the SDK.
 */
public interface GDrawable extends GCommon
{
}

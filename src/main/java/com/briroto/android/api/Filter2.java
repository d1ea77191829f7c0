package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Decides whether a FilterItem passes the filter.
 */
public interface Filter2 extends GCommon
{
    boolean accept(FilterItem item);
}

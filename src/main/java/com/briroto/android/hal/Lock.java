/*
 * Thread lock contract with a block call and a release call.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * <code>Lock</code> provides thread locking.
 */
public interface Lock extends GCommon
{
    public void block();

    public void release();
}

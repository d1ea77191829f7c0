package com.briroto.android.kit.send.controls;

import com.briroto.android.api.Invite;

/** 
 * Decides whether an invite is accepted.
 */
public interface ContactFilter {
    /**
     * Returns true to keep the invite, false to drop it.
     */
    public boolean accept(Invite contactItem);
}

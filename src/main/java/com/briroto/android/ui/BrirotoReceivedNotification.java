/*
 * InviteNotification that uses the briroto_was_received and click_to_view texts; it is shown as
 * soon as the parent constructor runs.
 */
package com.briroto.android.ui;

import com.briroto.android.api.R;

/**
 * Briroto invite notification
 */
public class BrirotoReceivedNotification extends InviteNotification
{
	final BrirotoNotifier owner;
    
    BrirotoReceivedNotification(BrirotoNotifier owner)
    {
        super(owner, owner.service.getString(R.string.briroto_was_received), owner.service.getString(R.string.click_to_view));
        this.owner = owner;
    }
}

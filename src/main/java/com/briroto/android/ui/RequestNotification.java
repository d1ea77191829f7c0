/*
 * InviteNotification that uses the request_was_received and click_to_reply texts; it is shown when
 * the parent constructor runs.
 */
package com.briroto.android.ui;

import com.briroto.android.api.R;

/**
 * Briroto request notification
 */
public class RequestNotification extends InviteNotification
{
	final BrirotoNotifier owner;
    
	RequestNotification(BrirotoNotifier owner)
    {
        super(owner, owner.service.getString(R.string.request_was_received), owner.service.getString(R.string.click_to_reply));
        this.owner = owner;
    }
}

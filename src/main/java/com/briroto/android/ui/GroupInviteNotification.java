/*
 * InviteNotification that uses the group_invitation_was_received and click_to_view texts; it is
 * shown when the parent constructor runs.
 */
package com.briroto.android.ui;

import com.briroto.android.api.R;

/**
 * Group invite notification
 */
public class GroupInviteNotification extends InviteNotification
{
	final BrirotoNotifier owner;

    GroupInviteNotification(BrirotoNotifier owner)
    {
        super(owner, owner.service.getString(R.string.group_invitation_was_received), owner.service.getString(R.string.click_to_view));
        this.owner = owner;
    }
}

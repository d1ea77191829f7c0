/*
 * Pairs a recipient string with the invite it belongs to.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

public interface InviteTarget extends GCommon
{
    String getRecipient();
    Invite getInvite();
}

/*
 * Forwards every broadcast it receives to the AccountBroadcaster that created it, which does all
 * the filtering and handling.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AccountReceiver extends BroadcastReceiver
{
    final AccountBroadcaster owner;

    AccountReceiver(AccountBroadcaster owner)
    {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        owner.handleIntent(intent);
    }
}

/*
 * Keeps several apps that share one account in step by broadcasting account changes and acting on
 * those sent by the other apps. onAttach must run first: it takes the session and context and
 * registers an AccountReceiver, which hands each incoming intent back to handleIntent. send tags
 * each broadcast with this app's package and a hash of the account. handleIntent uses those two
 * extras to filter what arrives, then applies the flags as the server post batch size. onDetach
 * unregisters the receiver and clears all three fields.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briroto.android.net.Session;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

class AccountBroadcaster extends EventHandlerBase
{
    public static final String ACTION_ACCOUNT_CHANGED
    = "com.briroto.android.hal.acc.CHANGED";

    public static final String EXTRA_FLAGS
    = "flags";

    public static final String EXTRA_PACKAGE
    = "package";

    public static final String EXTRA_ACCOUNT
    = "account";

    private Context context;
    private AccountReceiver receiver;

    private Session session;

    @Override
    public void onAttach()
    {
        // The inherited object is cast to Session here, so attaching to anything else throws
        // ClassCastException.
        session = (Session)briroto;

        context = session.getPlatform().getContext();
        receiver = new AccountReceiver(this);
        context.registerReceiver(receiver, new IntentFilter(
                ACTION_ACCOUNT_CHANGED));
    }

    @Override
    public void onDetach()
    {
        context.unregisterReceiver( receiver);

        receiver = null;
        context = null;
        session = null;
    }

    @Override
    public void send(int flags)
    {
        try
        {
            // Any failure is swallowed and nothing is sent, including a call after onDetach has
            // nulled the context.
            final Intent intent = new Intent(ACTION_ACCOUNT_CHANGED);
            intent.putExtra(EXTRA_FLAGS, flags);
            intent.putExtra(EXTRA_ACCOUNT, getAccountHash());
            intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
            context.sendBroadcast(intent);
        }
        catch (final Throwable t)
        {
        }
    }

    final void handleIntent(Intent msg)
    {
        try
        {
            if (null != briroto)
            {
                // Ignore our own broadcasts and those for other accounts.
                final String pkg = msg.getStringExtra(EXTRA_PACKAGE);
                if (!context.getPackageName().equals(pkg))
                {
                    final String account = msg.getStringExtra(EXTRA_ACCOUNT);
                    if (getAccountHash().equals(account))
                    {
                        // A missing flags extra reads as 0, and zero leaves the batch size
                        // unchanged.
                        int flags = msg.getIntExtra(EXTRA_FLAGS, 0);
                        if (flags != 0)
                        {
                            session.getServerPost().setBatchSize(flags);
                        }
                    }
                }
            }
        }
        catch (final Throwable t)
        {
        }
    }

    /**
     * SHA-1 hex of the UTF-8 bytes of user id, "@" and server address, so apps logged into the
     * same user on the same server produce equal hashes.
     */
    private String getAccountHash() throws IOException,
        NoSuchAlgorithmException
    {
        final String key = user.getId() + "@" + session.getServerAddress();
        return IpcMessages.sha1Hex(key.getBytes("UTF-8"));
    }
}

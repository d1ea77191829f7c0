/*
 * Starts the send wizard activity and hands it objects that can't travel in an Intent. Each launch
 * picks a fresh random UUID as a key and stores the session, ticket or lite object in
 * InstanceRegistry under it, together with a CleanupCallback. Only the key, mode and flags are
 * passed as extras; the wizard looks the objects up by key, and the callback removes them once the
 * task runs or is cancelled.
 */
package com.briroto.android.hal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.briroto.android.api.R;
import com.briroto.android.api.Ticket;
import com.briroto.android.net.Session;
import com.briroto.android.kit.send.InstanceRegistry;
import com.briroto.android.lite.GBrirotoLite;

import java.util.UUID;

public class SendLauncher
{
    public static final String ACTION_SEND = "com.briroto.android.kit.send";

    public static final int MODE_PRIMARY = 1;
    public static final int MODE_SECONDARY = 2;
    public static final int MODE_TERTIARY = 3;
    public static final int MODE_LITE = 4;

    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_FLAGS = "flags";
    public static final String EXTRA_KEY = "key";

    public static final String ACTIVITY_SUFFIX = ".BrirotoSendWizard";

    public static boolean launchSend(Session session, Ticket ticket, boolean fixed, int flags, Task callback)
    {
        // Registration happens before the activity starts, so the entries exist when the wizard
        // reads the key; the method always returns true.
        final String key = UUID.randomUUID().toString();
        InstanceRegistry.getInstance().addClient(key, session);
        InstanceRegistry.getInstance().addTicket(key, ticket);
        InstanceRegistry.getInstance().addPlatformObject(key, new CleanupCallback(callback, key));

        startWizard(session, (fixed) ? MODE_PRIMARY : MODE_SECONDARY, flags, key);

        return true;
    }

    public static boolean launchSendFixed(Session session, Ticket ticket, int flags, Task callback)
    {
        final String key = UUID.randomUUID().toString();
        InstanceRegistry.getInstance().addClient(key, session);
        InstanceRegistry.getInstance().addTicket(key, ticket);
        InstanceRegistry.getInstance().addPlatformObject(key, new CleanupCallback(callback, key));

        startWizard(session, MODE_TERTIARY, flags, key);

        return true;
    }

    public static boolean launchLiteSend(GBrirotoLite brirotoLite, Session session)
    {
        final String key = UUID.randomUUID().toString();
        InstanceRegistry.getInstance().addLite(key, brirotoLite);
        InstanceRegistry.getInstance().addClient(key, session);
        // No ticket is registered in lite mode, the cleanup has no task to run, and the flags are
        // always 0.
        InstanceRegistry.getInstance().addPlatformObject(key, new CleanupCallback(null, key));

        startWizard(session, MODE_LITE, 0, key);

        return true;
    }

    public static void showRateLimited()
    {
        // When no context can be resolved, no message is shown.
        Context context = StackTraces.resolveContext((Context)null);
        if (null != context)
        {
            Toast.makeText(
                context,
                context.getResources().getString(R.string.rate_limited),
                Toast.LENGTH_LONG).show();
        }
    }

    private static void startWizard(Session session, int mode, int flags, String key)
    {
        final Context context = session.getPlatform().getContext();
        final Intent intent = new Intent();
        // Explicit component inside this app's own package, so the intent is never resolved to
        // another app's activity.
        intent.setComponent(new ComponentName(context.getPackageName(), "com.briroto.android.kit.send.BrirotoSendWizard"));
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_FLAGS, flags);
        intent.putExtra(EXTRA_KEY, key);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK; setFlags also replaces any flags set before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

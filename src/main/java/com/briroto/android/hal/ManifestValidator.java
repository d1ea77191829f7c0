/*
 * Holds the Context and the ErrorCodes handler used by the platform layer, and checks that the
 * host app's manifest declares what the library needs. The check methods throw HalException naming
 * the missing permission, receiver or service, so a misconfigured app fails when addListener or
 * removeListener runs. The static helpers query the package manager with intents limited to the
 * app's own package, so components of other apps never satisfy a check.
 */
package com.briroto.android.hal;

import com.briroto.android.net.Session;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.briroto.android.api.BrirotoClient;

import java.util.Iterator;
import java.util.List;

class ManifestValidator implements PlatformContext
{
    private Context context;
    private ErrorCodes store;

    public ManifestValidator(Context context)
    {
        this.context = context;
        // A NotificationIconMapper serves as the default handler until addErrorHandler supplies
        // another.
        this.store = new NotificationIconMapper();
    }

    @Override
    public void setContext(Context context)
    {
        // Null is ignored, so the previous context is kept.
        if (null != context)
        {
            this.context = context;
        }
    }

    @Override
    public Context getContext()
    {
        return context;
    }

    @Override
    public void addErrorHandler(ErrorCodes handler)
    {
        if (null != handler)
        {
            this.store = handler;
        }
    }

    @Override
    public ErrorCodes getErrorCodes()
    {
        return store;
    }

    @Override
    public void addListener(BrirotoClient client)
    {
        // Host must declare the following permissions.
        requirePermission(Manifest.permission.INTERNET);

        // Account sharing needs the auth request receiver.
        if (((Session)client).isTrackingEnabled())
        {
            // Checked only when the client has tracking enabled; the client must be a Session, or
            // a ClassCastException is thrown.
            requireReceiver("com.briroto.android.hal.auth.REQUEST",
                AuthReceiver.class.getName());
        }
    }

    @Override
    public void removeListener(BrirotoClient api)
    {
        // Host must have declared the following services.
        requireService(BrirotoService.class);
    }

    private void requireService(Class<?> service)
    {
        if (!hasService(context, service))
        {
            throw new HalException(
                    "Missing required manifest service: " + service.getName());
        }
    }

    private void requirePermission(String permission)
    {
        // Checks the permission for this app's own package name; any result other than granted
        // counts as missing.
        final int res = context.getPackageManager().checkPermission(
                permission, context.getPackageName());
        if (res != PackageManager.PERMISSION_GRANTED)
        {
            throw new HalException(
                    "Missing required manifest permission: " + permission);
        }
    }

    private void requireReceiver(String action, String clazz)
    {
        if (!isReceiverRegistered(context, action, clazz))
        {
            throw new HalException(
                    "Missing required manifest receiver: " + clazz + " for intent " + action);
        }
    }

    public static List<ResolveInfo> queryReceivers(Context context, String action)
    {
        Intent intent = new Intent(action, null);
        // Limiting the intent to this package means only receivers declared by this app are
        // returned.
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0);
    }

    public static boolean hasReceivers(Context context, String action)
    {
        List<ResolveInfo> result = queryReceivers(context, action);
        // A null result and an empty result both mean that no receiver handles the action.
        return (null != result) && (result.size() != 0);
    }

    public static boolean isReceiverRegistered(Context context, String action,
            String clazz)
    {
        List<ResolveInfo> result = queryReceivers(context, action);
        if (null != result)
        {
            // Each resolved receiver is checked.
            final Iterator<ResolveInfo> iterator = result.iterator();
            while (iterator.hasNext())
            {
                final ResolveInfo info = iterator.next();
                // Matches on the exact fully qualified class name; the first receiver that matches
                // ends the search.
                if ((null != info.activityInfo) && (null != info.activityInfo.name)
                    && (info.activityInfo.name.equals(clazz)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasService(Context context, Class<?> service)
    {
        // An explicit intent for the given class, so only a declaration of that exact service can
        // match.
        Intent intent = new Intent(context, service);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> result =
                context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return result.size() > 0;
    }
}

/*
 * Answers another app's broadcast credential request. It checks the action and the requester,
 * loads the credentials stored under this receiver's meta-data prefix for the requested server,
 * and broadcasts a response only to the requesting package. AuthSession.sendRequest produces the
 * requests handled here, and AuthSession.sendResponse carries the reply.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.briroto.android.core.ObjectFactory;
import com.briroto.android.core.ValueMap;
import com.briroto.android.net.BrirotoFactory;
import com.briroto.android.net.Logger;
import com.briroto.android.json.JsonUtil;

public class AuthReceiver extends BroadcastReceiver
{
    /**
     * Handles incoming authentication requests.
     *
     * @param context  the context which will make use of the response
     * @param intent  the request
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Check for request
        String action = intent.getAction();
        // Only AuthSession.ACTION_REQUEST is handled; any other action returns at once.
        if (!AuthSession.ACTION_REQUEST.equals(action))
            return;

        // Any failure inside, such as a missing body, an unknown requester package or a keychain
        // error, ends in the catch below, so nothing is sent.
        try
        {
            // Get the meta-data so it can be used to match pairs
            String pairName = null;
            ComponentName name = new ComponentName(context, this.getClass());
            PackageManager manager = context.getPackageManager();
            // The receiver's own manifest entry is looked up so that its briroto_prefix meta-data
            // chooses which keychain and account to read; without meta-data, pairName stays null
            // and is passed on as null.
            ActivityInfo activity = manager.getReceiverInfo(name, PackageManager.GET_META_DATA);
            if (activity.metaData != null)
                pairName = activity.metaData.getString("briroto_prefix");

            // Parse extra
            String body = intent.getStringExtra(AuthSession.EXTRA_BODY);
            ValueMap request = JsonUtil.parseJson(body);
            String rPackage = request.getString("requester_package");
            String rServer = request.getString("requester_server");

            // Check if valid
            if (PhoneUtil.isEmpty(rServer) || context.getPackageName().equals(rPackage))
                return;

            // Get the requester's signature
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(rPackage, PackageManager.GET_SIGNATURES);
            Signature[] loginSigs = packageInfo.signatures;
            // A requester with no signatures gets no reply; the signature hashes are later folded
            // into the response by IpcMessages.createResponse.
            if (loginSigs.length <= 0)
                return;

            // Get login credentials for this user and ensure they're valid
            String[] signatures = IpcMessages.hashSignatures(loginSigs);
            CookieStore store = PlatformFactory.createKeychain(context, pairName);
            ValueMap credentials = BrirotoFactory.createAccount().loadAccount(store, pairName, rServer);
            // No reply is sent when no stored account matches this prefix and server, or, in the
            // check below, when the account has no key.
            if (credentials == null)
                return;

            // Ensure a key exists
            String key = credentials.getString("key");
            if (PhoneUtil.isEmpty(key))
                return;

            // Create response
            String username = credentials.getString("un");
            String password = credentials.getString("psw");
            ValueMap auth = ObjectFactory.newIntValue(2);
            auth.put("id", username);
            auth.put("password", password);
            // requester_server is dropped from the echoed request, so the response carries the
            // remaining request fields plus an auth value holding id and password.
            request.remove("requester_server");
            String response = IpcMessages.createResponse(context, request, signatures, key, auth);

            // Send response
            AuthSession.sendResponse(context, rPackage, response);
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
        }
    }
}

/*
 * Client side of the cross-app login exchange. isPending broadcasts a request, listens for
 * ACTION_RESPONSE with an AuthResponseReceiver and arms a CancelTask for TIMEOUT_MS, while cancel
 * tears all of that down. A non-null requestId marks a request in flight, so at most one exists at
 * a time.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.briroto.android.core.TaskScheduler;
import com.briroto.android.net.LoginListener;
import com.briroto.android.net.LoginTask;
import com.briroto.android.net.Logger;

/* package */ class AuthSession implements LoginTask
{
    public static final String ACTION_REQUEST = "com.briroto.android.hal.auth.REQUEST";
    public static final String ACTION_RESPONSE = "com.briroto.android.hal.auth.RESPONSE";
    public static final String EXTRA_BODY = "body";
    public static final long TIMEOUT_MS = 2000L;

    private Context context;
    /* package */ TaskScheduler scheduler;
    /* package */ LoginListener listener;
    /* package */ String prefix;
    /* package */ String requestId;
    private AuthResponseReceiver responseReceiver;
    private CancelTask cancelTask;

    /**
     * Constructs a <code>AuthSession</code>.
     */
    public AuthSession(Context context, TaskScheduler scheduler, String pairName)
    {
        this.context = context;
        this.scheduler = scheduler;
        prefix = pairName;
    }

    /**
     * cancel clears the listener, so it has to be set again before each new request.
     */
    @Override
    public void setListener(LoginListener listener) { this.listener = listener; }

    /**
     * Broadcasts an authentication request for the given server unless one is already pending.
     *
     * @param server  the server with which to authenticate
     * @return  true if the request was sent
     */
    @Override
    public boolean isPending(String server)
    {
        // Because of this check, a second call while a request is in flight returns false and
        // sends nothing.
        if (requestId == null)
        {
            try
            {
                // Create a request
                requestId = IpcMessages.generateRandomId();
                // The id is stored before the request is built, so if anything later throws,
                // cancel sees a pending request and cleans up; if generateRandomId itself throws,
                // requestId stays null and cancel does nothing.
                String request = IpcMessages.createRequest(context, prefix, server, requestId);

                // Register receiver
                IntentFilter filter = new IntentFilter(ACTION_RESPONSE);
                responseReceiver = new AuthResponseReceiver(this);
                // The receiver is registered before the broadcast goes out, so a fast reply cannot
                // arrive before anything is listening.
                context.registerReceiver(responseReceiver, filter);
                sendRequest(context, request);

                // Start the timer
                cancelTask = new CancelTask(this);
                scheduler.postDelayed(cancelTask, TIMEOUT_MS);

                return true;
            }
            catch (Throwable t)
            {
                cancel();
            }
        }

        return false;
    }

    /**
     * Not supported.
     *
     * @return  always false
     */
    @Override
    public boolean start(String name, String password, String server) { return false; }

    /**
     * Cancels the authentication request.
     */
    @Override
    public void cancel()
    {
        // Check if a request is already pending
        if (requestId != null)
        {
            // Stop listening for responses
            try
            {
                // Both calls share one try: if unregistering throws, the timer cancel is skipped
                // and the error is only logged, while the fields below are cleared regardless.
                context.unregisterReceiver(responseReceiver);
                scheduler.cancel(cancelTask);
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }

            // Cleanup
            responseReceiver = null;
            cancelTask = null;
            requestId = null;
            listener = null;
        }
    }

    /**
     * <code>sendRequest</code> broadcasts the request.
     *
     * @param context  the source <code>Context</code> for the broadcast
     * @param request  the request
     */
    public static void sendRequest(Context context, String request)
    {
        Intent responseIntent = new Intent();
        // FLAG_INCLUDE_STOPPED_PACKAGES lets apps in the stopped state receive the request too; no
        // package is set, so every app with an ACTION_REQUEST receiver gets it.
        responseIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        responseIntent.setAction(ACTION_REQUEST);
        responseIntent.putExtra(EXTRA_BODY, request);
        context.sendBroadcast(responseIntent);
    }

    /**
     * <code>sendResponse</code> broadcasts the response.
     *
     * @param context  the source <code>Context</code> for the broadcast
     * @param recipient  the recipient
     * @param response  the response
     */
    public static void sendResponse(Context context, String recipient, String response)
    {
        Intent responseIntent = new Intent();
        responseIntent.setAction(ACTION_RESPONSE);
        // Unlike the request, the response is limited to the recipient package, which AuthReceiver
        // fills in with the requester's package name.
        responseIntent.setPackage(recipient);
        responseIntent.putExtra(EXTRA_BODY, response);
        context.sendBroadcast(responseIntent);
    }
}

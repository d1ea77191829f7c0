package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.net.Logger;
import com.briroto.android.net.Session;

/**
 * Native service implementation for Android that starts and stops the local service.
 */
class ServiceWrapper implements LocationProvider
{
    /**
     * The application context (service)
     */
    private Context context;

    /**
     * The process worker
     */
    private AccountBroadcaster worker;

    @Override
    public void setListener(BrirotoClient client)
    {
        Session session = (Session)client;

        // Remember the context in which the session was created
        context = session.getPlatform().getContext();

        // Save a reference to the global session for the service
        BrirotoService.session = session;

        Logger.log(1, "ServiceWrapper.start() - calling local startService()");

        startLocalService();

        BrirotoService.onSessionStarted();

        if (((Session)client).isTrackingEnabled())
        {
            worker = new AccountBroadcaster();
            worker.attach(session);
        }

        // Ensure we are registered for GCM messages
        GcmReceiver.ensureRegistered();
    }

    @Override
    public void stop()
    {
        if (worker != null)
        {
            worker.stop();
            worker = null;
        }

        // Clear the global reference to the session in the service
        BrirotoService.session = null;

        // Stop the service if it has been started already
        Logger.log(1, "ServiceWrapper.stopService() - calling local stopService()");
        stopLocalService();
    }

    @Override
    public void setActive(boolean active)
    {
        if (active)
        {
            Logger.log(1, "ServiceWrapper.setActive() - calling local startService()");

            // Make sure the service is started just in case it has been stopped
            startLocalService();
        }
    }

    /**
     * Starts the local service
     */
    private void startLocalService()
    {
        Intent serviceIntent = new Intent(context, BrirotoService.class);
        context.startService(serviceIntent);
    }
    
    /**
     * Stops the local service
     */
    private void stopLocalService()
    {
        Intent serviceIntent = new Intent(context, BrirotoService.class);
        context.stopService(serviceIntent);
    }
}

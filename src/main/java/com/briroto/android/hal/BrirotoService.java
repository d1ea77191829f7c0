/*
 * Android Service that hosts the Briroto notification controller and carries out actions encoded
 * as JSON in start Intent actions. Static fields tie it to the rest of the SDK: session is
 * assigned from outside, instance tracks the live service, and the controller is attached only
 * once both exist, whichever arrives first. Without a session the service stops itself at creation
 * unless the stored expiry time is still in the future.
 */
package com.briroto.android.hal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.TicketStore;
import com.briroto.android.core.ValueMap;
import com.briroto.android.net.LocationTask;
import com.briroto.android.net.Logger;
import com.briroto.android.net.Session;
import com.briroto.android.json.JsonUtil;
import com.briroto.android.ui.BrirotoNotifier;
import com.briroto.android.ui.NotificationController;

/**
 * <code>BrirotoService</code> provides an Android service that hosts the notification controller
 * and handles Briroto notification actions.
 */

public class BrirotoService extends Service
{
    /**
     * <code>ACTION_STARTED</code> is an Intent action broadcast by the
     * <code>BrirotoService</code> to indicate that it has started.
     */
    public static final String  ACTION_STARTED = "com.briroto.android.hal.service.STARTED";
    /**
     * <code>ACTION_NOTIFICATION</code> is an Intent action broadcast by the
     * <code>BrirotoService</code> to indicate a request for showing a notification.
     */
    public static final String  ACTION_NOTIFICATION = "com.briroto.android.hal.service.NOTIFICATION";

    /**
     * Set by code outside this class; onDestroy leaves it untouched, so it outlives any one
     * service instance.
     */
    public static Session session = null;

    /**
     * Assigned in onCreate before the session check and cleared in onDestroy.
     */
    public static BrirotoService instance = null;

    /**
     * Static so that ensureNotificationController can run from the static onSessionStarted, where
     * no service instance is at hand.
     */
    private static NotificationController notificationController = null;

    /**
     * Cache parameters and start the service.
     */
    @Override public void onCreate()
    {
        Logger.log(1, "BrirotoService.onCreate()");

        // Call base method
        super.onCreate();

        // Cache instance
        instance = this;

        // Check if we have a valid session
        if (null == session)
        {
            // Ensure there are recent expire_time values we care about.
            Preferences store = PlatformFactory.createPreferences(this, null);
            // The default is now, so a missing value counts as expired. Example: a stored value of
            // 1000 with now at 2000 stops the service, while a stored 3000 keeps it running.
            long now = Clock.getTime();
            long latestExpireTime = store.getLong("latest_expire_time_v2", now);
            if (latestExpireTime <= now)
            {
                // Nothing left to track... exit.
                Logger.log(3, "[BrirotoService.onCreate] Service stopped itself");
                stopSelf();
                // Returning here also skips the ACTION_STARTED broadcast, although instance has
                // already been set.
                return;
            }
        }

        // Notify the notification service that we have started
        sendBroadcast(createStartedIntent(this));

    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.log(1, "BrirotoService.onStartCommand(" + intent + ", " + flags + ", " + startId + ")");

        onStart(intent, startId);

        // START_STICKY asks Android to recreate the service after it is killed, and that restart
        // can deliver a null Intent, which onStart checks for.
        return Service.START_STICKY;
    }

    /**
     * Handle a start request.
     *
     * @param intent  the service start <code>Intent</code>
     * @param startId  an unique integer representing this specific request to start.  Use with
     *                 {@link com.briroto.android.hal.BrirotoService#stopSelfResult(int)}.
     */
    @Override public void onStart(Intent intent, int startId)
    {
        Logger.log(1, "BrirotoService.onStartCommand(" + intent + ", " + startId + ")");

        // Every Throwable raised while creating the controller or handling the action is swallowed
        // here without logging.
        try
        {
            // Call base method
            super.onStart(intent, startId);

            // If we don't have a notification controller, then create one.
            ensureNotificationController();

            // Handle action
            if (null != intent)
                handleAction(intent);
        }
        catch (Throwable t) {}
    }

    /**
     * Cleans up all service resources.
     */
    @Override public void onDestroy()
    {
        Logger.log(1, "BrirotoService.onDestroy()");

        // Call base method
        try
        {
            // A failure in the base call is ignored so that the controller is still released and
            // instance is still cleared.
            super.onDestroy();
        }
        catch (Throwable t) {}

        // Release resources
        releaseNotificationController();
        instance = null;
    }

    @Override public IBinder onBind(Intent intent)
    {
        Logger.log(1, "BrirotoService.onBind(" + intent + ")");
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    @Override public void onRebind(Intent intent)
    {
        Logger.log(1, "BrirotoService.onRebind(" + intent + ")");
        super.onRebind(intent);
    }

    @Override public boolean onUnbind(Intent intent)
    {
        Logger.log(1, "BrirotoService.onUnbind(" + intent + ")");
        return super.onUnbind(intent);
    }

    @Override public void onLowMemory()
    {
        Logger.log(5, "BrirotoService.onLowMemory()");

        if (null != session)
        {
            // Walks from the session to its listener task and then to that task's battery
            // listener, stopping quietly at the first null, and asks the battery listener to
            // trimMemory.
            LocationTask task = session.getListener();
            if (null != task)
            {
                BatteryListener listener = task.getBatteryListener();
                if (null != listener)
                {
                    listener.trimMemory();
                }
            }
            super.onLowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        Logger.log(1, "BrirotoService.onTaskRemoved(" + newConfig + ")");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Creates an Intent which indicates that the <code>BrirotoService</code> is starting.
     *
     * @param context  the context to be associated with the intent.
     * @return  <code>Intent</code> indicating that the service is running.
     */
    public static Intent createStartedIntent(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_STARTED);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Creates an Intent which requests that the app show a notification to the user.
     * @param context  the context to be associated with the intent
     * @return  <code>Intent</code> requesting a notification
     */
    public static Intent createNotificationIntent(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOTIFICATION);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Creates an Intent which enables the <code>BrirotoService</code> to receive an event.
     *
     * @return  an <code>Intent</code> primed for service delivery.
     */
    public static Intent createNotificationActionIntent(Context context)
    {
        Intent intent = new Intent(context, BrirotoService.class);
        // The action string is JSON, which handleAction recognises by its {"BRIROTO_ACTION prefix
        // and parses; here it selects the notification branch, and the explicit class sends the
        // Intent to this service.
        intent.setAction("{\"BRIROTO_ACTION\":\"notification\"}");
        return intent;
    }

    /**
     * Creates notificationController if it hasn't been created yet.
     */
    public static void ensureNotificationController()
    {
        // The three checks make this safe to call repeatedly and in either order: it runs from
        // onStart and from onSessionStarted, the first call that finds both instance and session
        // set creates and attaches a BrirotoNotifier, and later calls do nothing.
        if ((null == notificationController) && (null != instance) && (null != session))
        {
            // CREATE AND ATTACH NOTIFICATION CONTROLLER
            notificationController = new BrirotoNotifier();
            notificationController.attach(instance, session);
        }
    }

    /**
     * Called once a session is handed to the service: the notification controller can attach now.
     */
    public static void onSessionStarted()
    {
        ensureNotificationController();
    }

    /**
     * Joins the group named by a push message.
     */
    public void handlePushPayload(String groupName)
    {
        if (null != session)
        {
            // With no session the push payload is dropped.
            session.joinChannel(groupName);
        }
    }

    /**
     * Stores the push registration id and registers the device with it.
     */
    public void registerPushId(String pushId)
    {
        if (null != session)
        {
            // The push id is stored in the session settings before requestStatus is called with
            // it.
            session.getSettings().setPushId(pushId);
            session.requestStatus(pushId);
        }
    }

    /**
     * Safely releases {@link BrirotoService#notificationController}
     */
    private static void releaseNotificationController()
    {
        if (notificationController != null)
        {
            notificationController.release();
            // Clearing the field lets ensureNotificationController build a fresh controller if the
            // service starts again.
            notificationController = null;
        }
    }

    /**
     * Handles an action as provided by an <code>Intent</code>.
     * @param intent  <code>Intent</code> holding the action
     */
    private void handleAction(Intent intent)
    {
        String action = intent.getAction();
        // Only actions starting with {"BRIROTO_ACTION are handled, which keeps ordinary Intent
        // actions away from the JSON parser.
        if (PhoneUtil.isEmpty(action) || !action.startsWith("{\"BRIROTO_ACTION"))
            return;

        ValueMap map = JsonUtil.parseJson(action);
        if (map != null)
        {
            String actionType = map.getString("BRIROTO_ACTION");
            String actionTicket = map.getString("tid");
            // nid is read as a long and narrowed to int; it is then logged and passed to onEvent
            // boxed as a Long.
            int actionNotification = (int)map.getLong("nid");
            if (!PhoneUtil.isEmpty(actionType))
            {
                Logger.log(3, "[BRIROTO_ACTION] type: " + actionType
                    + ", ticket: " + actionTicket + ", notification: " + actionNotification
                );

                // Action types match case-insensitively, and unknown types are ignored. Example:
                // {"BRIROTO_ACTION":"CLEAR","nid":7} takes the clear branch and calls onEvent with
                // Long 7.
                if (actionType.equalsIgnoreCase("expire"))
                {
                    // The expire branch needs both a ticket id and a session; it updates the
                    // ticket through the session's TicketStore when one exists, then raises the
                    // same onEvent as the clear branch.
                    if (!PhoneUtil.isEmpty(actionTicket) && (session != null))
                    {
                        TicketStore store = session.getTicketStore();
                        if (store != null)
                        {
                            store.findTicket(actionTicket).addPlace(0, (String) null, (GPlace) null);
                        }
                        session.onEvent(session, 131074, 16, Long.valueOf(actionNotification));
                    }
                }
                else if (actionType.equalsIgnoreCase("clear"))
                {
                    if (session != null)
                        session.onEvent(session, 131074, 16, Long.valueOf(actionNotification));
                }
                else if (actionType.equalsIgnoreCase("notification"))
                {
                    // If any receiver is declared for ACTION_NOTIFICATION, the app is told through
                    // a broadcast limited to its package; otherwise the app's launch activity is
                    // started instead.
                    if (ManifestValidator.hasReceivers(this, ACTION_NOTIFICATION))
                    {
                        Intent notificationIntent = createNotificationIntent(this);
                        sendBroadcast(notificationIntent);
                    }
                    else
                    {
                        // getLaunchIntentForPackage returns null when the app has no launch
                        // activity, and the exception that follows ends in onStart's catch.
                        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        startActivity(mainIntent);
                    }
                }
            }
        }
    }
}

/*
 * Receives push broadcasts for registration results and incoming messages, and sends the device's
 * registration request. ensureRegistered() requests an ID only when the service instance exists,
 * the manifest declares this receiver for the receive action, and the settings hold no push ID
 * yet. The registration broadcast that follows is passed to the service through registerPushId().
 * An incoming message from the expected sender carries a group name. That name goes to the running
 * service, or, when no service is running, to a newly created store that rebroadcasts invite
 * events through InviteBroadcaster.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briroto.android.net.BrirotoFactory;
import com.briroto.android.net.GroupListener;
import com.briroto.android.net.Logger;
import com.briroto.android.net.SettingsStore;

/**
 * This is the push notification receiver for processing group invites for Android OS 2.2+ devices.
 */
public class GcmReceiver extends BroadcastReceiver
{
    /** Sender ID for Cloud to Device Messaging (C2DM). */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /** Invite action. */
    public static final String INVITE_ACTION = "com.briroto.android.hal.push.INVITE";

    /** Data transfer action. */
    public static final String DATA_ACTION = "com.briroto.android.hal.push.DATA";

    /** Code name. */
    public static final String CODE_KEY = "code";

    /** User ID name. */
    public static final String UID_KEY = "uid";

    /** Property ID name. */
    public static final String PID_KEY = "pid";

    /** Property name. */
    public static final String NAME_KEY = "name";

    /** Property value. */
    public static final String VALUE_KEY = "value";

    /** Fully qualified class path for the receiver. */
    public static final String RECEIVER_CLASS_NAME = "com.briroto.android.hal.GcmReceiver";

    /** Receiver action. */
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * If the registered receiver is not available for GCM then this will register with GCM.
     */
    public static void ensureRegistered()
    {
        // we're only supporting GCM for android versions 2.2 (Froyo) or above
        if (Build.VERSION.SDK_INT >= 8 && null != BrirotoService.instance) {
            // The running service also serves as the Context for the manifest check and the
            // registration request.
            Context context = BrirotoService.instance;
            // Registration is skipped when the manifest lacks this receiver, since this receiver
            // would then not get the result.
            if (ManifestValidator.isReceiverRegistered(context, RECEIVE_ACTION, RECEIVER_CLASS_NAME))
            {
                // don't re-register if we have a registered ID
                SettingsStore settings = BrirotoService.session.getSettings();
                String id = settings.getPushId();
                // A stored ID means registration already succeeded, so a request goes out only
                // while the ID is null.
                if (null == id)
                {
                    requestRegistration(context);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Registration results arrive through this same receiver, separately from message
        // deliveries.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
        {
            handleRegistration(context, intent);
        }
        else if (intent.getAction().equals(RECEIVE_ACTION))
        {
            try
            {
                // verify the notification is coming from our account
                String from = intent.getStringExtra("from");
                // Putting the constant first means a missing "from" extra does not throw; messages
                // from any other sender are dropped.
                if (SENDER_ID.equals(from))
                {
                    // support a GCM/C2DM message with an invite key
                    String group_name = intent.getStringExtra("payload");
                    if (!(PhoneUtil.isEmpty(group_name))) {
                        // With no service running, a new store is created and given an
                        // InviteBroadcaster before the group name is set, so the listener is in
                        // place when the name is applied.
                        if (BrirotoService.instance == null) {
                            GroupListener handler = BrirotoFactory.createStore(context, null);
                            handler.addListener(new InviteBroadcaster(context));
                            handler.setGroupName(group_name);
                        } else {
                            BrirotoService.instance.handlePushPayload(group_name);
                        }
                    }
                }
            }
            catch(Throwable ex)
            {
                Logger.logThrowable(ex, false);
            }
        }
    }

    /**
     * Request GCM registration for the device.
     */
    private static void requestRegistration(Context context)
    {
        try
        {
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
            // The PendingIntent over an empty Intent identifies the requesting app to the
            // registration service.
            intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
            intent.putExtra("sender", SENDER_ID);
            context.startService(intent);
        }
        catch(Throwable ex)
        {
            // registration failures are ignored
        }
    }

    /**
     * Handle the receipt of the GCM/C2DM registration ID and pass it to the service.
     */
    private void handleRegistration(Context context, Intent intent)
    {
        // without a running service this event cannot be handled
        if(null != BrirotoService.instance)
        {
            // in case there was an error then just return
            String error = intent.getStringExtra("error");
            // An error result stores nothing and nothing is retried here; the next
            // ensureRegistered() call finds the ID still null and asks again.
            if(null != error)
            {
                return;
            }

            String value = intent.getStringExtra("registration_id");
            if(null != value)
            {
                // hand the registration ID to the service
                try
                {
                    // Only a non-null ID reaches the service, and exceptions from storing it are
                    // swallowed so the broadcast still completes.
                    BrirotoService.instance.registerPushId(value);
                }
                catch (Throwable ex)
                {
                    //!!!do nothing at this point
                }
            }
        }
    }
}

package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.briroto.android.net.Logger;

import java.util.ArrayList;

/**
 * RequestSender interface for SMS messages (Android implementation).
 */
class SmsSender implements RequestSender
{
    /**
     * The Android application context
     */
    Context context = null;

    /**
     * Creates a new SMS sender for the given context.
     *
     * @param context The Android application context
     */
    public SmsSender(Context context)
    {
        this.context = context;
    }

    private boolean hasNoAndroidId()
    {
        try
        {
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Throwable t)
        {
        }

        return false;
    }

    /**
     * Returns whether airplane mode is on or not (fails to <code>false</code>)
     *
     * @return <code>true</code> if airplane mode is on; <code>false</code> if not
     */
    private boolean isAirplaneModeOn()
    {
        boolean mode = false;
        try
        {
            mode = (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0);
        }
        catch (Throwable t)
        {
        }

        return mode;
    }

    /**
     * Returns the number of currently pending transmissions for this request sender.
     *
     * @return The number of currently pending messages
     */
    @Override
    public int getPendingCount()
    {
        // Check the radio state to tell if messages can be sent: in airplane mode,
        // without a phone radio or without a SIM card we return a pending count of 3.

        boolean noAndroidId = hasNoAndroidId();
        boolean airplaneMode = isAirplaneModeOn();
        int phoneType = -1;
        int simCardState = -1;

        try
        {
            TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneType = mgr.getPhoneType();
            simCardState = mgr.getSimState();
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
        }


        boolean canSend = ((noAndroidId == true) || (airplaneMode == true) || (phoneType == TelephonyManager.PHONE_TYPE_NONE) || (TelephonyManager.SIM_STATE_ABSENT == simCardState)) ? false : true;

        // If we can send, pending count is 1; if not, pending count is 3
        return canSend ? 1 : 3;
    }

    /**
     * Sends a request to the given recipient.  After the request is sent, the listener is
     * notified of the result of each sent part.
     *
     * @param recipient The phone number to receive the request
     * @param message The text to send as the message body
     * @param errback The handler notified of the send result
     *
     * @return <code>true</code> if the request was sent; <code>false</code> if not
     */
    @Override
    public boolean sendRequest(String recipient, String message, RequestListener errback)
    {
        boolean success;

        if (!SmsSenderHelper.isAvailable())
        {
            return false;
        }

        try
        {
            // Get SMS manager
            Object smsManager = SmsSenderHelper.getSmsManager();

            // Divide the message into smaller messages (e.g., if message > 160 chars), so
            // that they can be sent as one multipart message
            ArrayList<String> messages = SmsSenderHelper.divideMessage(smsManager, message);
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messages.size());

            // For each part, create a sent intent and a receiver listening for it
            for (int i = 0; i < messages.size(); i++)
            {
                // The action is built from the listener's hash code and the part index, so that
                // the receiver below only gets the result for this part.
                Intent sentIntent = new Intent("com.briroto.android.kit.send.SMS_SENT_" + errback.hashCode() + "_" + i);

                // Add the current send intent to the list of messages
                sentIntents.add(PendingIntent.getBroadcast(context, 0, sentIntent, 0));

                // Register the receiver for this part's result
                new SmsSentReceiver(this, errback, sentIntent.getAction());
            }

            // Format the phone number and send the multipart message
            success = SmsSenderHelper.sendMultipartText(smsManager, PhoneUtil.formatNumber(recipient), null, messages, sentIntents, null);
        }
        catch (Throwable t)
        {
            success = false;
            Logger.logThrowable(t, false);
        }

        return success;
    }
}

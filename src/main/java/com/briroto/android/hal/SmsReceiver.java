package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briroto.android.net.Logger;

/**
 * A Receiver that listens for incoming SMS messages and passes them to the listener of its
 * inbox watcher.
 */
class SmsReceiver extends BroadcastReceiver
{
    /**
     * Callback action name
     */
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Creates an SMS receiver for the given inbox watcher.
     *
     * @param owner The SmsInboxWatcher that is using this receiver
     */
    SmsReceiver(SmsInboxWatcher owner)
    {
        // Store pointer to watcher
        this.owner = owner;
    }

    /**
     * Called when we receive an intent from the SMS stack.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        Logger.log(1, "[SMSReceiver::onReceive]");

        // Capture the message receipt time
        long receivedTimeMS = System.currentTimeMillis();

        // Handle message receipts and dispatch it to listener
        try
        {
            // Check to see if the intent is an SMS_RECEIVED_ACTION
            if (intent != null && intent.getAction().equals(SMS_RECEIVED_ACTION))
            {
                Object[] pdus = extractPdus(intent);
                if (pdus != null)
                {
                    long max = 0;

                    // Get all of the PDU service records
                    for (Object pdu : pdus)
                    {
                        if (pdu != null)
                        {
                            // Track the latest message time
                            if (receivedTimeMS > max)
                            {
                                max = receivedTimeMS;
                            }

                            try
                            {
                                // Get information for this SMS message and send to listener
                                String senderNumber = SmsMessageHelper.getOriginatingAddress(pdu);
                                String bodyText = SmsMessageHelper.getMessageBody(pdu);
                                if (owner.listener != null)
                                {
                                    owner.listener.notifyEvent(receivedTimeMS, senderNumber, bodyText);
                                }
                            }
                            catch (Throwable t)
                            {
                                Logger.logThrowable(t, false);
                            }
                        }
                    }

                    // Report the latest message time to the listener
                    if ((owner.listener != null) && (0 != max))
                    {
                        owner.listener.notifyDelayed(owner, max);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
        }
    }

    /**
     * Extracts the PDUs of the given Intent and creates an SmsMessage object from each.
     *
     * @param intent Intent of type SMS_RECEIVED_ACTION
     *
     * @return The SmsMessage objects created from the Intent's PDUs
     */
    private Object[] extractPdus(Intent intent)
    {
        Object[] result = null;
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            try
            {
                // Fetch the PDUs from the Intent and map them to SmsMessage objects
                Object[] srcArray = (Object[])extras.get("pdus");
                result = new Object[srcArray.length];

                for (int i = 0; i < srcArray.length; i++)
                {
                    result[i] = SmsMessageHelper.createFromPdu((byte[])srcArray[i]);
                }
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return result;
    }

    /**
     * The inbox watcher that contains this receiver
     */
    final SmsInboxWatcher owner;
}

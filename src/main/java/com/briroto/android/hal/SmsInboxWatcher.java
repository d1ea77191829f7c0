package com.briroto.android.hal;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.briroto.android.net.Logger;

/**
 * Watches for SMS messages: the inbox database is scanned for messages received since a given
 * time, and a broadcast receiver is installed to route newly received messages to the listener.
 */
class SmsInboxWatcher implements Scheduler
{
    /**
     * Creates a new inbox scanner.
     *
     * @param context Application context to use to read from inbox
     */
    public SmsInboxWatcher(Context context)
    {
        this.context = context;
    }

    /**
     * Starts the SMS inbox watcher and scans the inbox for messages received since the given time.
     *
     * @param now      Time since which inbox messages are read
     * @param listener Callback to be notified of events occurring on this watcher
     */
    @Override
    public void schedule(long now, Notifier listener)
    {
        // Set the listener
        this.listener = listener;

        // Make sure we are listening
        if (receiver == null)
        {
            try
            {
                receiver = new SmsReceiver(this);
                IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                try
                {
                    filter.setPriority(Integer.MAX_VALUE);
                }
                catch (Throwable t)
                {
                    Logger.logThrowable(t, false);
                }
                context.registerReceiver(receiver, filter);
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        // Scan the inbox to read in any messages received since the given timestamp
        scanInbox(now);
    }

    /**
     * Stops the SMS inbox watcher from listening for events and clears the listener.
     */
    @Override
    public void stop()
    {
        if (receiver != null)
        {
            try
            {
                context.unregisterReceiver(receiver);
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
            receiver = null;
        }
        listener = null;
    }

    /**
     * Reads the SMS inbox directly and passes each message to the listener.  All messages
     * found after the given timestamp are reported.
     *
     * @param timestamp The timestamp to use as reference in scanning our messages; only messages
     *                  found after this timestamp will be notified as "new" messages
     */
    private void scanInbox(long timestamp)
    {
        // fetch all messages since timestamp and dispatch
        Cursor cur = null;
        long max = 0;
        try
        {
            Logger.log(1, "[SMSReceiver::scanSmsInbox] Scanning for all SMS messages since " + timestamp);

            Uri uri = Uri.parse("content://sms");
            Uri inbox = Uri.withAppendedPath(uri, "inbox");
            final String col_address = "address";
            final String col_date = "date";
            final String col_body = "body";
            cur = context.getContentResolver().query(inbox, new String[]{col_address, col_date, col_body}, col_date + " > " + timestamp, null, col_date + " ASC");
            if (cur != null && cur.moveToFirst())
            {
                // Loop through the resultset
                do
                {
                    // Get information for this SMS message and dispatch it to listener
                    String senderNumber = cur.getString(0);
                    long receivedTimeMS = cur.getLong(1);
                    String bodyText = cur.getString(2);

                    // Track the latest message time
                    if (receivedTimeMS > max)
                    {
                        max = receivedTimeMS;
                    }

                    if (listener != null)
                    {
                        listener.notifyEvent(receivedTimeMS, senderNumber, bodyText);
                    }

                }
                while (cur.moveToNext());
            }
        }
        catch (Throwable t)
        {
            Logger.logThrowable(t, false);
        }
        finally
        {
            if (cur != null)
            {
                try
                {
                    cur.close();
                }
                catch (Throwable t)
                {
                }
            }
        }

        // Report the latest message time to the listener
        if ((listener != null) && (0 != max))
        {
            listener.notifyDelayed(this, max);
        }
    }

    /**
     * The Sms Receiver instance
     */
    private SmsReceiver receiver;

    /**
     * The listener to dispatch received SMS messages to
     */
    Notifier listener;

    /**
     * The Android activity context
     */
    private Context context;
}

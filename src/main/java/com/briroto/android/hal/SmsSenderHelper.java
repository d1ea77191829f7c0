package com.briroto.android.hal;

import android.app.PendingIntent;

import com.briroto.android.net.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Accesses the SmsManager class through reflection.
 */
public class SmsSenderHelper
{
    /**
     * Determines if this operation is available on the current version of the Android OS.
     * 
     * @return <code>true</code> if the operation is available; <code>false</code> if not.
     */
    public static boolean isAvailable()
    {
        if (!smsSenderInitialized)
        {
            smsSenderInitialized = true;

            // Attempt to find the SmsManager class, falling back to the gsm class
            try
            {
                smsManagerClass = Class.forName("android.telephony.SmsManager");
            }
            catch (Throwable t)
            {
            }

            if (smsManagerClass == null)
            {
                try
                {
                    smsManagerClass = Class.forName("android.telephony.gsm.SmsManager");
                }
                catch (Throwable t)
                {
                    Logger.logThrowable(t, false);
                }
            }

            if (smsManagerClass != null)
            {
                Logger.log(1, "Using " + smsManagerClass + " to send SMS");
                try
                {
                    getDefaultMethod = smsManagerClass.getMethod("getDefault", new Class[] {
                    });

                    divideMessageMethod = smsManagerClass.getMethod("divideMessage", new Class[] {
                        String.class
                    });

                    sendMultipartMethod = smsManagerClass.getMethod("sendMultipartTextMessage",
                            new Class[] {
                                    String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class
                            });
                }
                catch (Throwable t)
                {
                    Logger.logThrowable(t, false);
                }
            }
        }

        return getDefaultMethod != null && divideMessageMethod != null && sendMultipartMethod != null;
    }

    /**
     * Returns a default SmsManager object.
     * 
     * @return SmsManager implementation
     */
    public static Object getSmsManager()
    {
        Object smsManager = null;

        isAvailable();

        if (getDefaultMethod != null)
        {
            try
            {
                smsManager = getDefaultMethod.invoke(null, new Object[] {});
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return smsManager;
    }

    /**
     * Divides a message into several pieces for transmission.
     * 
     * @param smsManager A valid SmsManager object
     * @param text The text to send
     * 
     * @return If it succeeds, a list of messages representing parts of the original message
     */
    public static ArrayList<String> divideMessage(Object smsManager, String text)
    {
        ArrayList<String> messages = null;

        isAvailable();

        if (divideMessageMethod != null)
        {
            try
            {
                messages = (ArrayList<String>)divideMessageMethod.invoke(smsManager, new Object[] {text});
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return messages;
    }
    
    /**
     * Sends a multi-part text based SMS.
     * 
     * @param smsManager A valid SmsManager object
     * @param destinationAddress The destination phone number
     * @param scAddress The service center to send the text to, null for default.
     * @param parts The list of pieces to send
     * @param sentIntents Intents to be launched when the various messages are sent
     * @param deliveryIntents Intents to be launched when the various messages are delivered
     *
     * @return <code>true</code> if the message was handed to the SmsManager; <code>false</code> if not
     */
    public static boolean sendMultipartText(Object smsManager, String destinationAddress, String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents)
    {
        boolean sent = false;

        isAvailable();

        if (sendMultipartMethod != null)
        {
            try
            {
                sendMultipartMethod.invoke(smsManager, new Object[] { destinationAddress, scAddress, parts, sentIntents, deliveryIntents });
                sent = true;
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return sent;
    }

    /**
     * Flag for denoting one-time initialization has occurred or not
     */
    private static boolean smsSenderInitialized = false;

    /**
     * The SmsManager class
     */
    private static Class<?> smsManagerClass = null;

    /**
     * Pointer to SmsManager.getDefault method
     */
    private static Method getDefaultMethod = null;

    /**
     * Pointer to SmsManager.divideMessage method
     */
    private static Method divideMessageMethod = null;

    /**
     * Pointer to SmsManager.sendMultipartTextMessage method
     */
    private static Method sendMultipartMethod = null;
}

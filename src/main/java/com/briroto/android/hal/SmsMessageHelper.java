package com.briroto.android.hal;

import com.briroto.android.net.Logger;

import java.lang.reflect.Method;

/**
 * Help class to wrap access to the SmsMessage class, which is looked up at runtime.
 */
public class SmsMessageHelper
{
    /**
     * Ensures that we have all of the SmsMessage information we need to execute
     * our SMS scanning tasks.
     */
    public static void ensureLoaded()
    {
        if (!smsMessageInitialized)
        {
            smsMessageInitialized = true;

            // Attempt to find the SmsMessage class, falling back to the gsm class
            try
            {
                smsMessageClass = Class.forName("android.telephony.SmsMessage");
            }
            catch (Throwable t)
            {
            }

            if (smsMessageClass == null)
            {
                try
                {
                    smsMessageClass = Class.forName("android.telephony.gsm.SmsMessage");
                }
                catch (Throwable t)
                {
                    Logger.logThrowable(t, false);
                }
            }

            if (smsMessageClass != null)
            {
                Logger.log(1, "Using " + smsMessageClass + " to read SMS");
                try
                {
                    createFromPduMethod = smsMessageClass.getMethod("createFromPdu",
                            new Class[] { byte[].class });

                    getTimestampMethod = smsMessageClass.getMethod("getTimestampMillis",
                            new Class[] {});

                    getMessageBodyMethod = smsMessageClass.getMethod("getDisplayMessageBody",
                            new Class[] {});


                    getOriginatingAddressMethod = smsMessageClass.getMethod(
                            "getDisplayOriginatingAddress", new Class[] {});
                }
                catch (Throwable t)
                {
                    Logger.logThrowable(t, false);
                }
            }
        }
    }

    /**
     * Creates a SmsMessage object from the given PDU stream
     *
     * @param pdu Byte array representing the message's PDU data
     *
     * @return An SmsMessage object corresponding to the system API of the current device
     */
    public static Object createFromPdu(byte[] pdu)
    {
        ensureLoaded();

        Object message = null;

        if (createFromPduMethod != null)
        {
            try
            {
                message = createFromPduMethod.invoke(null, new Object[] { pdu });
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return message;
    }

    /**
     * Fetches the message's timestamp
     *
     * @param message An SmsMessage object
     *
     * @return The timestamp of the message, 0 if none available.
     */
    public static long getTimestamp(Object message)
    {
        ensureLoaded();

        long result = 0;

        if (getTimestampMethod != null)
        {
            try
            {
                result = (Long)getTimestampMethod.invoke(message, new Object[] { });
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return result;
    }

    /**
     * Fetches the message's body
     *
     * @param message An SmsMessage object
     *
     * @return The body of the message, null if none available.
     */
    public static String getMessageBody(Object message)
    {
        ensureLoaded();

        String result = null;

        if (getMessageBodyMethod != null)
        {
            try
            {
                result = (String)getMessageBodyMethod.invoke(message, new Object[] { });
            }
            catch (Throwable t)
            {
               Logger.logThrowable(t, false);
            }
        }

        return result;
    }

    /**
     * Fetches the message's originating address.
     *
     * @param message An SmsMessage object
     *
     * @return The message's originating address, null if none available.
     */
    public static String getOriginatingAddress(Object message)
    {
        ensureLoaded();

        String result = null;

        if (getOriginatingAddressMethod != null)
        {
            try
            {
                 result = (String)getOriginatingAddressMethod.invoke(message, new Object[] { });
            }
            catch (Throwable t)
            {
                Logger.logThrowable(t, false);
            }
        }

        return result;
    }

    /**
     * The initialization state
     */
    private static boolean smsMessageInitialized = false;

    /**
     * The SmsMessage class used to read incoming SMS messages
     */
    private static Class<?> smsMessageClass = null;

    /**
     * Pointer to SmsMessage.getTimestampMillis method
     */
    private static Method getTimestampMethod = null;

    /**
     * Pointer to SmsMessage.createFromPdu method
     */
    private static Method createFromPduMethod = null;

    /**
     * Pointer to SmsMessage.getDisplayMessageBody method
     */
    private static Method getMessageBodyMethod = null;

    /**
     * Pointer to SmsMessage.getDisplayOriginatingAddress method
     */
    private static Method getOriginatingAddressMethod = null;
}

package com.briroto.android.controls;

import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Calls getActionMasked through reflection when present, otherwise falls back to getAction.
 */
public class MotionEventCompat
{
    private static boolean initialized = false;
    private static Method getActionMaskedMethod;


    private static void lookupGetActionMasked()
    {
        // The lookup runs only once; a missing method is remembered as null. The flag is not
        // synchronized.
        if (!initialized)
        {
            initialized = true;
            getActionMaskedMethod = null;

            try
            {
                getActionMaskedMethod = MotionEvent.class.getMethod("getActionMasked");
            }
            catch (Throwable e)
            {
                // If we get here, we're running on a lower API, and can't use the newer methods
            }
        }
    }


    public static int getActionMasked(MotionEvent event)
    {
        lookupGetActionMasked();

        if (getActionMaskedMethod != null)
        {
            try
            {
                return (Integer)getActionMaskedMethod.invoke(event);
            }
            catch (Throwable e)
            {
                // If we get here, we're running on a lower API, and can't use the newer methods
            }
        }

        // Raw action still holds pointer index bits for multi-touch events, so it can differ from
        // the masked value.
        return event.getAction();
    }
}

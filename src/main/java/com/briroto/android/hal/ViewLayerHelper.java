package com.briroto.android.hal;

import android.graphics.Paint;
import android.view.View;

import com.briroto.android.net.Logger;

import java.lang.reflect.Method;

/**
 * Calls View.setLayerType through reflection where it is available.
 */
public class ViewLayerHelper
{
    private static void ensureLoaded()
    {
        if (!initialized)
        {
            initialized = true;
    
            try
            {
                setLayerTypeMethod = View.class.getMethod("setLayerType", new Class[] { int.class, Paint.class });
            }
            catch (Throwable t)
            {
            }
        }
    }
    
    /**
     * Sets the layer type for this view.
     * 
     * @param view The view to update
     * @param layerType The layer type to use
     * @param paint The paint to use for the layer, may be null
     */
    public static void setLayerType(View view, int layerType, Paint paint)
    {
        if (view != null)
        {
            ensureLoaded();
            if (setLayerTypeMethod != null)
            {
                try
                {
                    setLayerTypeMethod.invoke(view, new Object[] { Integer.valueOf(layerType), paint });
                }
                catch (Throwable t)
                {
                    Logger.logThrowable(t, false);
                }
            }
        }
    }
    
    /**
     * Flag for indicating initialization status
     */
    private static boolean initialized = false;

    /**
     * Cached View.setLayerType method
     */
    private static Method setLayerTypeMethod = null;
}

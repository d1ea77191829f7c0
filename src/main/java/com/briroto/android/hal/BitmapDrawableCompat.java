/*
 * Builds a BitmapDrawable with the (Resources, Bitmap) constructor when the runtime has it. The
 * constructor is found by scanning the public constructors once, and the match is cached. If there
 * is no match, or creating through it fails, createBitmapDrawable falls back to the
 * single-argument Bitmap constructor, which takes no Resources.
 */
package com.briroto.android.hal;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.net.Logger;

import java.lang.reflect.Constructor;

public class BitmapDrawableCompat
{
    public static void initConstructor()
    {
        if (!BitmapDrawableCompat.initialized)
        {
            BitmapDrawableCompat.initialized = true;

            try
            {
                // Looks for the exact parameter order Resources then Bitmap; the first match wins
                // and ends the loop.
                for (Constructor<?> currConstructor : BitmapDrawable.class.getConstructors())
                {
                    Class<?>[] paramTypes = currConstructor.getParameterTypes();
                    if (paramTypes != null && 2 == paramTypes.length)
                    {
                        if (Resources.class.equals(paramTypes[0]) && Bitmap.class.equals(paramTypes[1]))
                        {
                            BitmapDrawableCompat.bitmapDrawableConstructor = currConstructor;
                            break;
                        }
                    }
                }
            }
            catch (Throwable ignore) {}
        }
    }

    public static BitmapDrawable createBitmapDrawable(Resources resources, Bitmap bitmap)
    {
        BitmapDrawableCompat.initConstructor();
        if (BitmapDrawableCompat.bitmapDrawableConstructor != null)
        {
            try
            {
                return (BitmapDrawable)BitmapDrawableCompat.bitmapDrawableConstructor.newInstance(resources, bitmap);
            }
            catch (Throwable ex)
            {
                Logger.logThrowable(ex, false);
            }
        }

        // Reached when the constructor is missing or newInstance threw; resources is not used on
        // this path.
        return new BitmapDrawable(bitmap);
    }

    private static boolean initialized = false;

    // Cached references for APIs
    private static Constructor<?> bitmapDrawableConstructor = null;
}

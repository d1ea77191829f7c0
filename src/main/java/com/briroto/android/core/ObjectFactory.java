/*
 * Static entry points that build SDK objects without callers naming implementations: drawables
 * come from PlatformFactory, value holders are JsonValue instances, share options and places come
 * from BrirotoFactory, and fixes are LocationRecord instances. Each method only forwards its
 * arguments, so the behaviour lives in those classes.
 */
package com.briroto.android.core;

import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.hal.PlatformFactory;
import com.briroto.android.net.BrirotoFactory;
import com.briroto.android.net.JsonValue;
import com.briroto.android.net.LocationRecord;

/**
 * <code>ObjectFactory</code> is a factory class used to generate SDK internal objects.
 */
public abstract class ObjectFactory
{
    /**
     * Wraps a bitmap drawable.
     *
     * @param bitmapDrawable  the bitmap to wrap
     * @return  the platform drawable
     */
    public static GDrawable createDrawable(BitmapDrawable bitmapDrawable)
    {
        // Drawable work is handed to PlatformFactory; the other overload builds the drawable from
        // a name and an image id instead of an existing bitmap.
        return PlatformFactory.createDrawable(bitmapDrawable);
    }

    /**
     * @param name  the drawable name
     * @param imageId  the image id
     * @return  the platform drawable
     */
    public static GDrawable createDrawable(String name, int imageId)
    {
        return PlatformFactory.createDrawable(name, imageId);
    }

    /**
     * map to JsonValue
     *
     * @param obj
     * @return
     */
    public static ValueMap newIntValue(int obj)
    {
        // Each new...Value method relies on overload resolution: the parameter's static type picks
        // which JsonValue constructor runs, so newIntValue(2) and newLongValue(2) reach different
        // constructors.
        return new JsonValue(obj);
    }

    /**
     * map to JsonValue
     *
     * @param obj
     * @return
     */
    public static ValueMap newDoubleValue(double obj)
    {
        return new JsonValue(obj);

    }

    /**
     * map to JsonValue
     *
     * @param obj
     * @return
     */
    public static ValueMap newLongValue(long obj)
    {
        return new JsonValue(obj);
    }

    /**
     * map to JsonValue
     *
     * @param obj
     * @return
     */
    public static ValueMap newBooleanValue(boolean obj)
    {
        return new JsonValue(obj);
    }

    /**
     * map to JsonValue
     *
     * @param obj
     * @return
     */
    public static ValueMap newStringValue(String obj)
    {
        return new JsonValue(obj);
    }

    /**
     * map to JsonValue
     *
     * @return
     */
    public static ValueMap newEmptyValue()
    {
        return new JsonValue();

    }

    /**
     * Creates an object implementing the <code>ShareOptions</code> interface.
     *
     * @return  a <code>ShareOptions</code> interface
     */
    public static ShareOptions newTimeSpec(int timeType, int duration, int interval,
            double priority, int mode)
    {
        // The ShareOptions comes from BrirotoFactory.createEvent; priority goes in as a double
        // while ShareOptions.getPriority returns an int, so any conversion happens in the created
        // object.
        return BrirotoFactory.createEvent(timeType, duration, interval, priority, mode);
    }

    /**
     * Creates an object representing a location.
     *
     * @return a <code>LocationFix</code> object
     */
    public static LocationFix newLocationFix(long time, double latitude, double longitude, float accuracy, float bearing, float speed, float altitude, float altitudeError)
    {
        // Arguments reach LocationRecord in the same order; swapping latitude and longitude still
        // compiles because both are double, and the same holds for the float parameters.
        return new LocationRecord(time, latitude, longitude, accuracy, bearing, speed, altitude, altitudeError);
    }

    /**
     * maps to BrirotoFactory.createPoint
     *
     * @return  a <code>Place</code> object
     */
    public static Place newPlace(double latitude, double longitude, double tolerance, String name)
    {
        return BrirotoFactory.createPoint(latitude, longitude, tolerance, name);
    }

    /**
     * Returns the given string unchanged.
     *
     * @param name
     * @return
     */
    public static String identity(String name)
    {
        // Returns its argument as is, so null comes back as null.
        return name;
    }
}

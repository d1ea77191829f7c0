/*
 * Keeps a set of places as system proximity alerts and reports crossings to one PositionListener.
 * addPlace gives each place its own broadcast action, registers a RegionReceiver for it and asks
 * LocationManager for an alert that fires that action. The regions table maps each place to its
 * receiver, so removePlace can cancel the alert and unregister the receiver. RegionReceiver reads
 * the listener field directly when an alert fires.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

import com.briroto.android.core.GArray;
import com.briroto.android.core.LocationFix;
import com.briroto.android.core.Place;
import com.briroto.android.core.PlaceCollection;
import com.briroto.android.core.PositionListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

class ProximityManager implements PlaceCollection
{
    public ProximityManager(Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
        // Hashtable keys on Place equals and hashCode and rejects null keys.
        this.regions = new Hashtable<Place,RegionReceiver>();
    }

    @Override
    public void addListener(PositionListener positionListener)
    {
        // Only one listener is kept; a second call replaces the first.
        this.listener = positionListener;
    }

    @Override
    public void addPlace(Place place)
    {
        // A place that is already present is ignored, so adding it twice still creates only one
        // alert.
        if (!regions.containsKey(place))
        {
            // The action is unique per hashCode, so one request code of 0 still gives distinct
            // PendingIntents. For example, hashCode 12345 gives
            // com.briroto.android.hal.proximity.REGION_12345.
            String intentStr = ProximityManager.regionAction + "_" + place.hashCode();
            // setPackage limits delivery to this app. On Android 12 and later the intent is marked
            // mutable, so the system can add the proximity extras that RegionReceiver reads.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                                                                     new Intent(intentStr).setPackage(context.getPackageName()),
                                                                     Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            RegionReceiver receiver = new RegionReceiver(this, pendingIntent, place);
            // From Android 13, a receiver for a broadcast that is not from the system must say
            // whether it is exported; this one is not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                context.registerReceiver(receiver, new IntentFilter(intentStr), Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                context.registerReceiver(receiver, new IntentFilter(intentStr));
            }
            // An expiration of -1 means the alert never expires; it ends only through removePlace.
            locationManager.addProximityAlert(place.getLatitude(), place.getLongitude(), (float)place.getRadius(), -1, pendingIntent);
            regions.put(place, receiver);
        }
    }

    @Override
    public void addAllPlaces(GArray<Place> places)
    {
        Iterator<Place> iter = places.iterator();
        while (iter.hasNext())
        {
            addPlace(iter.next());
        }
    }

    @Override
    public void removePlace(Place place)
    {
        RegionReceiver receiver = regions.get(place);
        if(receiver != null)
        {
            locationManager.removeProximityAlert(receiver.getPendingIntent());
            // The receiver is unregistered after the alert is cancelled and is then dropped from
            // the table, so a later addPlace can register the place again.
            context.unregisterReceiver(receiver);
            regions.remove(place);
        }
    }

    @Override
    public void addFix(LocationFix locationFix)
    {
        // Not used within this implementation.
    }

    /**
     * Removes every registered region and returns the places that were registered.
     */
    @Override
    public GArray<Place> getPlaces()
    {
        VectorArray<Place> returnedArray = new VectorArray<Place>(regions.size());
        Enumeration<Place> iter = regions.keys();
        while (iter.hasMoreElements())
        {
            returnedArray.addElement(iter.nextElement());
        }
        // Keys are copied first and removed afterwards, so the table is not changed while its
        // enumeration is in use.
        Iterator<Place> iiter = returnedArray.iterator();
        while (iiter.hasNext())
        {
            removePlace(iiter.next());
        }
        return returnedArray;
    }

    // Internal data.
    private Hashtable<Place,RegionReceiver> regions;
    private LocationManager locationManager;
    private Context context;
    PositionListener listener;

    // Static data
    private static final String regionAction = "com.briroto.android.hal.proximity.REGION";
}

/*
 * Lists place search results with their distance and bearing from the session's current location,
 * refreshing those figures on location events while the dialog is started. Results and listener
 * come from the constructor. onViewCreated wraps each result in a SearchResultItem behind a
 * DestinationAdapter, and onStart and onStop add and remove the session listener. On close, the
 * listener hears onDismissed unless mSelectionMade is set.
 */
package com.briroto.android.kit.send;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.R;
import com.briroto.android.api.SessionSettings;
import com.briroto.android.core.GArray;
import com.briroto.android.core.LocationFix;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.avatar.ListenerEventNames;
import com.briroto.android.net.LocationRecord;
import com.briroto.android.net.Logger;
import com.briroto.android.net.PlaceDetails;

import java.util.ArrayList;

// Dialog class to display results of a search
public class SearchResultsDialog extends DialogBase implements EventListener
{
    /**
     * Passing false makes DialogBase place the content in its frame layout instead of its scroll
     * layout. Results may be null, which gives an empty list.
     */
    public SearchResultsDialog(GArray<PlaceDetails> results, SearchResultsListener listener)
    {
        // let base finish
        super(false);

        // save results
        mResults = results;

        // save listener
        mListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // inflate layout
        inflateLayout(R.layout.briroto_dialog_search_results);

        // set title
        setDialogTitle(R.string.briroto_dialog_search_results_title);

        // create a list item for each target
        int count_items = (null == mResults) ? 0 : mResults.length();
        // Sized to the result count, or 0 when results are null. Distances are computed before the
        // adapter is attached, so the first draw already has them.
        mItems = new ArrayList<SearchResultItem>(count_items);
        for( PlaceDetails item : PhoneUtil.iterate(mResults) )
        {
            mItems.add(new SearchResultItem(item));
        }
        updateDistances();

        // attach adapter
        ListView list = (ListView)findContentView(R.id.briroto_list);
        list.setAdapter(new DestinationAdapter(this, list, mItems));
    }

    @Override
    public void onStart()
    {
        // let base finish
        super.onStart();

        // start listening
        getG().getSession().addListener(this);
    }

    @Override
    public void onStop()
    {
        // let base finish
        super.onStop();

        // stop listening
        getG().getSession().removeListener(this);
    }

    /**
     * Without a session fix, every item keeps its NaN distance and bearing. Items with invalid
     * coordinates are skipped and keep their previous values.
     */
    private void updateDistances()
    {
        // find location
        LocationFix fix = null;
        SessionSettings settings = getG().getSession().getSessionSettings();
        if( null != settings )
        {
            fix = settings.getLocation();
        }
        if( null != fix && fix.hasLocation() )
        {
            // for all items
            for( SearchResultItem sri : PhoneUtil.toIterable(mItems) )
            {
                // validate destination
                double to_lat = sri.item.getLatitude();
                double to_lng = sri.item.getLongitude();
                if( LocationRecord.isValidLatLng(to_lat, to_lng) )
                {
                    // calculate and save distance and bearing
                    float[] results = new float[2];
                    // distanceBetween fills results[0] with metres and results[1] with the initial
                    // bearing in degrees from the fix to the place.
                    Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), to_lat, to_lng, results);
                    sri.distance = results[0];
                    sri.bearing = results[1];
                }
            }
        }
    }

    /**
     * Only an events value of exactly 1 with bit 0x400 of flags clear recomputes distances and
     * tells the adapter to redraw. For example, flags 0x401 is ignored.
     */
    @Override
    public void onEvent(BrirotoClient client, int events, int flags, Object data)
    {
        // debug
        Logger.log(1, "DialogSearchResults.eventsOccurred - " + ListenerEventNames.describeEvents(client, events, flags, data));

        // check for location changes
        if( 1 == events && (flags & 0x400) == 0 )
        {
            // update list
            updateDistances();
            ((DestinationAdapter)((ListView)findContentView(R.id.briroto_list)).getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * DialogBase.onDismiss calls this with false. mItems is cleared on every call, while the
     * listener and results are dropped only on deactivation, after onDismissed has had its chance
     * to run.
     */
    @Override
    protected void onActiveChanged(boolean active)
    {
        // let base finish
        super.onActiveChanged(active);

        // release references
        if( !active )
        {
            // tell listener nothing was selected
            if( !mSelectionMade )
            {
                if( null != mListener )
                {
                    mListener.onDismissed();
                }
            }
            mListener = null;
            mResults = null;
        }
        mItems = null;
    }

    private GArray<PlaceDetails> mResults;
    /**
     * Checked when the dialog closes; while it is false, closing reports onDismissed to the
     * listener.
     */
    boolean mSelectionMade;
    SearchResultsListener mListener;
    private ArrayList<SearchResultItem> mItems;
}

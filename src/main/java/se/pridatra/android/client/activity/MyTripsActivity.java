package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.model.RecordList;
import se.pridatra.model.TripReport;
import se.pridatra.util.Utils;

/**
 * The user's trip reports as the server keeps them, newest page first. Tapping a trip shows its
 * button; the button opens the trip for editing.
 */
public class MyTripsActivity extends BaseActivity {

    /** Ids of the trip rows; shared by all rows so that each gets its own. */
    static final AtomicLong itemIdCounter = new AtomicLong();

    private CompositeAdapter<RowItem> adapter;
    private MyTripsItem selected = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_my_trips);
        setTitle(R.string.MY_TRIPS);
        final ListView list = (ListView) findViewById(R.id.my_trips_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final MyTripsItem item = (MyTripsItem) adapter.getItem(position);
                if (selected != null) {
                    selected.setSelected(false);
                }
                selected = item == selected ? null : item;
                if (selected != null) {
                    selected.setSelected(true);
                }
                adapter.notifyDataSetChanged();
            }
        });
        loadTrips();
    }

    /** Asks the server for the trips; the answer comes as request 61. */
    private void loadTrips() {
        final ServerRequest request = ServerRequest.createTripReportsRequest(0, 15, this);
        runRequest(null, getString(R.string.PROGRESSPOPUP_GETTING_DATA), request);
    }

    @Override
    public void onResultReceived(ServerRequest request, int requestType, final Object data) {
        super.onResultReceived(request, requestType, data);
        if (requestType == 61) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTrips((RecordList) data);
                }
            });
        }
    }

    final void showTrips(RecordList trips) {
        adapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_three_row_with_button);
        selected = null;
        for (TripReport trip : trips.records) {
            adapter.addItem(new MyTripsItem(this, trip));
        }
        ((ListView) findViewById(R.id.my_trips_list)).setAdapter(adapter);
        final TextView empty = (TextView) findViewById(R.id.my_trips_empty);
        empty.setVisibility(trips.records.length == 0 ? View.VISIBLE : View.GONE);
    }

    /** A trip's row title: its type and when it started. */
    final String getTripTitle(TripReport trip) {
        final String[] types = getResources().getStringArray(R.array.mytrips_filter);
        final String type = trip.transport >= 0 && trip.transport < types.length ? types[trip.transport] : "";
        return type + " " + Utils.formatDate(trip.startTime, true);
    }

    /** Opens the trip for editing; its changes show when this screen comes back. */
    final void onTripButtonClick(MyTripsItem item) {
        final Intent intent = ResultReceiverIntents.createIntent(this, EditTripActivity.class);
        intent.putExtra("TripId", item.getTrip().routeType);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            loadTrips();
        }
    }
}

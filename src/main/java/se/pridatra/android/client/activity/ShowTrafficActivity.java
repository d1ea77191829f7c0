/*
 * Lists the traffic disruptions still ahead on the active route and can switch to a map of them.
 * onCreate finishes at once if there is no route. Otherwise it builds a delay header and a list
 * whose footer shows the minutes since the guidance was loaded, then populateList fills the
 * adapter synchronously. onClickMap and onClickList flip a ViewSwitcher and create the
 * MapViewController lazily. The map state is kept across configuration changes by
 * onRetainCustomNonConfigurationInstance and reapplied in onResume.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collections;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.MapViewController;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.widget.BottomBar;
import se.pridatra.android.client.widget.TrafficFlowItem;
import se.pridatra.gps.Core;
import se.pridatra.gps.Navigation;
import se.pridatra.core.model.MapState;
import se.pridatra.route.guide.Route;
import se.pridatra.tiles.RoadSegment;
import se.pridatra.tiles.TileData;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.util.Utils;

public class ShowTrafficActivity extends BaseActivity {

    /**
     * Holds the sorted items built by populateList; the list view reads from it.
     */
    private CompositeAdapter<TrafficFlowItem> trafficAdapter;

    /**
     * Tracks which child of the ViewSwitcher is visible; onPause and onResume only touch the map
     * when it is true.
     */
    private boolean showingMap = false;
    private MapViewController mapController;

    private ProgressDialog progressDialog;
    private ViewSwitcher viewSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ensureStarted())
            return;

        Navigation nav = Core.getInstance().navigator;
        if (nav == null || nav.getRoute() == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_show_traffic);
        setTitle(R.string.TRAFFIC_TRAFFIC_INFO);

        // Integer division by 60 truncates. For example, 3900 gives 65, which takes the formatted
        // message 854 branch, while 3599 gives 59 and uses the fixed string 856.
        int delayMinutes = nav.getDelay() / 60;
        String delayMesage;
        if (delayMinutes < 60) {
            delayMesage = Utils.getString(856);
        } else {
            delayMesage = Utils.formatMessage(854, Utils.formatElapsed(delayMinutes));
        }
        TextView header = (TextView) findViewById(R.id.header);
        header.setText(delayMesage);
        // Hide separators.
        findViewById(R.id.text1).setVisibility(View.GONE);
        findViewById(R.id.lower_drop_shadow).setVisibility(View.VISIBLE);

        viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher1);
        trafficAdapter = new CompositeAdapter<TrafficFlowItem>(this, R.layout.composite_list_item_traffic_disruption);
        ListView listView = (ListView) View.inflate(this, R.layout.composite_traffic_disruptions_list, null);

        TextView footerText = (TextView) View.inflate(this, R.layout.shop_product_footer_text, null);
        int diff = 0;
        try {
            // Converts milliseconds to whole minutes; for example, 150000 ms becomes 150 s and
            // then 2. If guidance lookup throws, the footer shows 0.
            diff = (int) ((System.currentTimeMillis() - nav.getRoute().getGuidance().getLoadedAt()) / 1000 / 60);
        } catch (Exception e) {
            Log.w("ShowTrafficActivity", "Failed to get last updated time", e);
        }
        footerText.setText(Utils.formatMessage(873, Integer.toString(diff)));
        footerText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        footerText.setPadding(10, 10, 10, 10);

        // add space first
        TextView emptyText = new TextView(getApplicationContext());
        // A zero-line footer is added first as spacing and is selectable; the text footer after it
        // is not selectable.
        emptyText.setLines(0);
        listView.addFooterView(emptyText, null, true);
        listView.addFooterView(footerText, null, false);
        listView.setAdapter(trafficAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = ResultReceiverIntents.createIntent(ShowTrafficActivity.this, TrafficDetailsActivity.class);
                TrafficFlowItem selectedMessage = (TrafficFlowItem)parent.getItemAtPosition(position);
                // The segment's messageId is sent as "Id", and kind 9 segments also pass it as
                // "delayIndex". The request code is 0.
                intent.putExtra("Id", selectedMessage.getSegment().messageId);
                intent.putExtra("fromRoute", true);
                if (selectedMessage.getSegment().kind == 9) {
                    intent.putExtra("delayIndex", selectedMessage.getSegment().messageId);
                }
                startActivityForResult(intent, 0);
            }
        });
        ViewGroup box = (ViewGroup) findViewById(R.id.more_content);
        box.addView(listView);

        // The cancel listener does nothing; populateList dismisses the dialog before onCreate
        // returns.
        progressDialog = showProgressDialog(this, null, getString(R.string.GENERAL_LOADING), false, true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        String title;
        TileData data = null;
        RoadSegment[] derived = null;
        // With no guidance, both data and derived stay null, and populateList shows the empty
        // message.
        if (Core.getInstance().navigator.getRoute() != null) {
            data = Core.getInstance().navigator.getRoute().getGuidance();
        }
        if (data != null) {
            derived = data.shapes;
        }
        title = populateList(data, derived);
        // The default title is replaced only when populateList found at least one disruption.
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected void onPause() {
        // Clears the map overlay only while the map is showing.
        if (showingMap) {
            mapController.clearOverlay();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the map is visible, following is stopped and any map state retained from before a
        // configuration change is reapplied.
        if (!finishing && ensureStarted() && showingMap) {
            mapController.stopFollowing();
            MapState mapState = (MapState) getLastCustomNonConfigurationInstance();
            if (mapState != null) {
                mapController.getMap().restoreState(mapState);
                mapController.getMap().updateViewPosition();
            }
        }
    }

    private String populateList(TileData data, RoadSegment[] derived) {

        // For now, everything is TrafficFlowItem
        ArrayList<TrafficFlowItem> items = new ArrayList<TrafficFlowItem>();

        int delayCount = 0;
        Navigation nav = Core.getInstance().navigator;
        Route route = nav.getRoute();
        // Only items ending beyond the current distance along the route are listed. With a
        // threshold of 1200, a message with endPos 1500 is included and one with endPos 900 is
        // skipped.
        float threshold = nav.getDistanceFromCurrent();

        if (data != null) {
            for (int i = 0; i < data.entryCount(); i++) {
                TrafficMessage message = data.getEntry(i);
                if (message.endPos > threshold) {
                    delayCount++;
                    items.add(new TrafficFlowItem(message));
                }
            }
        }
        if (derived != null) {
            for (RoadSegment segment : derived) {
                // Derived segments need priority above 1, and the route point at their endIndex
                // must lie past the threshold; each one is converted into a TrafficMessage so both
                // sources share one item type.
                if (segment.priority > 1 && route.points[segment.endIndex].distance > threshold) {
                    delayCount++;
                    TrafficMessage trafficMessage = segment.buildMessage(route, true);
                    items.add(new TrafficFlowItem(trafficMessage));
                }
            }
        }
        // With nothing ahead, an empty-state text is added, the bottom bar is hidden and the
        // adapter stays empty.
        if (delayCount == 0) {
            LinearLayout layout = (LinearLayout)findViewById(R.id.show_traffic_layout);
            TextView emptyText = (TextView)getLayoutInflater().inflate(R.layout.composite_list_empty_text, layout, false);
            emptyText.setText(R.string.TRAFFIC_THERE_ARE_NO_TRAFFIC_MESSAGES_ALONG_THE_ROUTE);
            layout.addView(emptyText);
            ((BottomBar) findViewById(R.id.bottom_bar)).setVisibility(View.GONE);
        } else {
            // The order comes from TrafficFlowItem's natural ordering.
            Collections.sort(items);
            trafficAdapter.addAllItems(items);
        }

        trafficAdapter.notifyDataSetChanged();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Returns null when empty so onCreate keeps the default title; otherwise the title is
        // formatted with the count.
        if (delayCount == 0)
            return null;

        return Utils.formatMessage(841, Integer.toString(delayCount));
    }

    public void onClickList(View v) {
        // Going back to the list clears the map overlay and shows the bottom bar shadow again.
        if (showingMap) {
            viewSwitcher.showPrevious();
            if (mapController != null) {
                mapController.clearOverlay();
            }
            findViewById(R.id.bottombarshadow).setVisibility(View.VISIBLE);
            showingMap = false;
        }
    }

    public void onClickMap(View v) {
        if (!showingMap) {
            if (mapController == null) {
                // Created on the first switch to the map and reused after that;
                // onRetainCustomNonConfigurationInstance returns null until it exists.
                mapController = MapViewController.create(ShowTrafficActivity.this, viewSwitcher, false);
            }
            // Centres the map on the route's guidance each time the map is shown.
            mapController.showPoint(Core.getInstance().navigator.getRoute().getGuidance());

            viewSwitcher.showNext();
            findViewById(R.id.bottombarshadow).setVisibility(View.GONE);
            showingMap = true;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (mapController == null) {
            return null;
        }
        // The saved map state is what onResume reads back through
        // getLastCustomNonConfigurationInstance.
        return mapController.getMap().saveState();
    }
}

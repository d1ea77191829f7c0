package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.gps.Navigation;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Place;
import se.pridatra.route.guide.Route;

/**
 * The travel plan: the stops of the route being followed, in order, each with its arrival or
 * departure time once known, else the distance to it. A stop not yet reached can be removed,
 * and the route is then calculated again; the "Reroute" extra asks for that at once, after a
 * stop was added. With the "BottomBar" extra the bottom bar leads back to the map.
 */
public class TravelPlanActivity extends BaseActivity {

    /** Follows the route whose stops this screen shows. */
    final Navigation planner = Core.getInstance().navigator;

    private CompositeAdapter<RowItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_travel_plan);
        setTitle(R.string.BUTTON_ITINERARY);
        if (getIntent().getBooleanExtra("BottomBar", false)) {
            final View bottomBar = findViewById(R.id.bottom_bar);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.findViewById(R.id.radio1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (getIntent().getBooleanExtra("Reroute", false) && savedInstanceState == null) {
            reroute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finishing || !ensureStarted()) {
            return;
        }
        showStops();
    }

    @Override
    public void refreshView() {
        showStops();
    }

    final void showStops() {
        adapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_three_row_with_button);
        final Route plan = planner.getRoute();
        if (plan != null) {
            if (plan.title != null) {
                adapter.addItem(new TravelTitleItem(this, plan.title));
            }
            final Vector stops = plan.getSegments();
            for (int i = 0; i < stops.size(); i++) {
                adapter.addItem(new TravelStopItem(this, (Place) stops.elementAt(i), i + 1, i >= plan.getOffset()));
            }
        }
        ((ListView) findViewById(R.id.travel_plan_list)).setAdapter(adapter);
        ((TextView) findViewById(R.id.travel_plan_empty)).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** The stop's flag: numbered for a stop on the way, the destination flag for the last. */
    final Bitmap getStopIcon(TravelStopItem item) {
        final Route plan = planner.getRoute();
        final boolean last = plan == null || item.getIndex() == plan.getSegments().size();
        return ClientUtils.getViaFlagIcon(!last, false, item.getIndex()).getBitmap();
    }

    /** Asks whether to remove the stop; a removal calculates the route again. */
    final void onStopButtonClick(final Place stop) {
        showChoiceDialog(null, stop.getName(), R.string.BUTTON_CANCEL, null, R.string.BUTTON_DELETE,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Route plan = planner.getRoute();
                        if (plan != null && plan.getSegments().size() > 1) {
                            plan.getSegments().removeElement(stop);
                            reroute();
                        }
                        showStops();
                    }
                }).show();
    }

    /** Calculates the route through the plan's remaining stops. */
    final void reroute() {
        final Route plan = planner.getRoute();
        if (plan == null) {
            return;
        }
        final UserSettings settings = UserSettings.getInstance();
        final ServerRequest request = planner.createRouteRequest(null, plan.getRemainingSegments(), settings.volume,
                false, plan, settings.isVoiceEnabled() && settings.volume != 7, false, false, 0, false);
        GuidanceDelegate.getInstance().showDetourProgress(this, request);
    }
}

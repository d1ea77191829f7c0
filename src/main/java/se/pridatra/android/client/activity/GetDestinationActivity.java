package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewBase;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Destinations;
import se.pridatra.model.Place;

/**
 * Picks a trip's start or end: the current position (for a start), a recent place, a favourite,
 * or a place found through the find screens. The choice goes to the screen that asked (a Place,
 * or a ViewBase for the current position). In home mode the pick is the user's home.
 */
public class GetDestinationActivity extends BaseActivity {

    private static final long ROW_CURRENT_POSITION = 1;
    private static final long ROW_FIND = 2;

    private CompositeAdapter<RowItem> adapter;

    public static void putIsToDestination(Intent intent, boolean toDestination) {
        intent.putExtra("isToDestination", toDestination);
    }

    /** Asks for the home place; its result goes to the screen that opened this one. */
    public static void putHomeMode(Intent intent) {
        intent.putExtra("homeMode", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_get_destination);
        final boolean homeMode = getIntent().getBooleanExtra("homeMode", false);
        final boolean toDestination = homeMode || getIntent().getBooleanExtra("isToDestination", false);
        setTitle(toDestination ? R.string.BUTTON_TO : R.string.BUTTON_FROM);

        adapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_two_row_no_icon);
        if (!toDestination) {
            adapter.addItem(new TitledItem(this, getString(R.string.GENERAL_MY_CURRENT_LOCATION), ROW_CURRENT_POSITION));
        }
        adapter.addItem(new TitledItem(this, getString(R.string.BUTTON_FIND_PLACES), ROW_FIND));
        for (int i = 0; i < UserSettings.getInstance().recentRoutes.size(); i++) {
            adapter.addItem(new PlaceRow((Place) UserSettings.getInstance().recentRoutes.elementAt(i)));
        }
        final Destinations favourites = FavouritesManager.getStore();
        for (int i = 0; i < favourites.activeCount(); i++) {
            adapter.addItem(new PlaceRow(favourites.getActive(i)));
        }
        final ListView list = (ListView) findViewById(R.id.get_destination_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final RowItem item = adapter.getItem(position);
                if (item instanceof PlaceRow) {
                    pick(((PlaceRow) item).place);
                } else if (item.getId() == ROW_CURRENT_POSITION) {
                    pick(new ViewBase());
                } else {
                    // the find screens hand their place to this screen's receiver
                    final Intent find = ResultReceiverIntents.createIntent(GetDestinationActivity.this, FindActivity.class);
                    ResultReceiverIntents.addResultReceiver(find, new ResultReceiver(GetDestinationActivity.this, Place.class));
                    startActivityForResult(find, 0);
                }
            }
        });
    }

    @Override
    protected boolean onResultReceived(ResultReceiver client, int requestCode, int resultCode, Intent data) {
        final Object picked = ObjectStash.fetch(client.getExtras().getInt("picked", -1));
        if (picked instanceof Place) {
            pick(picked);
            return true;
        }
        return false;
    }

    /** Keeps the place a find screen picked, for the instance method. */
    protected static boolean onResultReceived(ResultReceiver client, Object object) {
        if (object instanceof Place) {
            client.getExtras().putInt("picked", ObjectStash.store(object));
            return true;
        }
        return false;
    }

    final void pick(Object choice) {
        if (choice instanceof Place && getIntent().getBooleanExtra("homeMode", false)) {
            // the home is stored as a new place: a copy without the id of a stored one
            choice = new Place((Place) choice, ((Place) choice).category);
        }
        if (!sendResult(choice)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /** A recent place or a favourite. */
    private static final class PlaceRow extends RowItem {
        final Place place;

        PlaceRow(Place place) {
            this.place = place;
        }

        @Override
        public String getTitle() {
            return place.getName();
        }

        @Override
        public String getSubtitle() {
            return place.getDisplayText();
        }
    }
}

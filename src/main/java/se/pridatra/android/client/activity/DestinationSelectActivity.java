package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.model.Address;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.LocalSearch;
import se.pridatra.model.MenuPage;
import se.pridatra.model.Place;
import se.pridatra.model.PlaceList;
import se.pridatra.model.SearchQuery;

/**
 * Runs one search and lists the places it finds: an address, a person or company directory, a
 * crossing, a position, a category near a place, or a name typed in the search box. A picked
 * place goes to the screen that asked for one, else its information opens; the search's texts
 * join the recent searches.
 */
public class DestinationSelectActivity extends BaseActivity {

    private static final int ADDRESS = 1;
    private static final int DIRECTORY = 2;
    private static final int CROSSING = 3;
    private static final int POSITION = 4;
    private static final int LOCAL = 5;

    private CompositeAdapter<Place> adapter;
    private AddCacheContainer[] recent;

    public static void putAddressSearch(Intent intent, ResultReceiver receiver, Address address, boolean forceOneHit,
            AddCacheContainer[] recent) {
        putSearch(intent, receiver, ADDRESS, recent);
        intent.putExtra("address", ObjectStash.store(address));
        intent.putExtra("forceOneHit", forceOneHit);
    }

    public static void putDirectorySearch(Intent intent, ResultReceiver receiver, MenuPage page, AddCacheContainer[] recent,
            boolean unused) {
        putSearch(intent, receiver, DIRECTORY, recent);
        intent.putExtra("page", ObjectStash.store(page));
    }

    public static void putIntersectionSearch(Intent intent, String country, String city, String street1, String street2,
            AddCacheContainer[] recent) {
        putSearch(intent, null, CROSSING, recent);
        intent.putExtra("country", country);
        intent.putExtra("city", city);
        intent.putExtra("street1", street1);
        intent.putExtra("street2", street2);
    }

    public static void putPositionSearch(Intent intent, String latitude, String longitude, AddCacheContainer[] recent) {
        putSearch(intent, null, POSITION, recent);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
    }

    public static void putSearchExtras(Intent intent, LocalSearch search, SearchQuery query, String category,
            String title, AddCacheContainer[] recent) {
        putSearch(intent, null, LOCAL, recent);
        intent.putExtra("search", ObjectStash.store(search));
        intent.putExtra("query", ObjectStash.store(query));
        intent.putExtra("title", title != null ? title : category);
    }

    /** The receiver is added unless the intent already hands it on. */
    private static void putSearch(Intent intent, ResultReceiver receiver, int kind, AddCacheContainer[] recent) {
        intent.putExtra("searchKind", kind);
        intent.putExtra("recent", recent);
        if (receiver != null && !ResultReceiverIntents.hasResultReceiver(intent)) {
            ResultReceiverIntents.addResultReceiver(intent, receiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_destination_select);
        final Intent intent = getIntent();
        final String title = intent.getStringExtra("title");
        setTitle(title != null ? title : getString(R.string.PROGRESSPOPUP_SEARCHING));
        final Parcelable[] entries = intent.getParcelableArrayExtra("recent");
        if (entries != null) {
            recent = new AddCacheContainer[entries.length];
            System.arraycopy(entries, 0, recent, 0, entries.length);
        }
        adapter = new CompositeAdapter<Place>(this, R.layout.composite_list_item_two_row_no_icon);
        final ListView list = (ListView) findViewById(R.id.destination_select_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(adapter.getItem(position));
            }
        });
        startSearch(intent);
    }

    private void startSearch(Intent intent) {
        ServerRequest request = null;
        switch (intent.getIntExtra("searchKind", 0)) {
        case ADDRESS:
            request = ServerRequest.createAddressLookup((Address) ObjectStash.fetch(intent.getIntExtra("address", -1)),
                    Core.getInstance().events.getLastPosition(), intent.getBooleanExtra("forceOneHit", false), null, this);
            break;
        case DIRECTORY:
            request = ServerRequest.createPoiLookup((MenuPage) ObjectStash.fetch(intent.getIntExtra("page", -1)), 0, 0, this);
            break;
        case CROSSING:
            request = ServerRequest.createCrossingLookup(intent.getStringExtra("country"), intent.getStringExtra("city"),
                    intent.getStringExtra("street1"), intent.getStringExtra("street2"), this);
            break;
        case POSITION:
            request = ServerRequest.createCoordLookup(intent.getStringExtra("latitude"), intent.getStringExtra("longitude"), this);
            break;
        case LOCAL:
            final LocalSearch search = (LocalSearch) ObjectStash.fetch(intent.getIntExtra("search", -1));
            final SearchQuery query = (SearchQuery) ObjectStash.fetch(intent.getIntExtra("query", -1));
            if (search != null && query != null) {
                search.setListener(this);
                if (query.pattern != null) {
                    // A name typed in the search box, searched around the current position.
                    search.search(query.pattern, Core.getInstance().events.getLastPosition(), 0);
                } else {
                    search.searchAt(query, 0);
                }
            }
            break;
        default:
            break;
        }
        if (request != null) {
            runRequest(null, getString(R.string.PROGRESSPOPUP_SEARCHING), request);
        }
    }

    @Override
    public void onResultReceived(ServerRequest request, int requestType, Object data) {
        super.onResultReceived(request, requestType, data);
        PlaceList found = null;
        if (data instanceof Object[]) {
            found = (PlaceList) ((Object[]) data)[0];
        } else if (data instanceof PlaceList) {
            found = (PlaceList) data;
        } else if (data instanceof LocalSearch) {
            found = ((LocalSearch) data).getResult();
        } else if (data instanceof GeoPoint) {
            found = new PlaceList(4, 1);
            found.addPart(new Place((byte) 4, data.toString(), null, (GeoPoint) data));
        }
        final PlaceList places = found;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPlaces(places);
            }
        });
    }

    final void showPlaces(PlaceList places) {
        adapter.clearItems();
        adapter.addAllFromList(places);
        adapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.destination_select_empty)).setVisibility(
                adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    final void select(Place place) {
        if (recent != null) {
            for (AddCacheContainer entry : recent) {
                if (entry != null) {
                    entry.addToCache();
                }
            }
        }
        if (!sendResult(place)) {
            final Intent info = ResultReceiverIntents.createIntent(this, DestinationInfoActivity.class);
            DestinationInfoActivity.putDestinationExtra(info, place);
            startActivity(info);
        }
    }
}

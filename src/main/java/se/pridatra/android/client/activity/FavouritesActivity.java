package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.model.Destinations;
import se.pridatra.model.Place;
import se.pridatra.palette.api.AppServices;

/**
 * The user's favourites. The top level lists the folders (the places' area keys) and the places
 * without a folder; a folder lists its places. A tapped place goes to the screen that asked for
 * one, or else is shown on the map. A long tap switches editing, in which each row shows its
 * button: a place's removes it, a folder's opens it.
 */
public class FavouritesActivity extends BaseActivity {

    /** Rows show their buttons. */
    boolean editing = false;

    /** The open folder's key; null at the top level. */
    private String folder = null;

    private CompositeAdapter<RowItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_favourites);
        setTitle(R.string.BUTTON_FAVOURITES);
        if (savedInstanceState != null) {
            folder = savedInstanceState.getString("folder");
            editing = savedInstanceState.getBoolean("editing", false);
        }
        final ListView list = (ListView) findViewById(R.id.favourites_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final RowItem item = adapter.getItem(position);
                if (item instanceof FavouriteFolderListItem) {
                    openFolder((FavouriteFolderListItem) item);
                } else {
                    showFavourite(((FavouriteListItem) item).getFavourite());
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                editing = !editing;
                refresh();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finishing || !ensureStarted()) {
            return;
        }
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("folder", folder);
        outState.putBoolean("editing", editing);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if (folder != null) {
            folder = null;
            refresh();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void refreshView() {
        runOnUiThread(new Runnable() {
            public void run() {
                refresh();
            }
        });
    }

    /** Rebuilds the rows of the open folder, or of the top level. */
    final void refresh() {
        final Destinations store = FavouritesManager.getStore();
        adapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_three_row_with_button);
        final java.util.LinkedHashMap<String, FavouriteFolderListItem> folders = new java.util.LinkedHashMap<String, FavouriteFolderListItem>();
        final java.util.ArrayList<RowItem> places = new java.util.ArrayList<RowItem>();
        for (int i = 0; i < store.activeCount(); i++) {
            final Place place = store.getActive(i);
            if (folder == null && place.area != null) {
                final FavouriteFolderListItem existing = folders.get(place.area);
                if (existing == null) {
                    folders.put(place.area, new FavouriteFolderListItem(this, place.area));
                } else {
                    existing.count++;
                }
            } else if (folder == null || folder.equals(place.area)) {
                places.add(new FavouriteListItem(this, place));
            }
        }
        for (FavouriteFolderListItem item : folders.values()) {
            item.setSelected(editing);
            adapter.addItem(item);
        }
        for (RowItem item : places) {
            item.setSelected(editing);
            adapter.addItem(item);
        }
        setTitle(folder == null ? getString(R.string.BUTTON_FAVOURITES) : folderTitle());
        ((ListView) findViewById(R.id.favourites_list)).setAdapter(adapter);
        findViewById(R.id.favourites_empty).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private String folderTitle() {
        return new FavouriteFolderListItem(this, folder).getTitle();
    }

    final void openFolder(FavouriteFolderListItem item) {
        folder = item.type == 4 ? "@@received" : item.folderName;
        refresh();
    }

    final void removeFavourite(FavouriteListItem item) {
        try {
            FavouritesManager.getStore().removeActive(item.getFavourite());
        } catch (IOException e) {
            AppServices.logger.logError("Failed to remove favourite", e);
        }
        refresh();
    }

    private void showFavourite(Place place) {
        if (sendResult(place)) {
            return;
        }
        final Intent intent = new Intent(this, ShowMapActivity.class);
        intent.putExtra("Destination", ObjectStash.store(place));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}

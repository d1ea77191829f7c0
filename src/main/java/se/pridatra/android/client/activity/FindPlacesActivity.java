package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.model.PoiCategory;
import se.pridatra.model.Place;

/**
 * Finds places by category: near the destination passed with putExtras, along the route
 * ("alongRoute" extra), or near the current position. A category with subcategories offers them
 * first, with "all" on top.
 */
public class FindPlacesActivity extends LocalSearchBaseActivity {

    private CompositeAdapter<PoiCategory> adapter;

    /** The search is made near the place; null searches near the current position. */
    public static void putExtras(Intent intent, Place place) {
        putSearchDestination(intent, place);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_find_categories);
        setTitle(getSearchTitle());
        adapter = new CompositeAdapter<PoiCategory>(this, R.layout.composite_list_item_level_2_with_icon);
        final PoiCategory[] categories = PoiCategory.roots != null ? PoiCategory.roots : PoiCategory.items;
        if (categories != null) {
            adapter.addAllArray(categories);
        }
        final ListView list = (ListView) findViewById(R.id.find_categories_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCategorySelected(adapter.getItem(position));
            }
        });
        ((TextView) findViewById(R.id.find_categories_empty)).setVisibility(
                adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    final void onCategorySelected(PoiCategory category) {
        if (category.children == null || category.children.length == 0) {
            startLocalSearch(category);
            return;
        }
        final CompositeListAdapter choices = new CompositeListAdapter(this, category);
        new AlertDialog.Builder(this).setTitle(category.toString())
                .setAdapter(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLocalSearch((PoiCategory) choices.getItem(which));
                    }
                }).show();
    }
}

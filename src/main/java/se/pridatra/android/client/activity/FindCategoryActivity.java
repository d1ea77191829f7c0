/*
 * Reads a PoiCategory serialized in the intent under "category", uses it as the title and runs a
 * local search for it; putCategory writes that entry and sets a null search destination. The place
 * argument of putCategory is not read.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.palette.api.AppServices;
import se.pridatra.model.PoiCategory;
import se.pridatra.model.Place;

/**
 * Starts a local search for the category passed in the intent.
 */
public class FindCategoryActivity extends LocalSearchBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!ensureStarted()) {
            return;
        }

        setContentView(R.layout.activity_find_places);

        PoiCategory catalog = loadDestinationFromIntent();
        // When the category could not be read, the layout is shown without a title and no search
        // starts.
        if (catalog != null) {
            setTitle(catalog.toString());
            startLocalSearch(catalog);
        }
    }
    
    private PoiCategory loadDestinationFromIntent() {
        PoiCategory categories = null;
        try {
            // A read failure is swallowed and leaves the result null.
            categories = ResultReceiverIntents.getSerialized(getIntent(), "category", PoiCategory.class);
        } catch (IOException e) {
        }
        return categories;
    }
    
    public static void putCategory(Intent intent, PoiCategory category, Place place) {
        try {
            ResultReceiverIntents.putSerialized(intent, "category", category);
        } catch (IOException ex) {
            AppServices.logger.logError("Failed to put category in intent", ex);
        }
        // The destination is set to null for a category search.
        putSearchDestination(intent, null);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (finishing || ensureStarted()) {
            return;
        }
    }

}

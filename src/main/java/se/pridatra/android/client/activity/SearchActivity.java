package se.pridatra.android.client.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.model.LocalSearch;
import se.pridatra.model.SearchQuery;

/**
 * The search box's searchable screen. A text typed there (ACTION_SEARCH, also a suggestion row's)
 * is searched by name around the current position and its hits are listed as a category search
 * lists them; a suggestion row's ACTION_VIEW carries a favourite's id, whose place screen opens.
 */
public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        final Intent intent = getIntent();
        final Intent next;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            next = ResultReceiverIntents.createIntent(this, DestinationInfoActivity.class);
            DestinationInfoActivity.putDestinationExtra(next,
                    FavouritesManager.getStore().findById(Integer.parseInt(intent.getDataString())));
        } else {
            final String text = intent.getStringExtra(SearchManager.QUERY);
            final SearchQuery query = new SearchQuery();
            query.pattern = text;
            next = new Intent(this, DestinationSelectActivity.class);
            DestinationSelectActivity.putSearchExtras(next, new LocalSearch(null, text, false), query, text, null, null);
        }
        startActivity(next);
        finish();
    }
}

/*
 * Stores recent search queries under its own authority, using the platform's recent-suggestions
 * support.
 */
package se.pridatra.android.client.searchbar;

import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;

/**
 * Provides access to a database of recent queries.
 */
public class RecentQueryProvider extends SearchRecentSuggestionsProvider {
    public final static String authority = AppConstants.appPackage + ".searchbar.RecentQueryProvider";

    public static final Uri CONTENT_URI = Uri.parse("content://"+ authority +
    		                                        "/dictionary");

    public RecentQueryProvider() {
        super();
        // DATABASE_MODE_QUERIES records one line of query text per entry, with no second line.
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }
}

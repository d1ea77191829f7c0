/*
 * Serves search-bar suggestions for places. onCreate fills the "Destination" table of the search
 * cache with recent destinations and favourites, and insert adds or replaces rows there. query
 * does not read that table: it builds an in-memory cursor from destination history, favourites and
 * shared POI categories that contain the typed text. For three or more letters, query also starts
 * a SuggestionTask that later inserts server suggestions into the same cursor. buildRow produces
 * every row in one column layout, and the id and name lists it fills prevent duplicates across
 * these sources.
 */
package se.pridatra.android.client.searchbar;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.util.cpu.AdUnits;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.DestinationHistory;
import se.pridatra.model.Destinations;
import se.pridatra.model.PoiCategory;
import se.pridatra.model.Place;
import se.pridatra.model.RecentDestinations;
import se.pridatra.model.RecentEntry;
import se.pridatra.core.request.FavouritesManager;

public class PoiProvider extends ContentProvider {

    /**
     * The matcher entries and CONTENT_URI are built from this value at class load, so reassigning
     * it later does not change them.
     */
    public static String authority = AppConstants.appPackage + ".searchbar.PoiProvider";

    public static final Uri CONTENT_URI = Uri.parse("content://"+ authority);

    /**
     * The icons are chosen once, at class load, from AdUnits.inverted.
     */
    public static int historyIcon = AdUnits.inverted ? R.drawable.search_history_inverted_ic : R.drawable.search_history_ic;

    public static int searchIcon = AdUnits.inverted ? R.drawable.search_inverted_actionbar : R.drawable.search_actionbar;

    // UriMatcher stuff
    private static final int SEARCH_WORDS = 0;
    private static final int GET_WORD = 1;

    // Handle incoming queries
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;

    /**
     * Only getType consults this matcher; query and insert accept any URI.
     */
    private static final UriMatcher URI_MATCHER;

    // handle to a new DatabaseHelper
    private SearchCacheHelper dbHelper;

    // projection map used to select columns from the database
    private static Map<String, String> projectionMap;

    // thread used to retrieve typing ahead suggestions
    private Thread suggestionThread = null;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI(authority, "dictionary", SEARCH_WORDS);
        URI_MATCHER.addURI(authority, "dictionary/#", GET_WORD);

        URI_MATCHER.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        URI_MATCHER.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        URI_MATCHER.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        URI_MATCHER.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);

        projectionMap = new HashMap<String, String>();

        // Add column projections
        projectionMap = new HashMap<String, String>();
        projectionMap.put("category", "category");
        projectionMap.put("name", "name");
    }

    public PoiProvider() {
    }

    /**
     * Initializes the provider by putting a new SearchCacheHelper to the cache.
     */
    @Override
    public boolean onCreate() {
        // A null bucket 6 fails creation before dbHelper exists; insert then calls onCreate again
        // on its next use.
        Vector<RecentEntry> bucket = RecentDestinations.INSTANCE.getBucket(6);
        if (bucket == null) {
            return false;
        }

        Context context = getContext();
        dbHelper = new SearchCacheHelper(context);

        // Initialize pre-defined values with historyIcon as default icon
        ContentValues bucketValues = new ContentValues();
        ContentValues poiValues = new ContentValues();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        RecentEntry recentEntry = null;
        // Buckets 0 to 7 are read. String entries become search rows with the history icon, and
        // Place entries go through insertPoi with the map icon and the search action.
        for (int i = 0; i < 8; i++) {
	    	bucket = RecentDestinations.INSTANCE.getBucket(i);

	    	if (bucket == null) {	// skip empty container
	    		continue;
	    	}

	        Iterator<RecentEntry> it = bucket.iterator();
	        while (it.hasNext()) {
	        	recentEntry = it.next();
	        	if (recentEntry.getValue() instanceof String) {
	        		bucketValues.put(SearchManager.SUGGEST_COLUMN_ICON_1, historyIcon);
		        	bucketValues.put("name", (String) recentEntry.getValue());
					bucketValues.put("intentaction", Intent.ACTION_SEARCH);

	        		db.insert("Destination", "", bucketValues);

	        		// The same ContentValues is reused for every entry, so it is cleared to keep
	        		// one entry's columns out of the next.
	        		bucketValues.clear();
	        	} else if (recentEntry.getValue() instanceof Place) {
	        		insertPoi(db, (Place)recentEntry.getValue(), poiValues, R.drawable.details_map, false);
	        	}
	        }
	    }
        
        Destinations favourites;
        try {
        	int i;

        	// Active favourites open with the VIEW action and pending ones with the search action.
        	// Any exception here makes onCreate return false, though the history rows are already
        	// written.
        	favourites = FavouritesManager.getStore();

        	int activeCount = favourites.activeCount();
        	for (i = 0; i < activeCount; i++) {
        		insertPoi(db, favourites.getActive(i), poiValues, R.drawable.favourite_ic, true);
        	}

        	int pendingCount = favourites.pendingCount();
        	for (i = 0; i < pendingCount; i++) {
        		insertPoi(db, favourites.getPending(i), poiValues, R.drawable.favourite_ic, false);
        	}
        } catch (Exception e) {
        	Log.w("PoiProvider", "Failed to get favourites", e);
        	return false;
        }

        return true;
    }

	/**
	 * Writes one place as a Destination row and clears poiValues afterwards so callers can reuse
	 * it; a null place or map writes nothing.
	 */
	private static void insertPoi(SQLiteDatabase db, Place poi, ContentValues poiValues, int icon, boolean doAnimateOnClick) {
    	if (poi == null || poiValues == null) {
    		return;
    	}

    	// Without contact info, the address columns are simply left out of the row.
    	if (poi.contactInfo != null) {
    		poiValues.put("country", poi.contactInfo.getCountryCode());
    		poiValues.put("region", poi.contactInfo.getRegion());
    		poiValues.put("city", poi.contactInfo.getCity());
    		poiValues.put("citypart", poi.contactInfo.getDistrict());
    		poiValues.put("postalcode", poi.contactInfo.getPostalCode());
    		poiValues.put("streetname", poi.contactInfo.getStreet());
    		poiValues.put("streetnr", poi.contactInfo.getHouseNumber());
    	}

    	poiValues.put("poiid", poi.kind);
    	poiValues.put("intentaction",
                      (doAnimateOnClick == true) ? Intent.ACTION_VIEW : Intent.ACTION_SEARCH);
    	poiValues.put(SearchManager.SUGGEST_COLUMN_ICON_1, icon);
    	poiValues.put("name", poi.getName());

    	poiValues.put("lat", poi.position.latitude);
    	poiValues.put("lon", poi.position.longitude);

        // The value equals System.currentTimeMillis(); wrapping it in a Timestamp does not change
        // it.
        poiValues.put("timestamp",
                      new java.sql.Timestamp(System.currentTimeMillis()).getTime());

    	// A row that conflicts with an existing one replaces it instead of failing.
    	db.insertWithOnConflict("Destination", "", poiValues, SQLiteDatabase.CONFLICT_REPLACE);
    	poiValues.clear();
    }

    /*
     * This method is required in order to query the supported types.
     */
    @Override
    public String getType(Uri uri) {
        String ret = "";

        // Only suggestion and shortcut URIs have a type; the dictionary URIs registered in the
        // matcher throw here like any unknown one.
        switch (URI_MATCHER.match(uri)){
        case SEARCH_SUGGEST:
            ret = SearchManager.SUGGEST_MIME_TYPE;
            break;
        case REFRESH_SHORTCUT:
            ret =  SearchManager.SHORTCUT_MIME_TYPE;
            break;
        default:
            throw new IllegalArgumentException("PoiProvider: Unknown URL " + uri);
        }

        return ret;
    }

    /**
     * Inserts a new row in the data cache. The new row will contain:
     *  - location of type String, which indicates the place the record corresponds to
     *  - type of timestamp for later purging
     *  - latitude
     *  - longitude
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	// Recreates the helper when onCreate failed earlier or the database cannot be opened.
    	if (dbHelper == null || dbHelper.getWritableDatabase() == null) {
    		onCreate();
    	}

    	if (dbHelper != null) {
	        // don't insert duplicates, replace for them instead
    		final boolean isSearchOrPoi = values.containsKey("poiid") ? true : false;
    		// The search action in the arguments limits updates to search rows, so rows with the
    		// VIEW action, such as active favourites, are never updated by this path.
    		final String whereClause = "name=? and intentaction=?";
    		Cursor cursor = null;

	        // This runs the whole suggestion build with the name as the typed text. That includes
	        // starting a SuggestionTask when the name has three or more letters and sync info is
	        // set; only the null check uses the result.
	        cursor = query(uri, null, null, new String[]{values.getAsString("name")}, null);

			if (cursor == null) {
				// no row exists with that name, therefore insert new row
				dbHelper.getWritableDatabase().insertWithOnConflict("Destination", "", values,
						SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				// Rows with a "poiid" key replace the existing row; other rows update the search
				// rows that have the same name, or are inserted when no such row exists.
				if (isSearchOrPoi) {
					// row exists with matching name and POI id, replace row
					dbHelper.getWritableDatabase().insertWithOnConflict("Destination", "", values,
							SQLiteDatabase.CONFLICT_REPLACE);
				} else {
					// row exists with matching name, replace values
					if (dbHelper.getWritableDatabase().update("Destination", values, whereClause,
							new String[]{values.getAsString("name"), Intent.ACTION_SEARCH}) == 0) {
						// no row exists with that name, therefore insert new row
						dbHelper.getWritableDatabase().insertWithOnConflict("Destination", "", values,
								SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
			}
    	}

        // Callers always get null, not the new row's URI.
        return null;
    }

    /**
     * Builds the sql result, inserts rows with stored history, then fetches and inserts
     * suggestions (if applicable) and finally inserts favourites (if space is available).
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	SuggestionCursor cursor;
        // The column count here must match the row length buildRow picks from the same flag: eight
        // columns with flags, seven without.
        if (AdUnits.hasFlags == true) {
        	cursor = new SuggestionCursor(new String[] {BaseColumns._ID,
                                                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                                                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                                                    SearchManager.SUGGEST_COLUMN_ICON_1,
                                                    SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                                                    SearchManager.SUGGEST_COLUMN_QUERY,
                                                    SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                                                    SearchManager.SUGGEST_COLUMN_FLAGS});
        } else {
        	cursor = new SuggestionCursor(new String[] {BaseColumns._ID,
                                                    SearchManager.SUGGEST_COLUMN_TEXT_1,
                                                    SearchManager.SUGGEST_COLUMN_TEXT_2,
                                                    SearchManager.SUGGEST_COLUMN_ICON_1,
                                                    SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                                                    SearchManager.SUGGEST_COLUMN_QUERY,
                                                    SearchManager.SUGGEST_COLUMN_INTENT_DATA});
        }

        // These lists are synchronized because SuggestionTask adds to them on its own thread while
        // this method keeps using them.
        List<Integer> suggestedIds = Collections.synchronizedList(new ArrayList<Integer>());
        List<String> suggestedNames = Collections.synchronizedList(new ArrayList<String>());

        // XXX: be careful - this may cause slow behaviour
        Vector<? extends Object> dest = DestinationHistory.INSTANCE.getItems();
        int rowId = 0;
    	Object obj;
        for (int i = 0; i < dest.size(); i++) {
	        obj = dest.get(i);

	        int icon = historyIcon;

	        // Category 4 marks a favourite, which gets the favourite icon instead of the history
	        // icon.
	        if (obj instanceof Place && ((Place)obj).category == 4) {
	        	icon = R.drawable.favourite_ic;
	        }

	        // buildRow runs before the text filter, so even a history entry that is then skipped
	        // has its name or favourite id recorded, and it blocks a later duplicate.
	        String[] row = buildRow(rowId++, obj, suggestedIds, suggestedNames, icon, true);

	        // Matching is a case-insensitive substring test: for "st", "Main Station" is kept and
	        // "Park" is skipped. The decrement keeps row ids consecutive.
	        if (!row[1].toLowerCase().contains(selectionArgs[0].toLowerCase())) {
	        	rowId--;
        		continue;
	        }

	        cursor.addRow(row);
        }

        UserSettings prefs = Core.getInstance().preferences;
        // Server suggestions are only requested for 3 or more typed letters and when prefs.syncInfo
        // is non-empty.
        if (selectionArgs[0].length() > 2 && prefs.syncInfo != null && !prefs.syncInfo.isEmpty()) {
        	// more than 2 letters are needed for suggestions
	        if (suggestionThread != null && suggestionThread.isAlive()) {
	        	if (AppConfig.debugLogging) {
	        		Log.d("PoiProvider", "Interrupting thread " + suggestionThread.getId());
	        	}
	        	// The older task checks its interrupt flag during its pause and after fetching,
	        	// and then returns before notifying.
	        	suggestionThread.interrupt();
	        }

	        // The task receives rowId, the number of kept history rows, as the position where
	        // server suggestions are inserted.
	        suggestionThread = new Thread(new SuggestionTask(this, rowId, cursor, selectionArgs[0], uri, suggestedIds,
	                                                         suggestedNames));
	        suggestionThread.start();

	        // further rows are numbered from 6
	        rowId = 6;
        }

        // The limit is checked only before each section starts, so the favourite and category
        // sections can take the count past 50.
        final int limit = 50;

        // XXX: be careful - this may cause slow behaviour
        if (rowId < limit) {
	        Destinations favourites;
	        int i;
	        Place favourite;

	        favourites = FavouritesManager.getStore();

	        int activeCount = favourites.activeCount();
	        for (i = 0; i < activeCount; i++) {
        		favourite = favourites.getActive(i);

        		// Favourites already recorded from history by their kind are not added twice.
        		if (suggestedIds.contains(favourite.kind)) {
        			// already added
        			continue;
        		}

        		if (!favourite.getName().toLowerCase().contains(selectionArgs[0].toLowerCase())) {
        			continue;
        		}

        		cursor.addRow(buildRow(rowId++, favourite, suggestedIds, suggestedNames, R.drawable.favourite_ic, false));
	        }
        }

        if (rowId < limit) {
        	PoiCategory category;
        	PoiCategory child;
	        int i, j;

        	// Walks root categories and one level of children, adding only shared ones whose name
        	// matches and has not been suggested yet.
        	for (i = 0; i < PoiCategory.items.length; i++) {
        		category = PoiCategory.items[i];

        		//
        		// process root item
        		//

        		if (category.shared) {
        			final String shared = category.toString();

        			if (!suggestedNames.contains(shared)) {
        				if (shared.toLowerCase().contains(selectionArgs[0].toLowerCase())) {
                			cursor.addRow(buildRow(rowId++, shared, suggestedIds, suggestedNames, searchIcon, false));
        				}
        			}
        		}

        		if (category.children != null) {
        			for (j = 0; j < category.children.length; j++) {
	        			child = category.children[j];

	        			if (child.shared) {
	            			final String shared = child.toString();

	            			if (!suggestedNames.contains(shared)) {
	            				if (shared.toLowerCase().contains(selectionArgs[0].toLowerCase())) {
	                    			cursor.addRow(buildRow(rowId++, shared, suggestedIds, suggestedNames, searchIcon, false));
	            				}
	            			}
	            		}
        			}
        		}
        	}
        }

        // SuggestionTask notifies this URI after inserting its rows, and the notification reaches
        // observers through this registration.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        cursor.moveToFirst();
        return cursor;
    }
    
    /**
     * Fills one row in this order: id, text 1, text 2, icon, intent action, query, intent data
     * and, with flags, the flags column. Strings become search rows and are added to
     * suggestedNames. Places use their name and kind, and favourites (category 4) are added to
     * availablePlaces.
     */
    static String[] buildRow(int rowId, Object obj, List<Integer> availablePlaces, List<String> suggestedNames, int icon, boolean doAnimateOnClick) {
    	final String[] row;
    	String str;
    	Place place;

    	if (AdUnits.hasFlags == true) {
        	row = new String[8];
        } else {
        	row = new String[7];
        }
    	
        if (obj instanceof String) {
        	str = (String)obj;
        	suggestedNames.add(str);

        	row[0] = String.valueOf(rowId);

			// suggest_text_1, suggest_text_2
			row[1] = str;
			row[2] = "";

			// intent action / suggest_intent_action
			row[4] = Intent.ACTION_SEARCH;

			// suggest_intent_query, suggest_intent_data
			row[5] = str;
			row[6] = "";
		} else if (obj instanceof Place) {
			// Non-favourite places show the street after the name, so "Station" on "Main St" gives
			// "Station Main St". Favourites show the name alone, with the street as the second
			// line.
			place = (Place)obj;

        	row[0] = String.valueOf(rowId);

			// suggest_text_1, suggest_text_2
			row[1] = place.getName() + ((place.contactInfo != null && place.category != 4) ? " " + place.contactInfo.getStreet() : "");

			// handle Favorite entries differently from recent entries
			if (place.category == 4 && place.contactInfo != null) {
				row[2] = place.contactInfo.getStreet();
			} else {
				row[2] = "";
			}

			// intent action / suggest_intent_action
			row[4] = ((place.category == 4) ? Intent.ACTION_VIEW : Intent.ACTION_SEARCH);

			// suggest_intent_query, suggest_intent_data (POI id)
			row[5] = place.getName() + ((place.contactInfo != null && place.category != 4) ? " " + place.contactInfo.getStreet() : "");
			// The intent data carries the place's kind, which is also the id tracked in
			// availablePlaces for favourites.
			row[6] = String.valueOf(place.kind);

			// keep track of POI ids already available in suggested names
			if (place.category == 4) {
				availablePlaces.add(place.kind);
			}
		}

        if (AdUnits.hasFlags == true) {
	        // suggest_flags
	        if (doAnimateOnClick == true) {
	            // History and server rows pass true here; favourites and categories pass false.
	            row[7] = String.valueOf(1);
	        } else {
	            row[7] = "0";
	        }
        }

        // suggest_icon_1
        row[3] = String.valueOf(icon);

        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion and update are not supported; rows change only through onCreate and insert.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

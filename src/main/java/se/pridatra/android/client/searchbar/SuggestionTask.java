/*
 * Fetches server suggestions for a typed query on a separate thread and adds them to the cursor
 * that PoiProvider.query has already returned. It waits briefly first and aborts when a newer
 * query interrupts it. It inserts rows starting after the matching history rows, then notifies
 * observers of the URI so the search UI reloads. The id and name lists are shared with the query
 * thread, which keeps adding favourites and categories to them.
 */
package se.pridatra.android.client.searchbar;

import android.net.Uri;
import android.util.Log;

import java.util.List;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.gps.Core;

/**
 * Provides a thread to be used by search suggestions query.
 */
final class SuggestionTask implements Runnable {
	final PoiProvider provider;
	private SuggestionCursor cursor;
	private String query;
	private Uri uri;
	private List<Integer> suggestedIds;
	private List<String> suggestedNames;
	private int position;

	public SuggestionTask(PoiProvider provider, int position, SuggestionCursor cursor,
	                      String query, Uri uri, List suggestedIds, List suggestedNames) {
		this.provider = provider;
		this.position = position;
		this.cursor = cursor;
		this.query = query;
		this.uri = uri;
		this.suggestedIds = suggestedIds;
		this.suggestedNames = suggestedNames;
	}

	@SuppressWarnings("unchecked")
	public final void run() {
		final String[] names;
		String[] row;

		final long startTime = System.currentTimeMillis();

		if (AppConfig.debugLogging) {
			Log.d("PoiProvider", "Starting thread to get suggestions " + Thread.currentThread().getId());
		}

		// allow some time for user to stop typing before submitting request
		try {
			// The 250 ms pause lets a newer keystroke interrupt this task before any network
			// request is made.
			Thread.sleep(250);
		} catch (InterruptedException e) {
			Log.d("PoiProvider", "Sleep interrupted, aborting " + Thread.currentThread().getId());
    		return;
    	}

    	if (AppConfig.debugLogging) {
    		Log.d("PoiProvider", "After sleep. Duration: " + (System.currentTimeMillis()-startTime) + " id " + Thread.currentThread().getId());
		}

		//
		// fetch and populate suggestions
		//

		names = SuggestionFetcher.fetchSuggestions(Core.getInstance().events.getLastPosition(), query);

    	// Checked after the fetch so that a superseded query neither adds rows nor triggers a
    	// reload.
    	if (Thread.currentThread().isInterrupted()) {
    		// new thread has been started, therefore return
			if (AppConfig.debugLogging) {
    			Log.e("PoiProvider", "Aborting after FIRST interrupted check, duration: " + (System.currentTimeMillis()-startTime) + " id " + Thread.currentThread().getId());
    		}
    		return;
    	}

		if(names != null) {
			for (String name : names) {
				row = PoiProvider.buildRow(position, name, suggestedIds, suggestedNames, PoiProvider.searchIcon, true);
				// position starts at the count of kept history rows, so with two history matches,
				// three names go to positions 2, 3 and 4.
				cursor.insertRow(row, position++);
			}
		}

    	if (Thread.currentThread().isInterrupted()) {
    		// new thread has been started, therefore return
			if (AppConfig.debugLogging) {
    			Log.e("PoiProvider", "Aborting after SECOND interrupted check, duration: " + (System.currentTimeMillis()-startTime) + " id " + Thread.currentThread().getId());
    		}
    		return;
    	}

		// query registered this URI on the cursor, so this notification makes observers read the
		// new rows.
		provider.getContext().getContentResolver().notifyChange(uri, null);

    	if (AppConfig.debugLogging) {
    		Log.d("PoiProvider", "Suggestion thread finished. Nof suggestions: " +
                  ((names != null) ? names.length : 0)
                  + " duration: " + (System.currentTimeMillis()-startTime) +
                  " id " + Thread.currentThread().getId());
		}
	}
}

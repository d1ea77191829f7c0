/*
 * Base for local point-of-interest search screens. onCreate works out a search mode from the saved
 * state or the launching intent: near a destination, near a map position, or along the route.
 * onSaveInstanceState writes the same keys back so the mode survives recreation. startLocalSearch
 * builds a SearchQuery for a category in that mode and opens DestinationSelectActivity with it,
 * and getSearchTitle gives the matching title.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.gps.Core;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.PoiCategory;
import se.pridatra.model.LocalSearch;
import se.pridatra.model.Place;
import se.pridatra.model.SearchQuery;
import se.pridatra.util.Utils;

public abstract class LocalSearchBaseActivity extends BaseActivity {
   /**
    * Values used: 0 near the destination or current location, 1 along the route, 3 near a map
    * position.
    */
   protected int searchMode;
   protected GeoPoint searchPosition;
   protected Place searchDestination;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle extras = null;
      // Mode 0 is the default when neither a position nor the along-route flag is found.
      searchMode = 0;

      if(savedInstanceState != null) {
    	  try {
    		  // The destination is read first and the position only when there is none, so at most
    		  // one of the two is loaded.
    		  searchDestination = BundleSerializer.getStreamable(savedInstanceState,
    				  "searchDestination", Place.class);
    		  if(searchDestination == null) {
    			  searchPosition = BundleSerializer.getStreamable(savedInstanceState,
    					  "searchPosition", GeoPoint.class);
    		  }
    		  extras = savedInstanceState;
      	} catch (IOException exc) {
      		// On a read failure the along-route flag is ignored, though a destination read before
      		// the failure is kept.
      		extras = null;
      	}
      } else {
    	  searchDestination = loadDestinationFromIntent();
    	  if(searchDestination == null)
    		  searchPosition = loadPositionFromIntent();
    	  extras = this.getIntent().getExtras();
      }
      // The along-route flag is checked last and wins; for example, a map position together with
      // alongRoute true gives mode 1, not 3.
      if(searchPosition != null)
    	  searchMode = 3;
      if(extras != null && extras.getBoolean("alongRoute", false))
    	  searchMode = 1;
   }

   @Override
   protected void onPause() {
	   super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
      if(!finishing && !ensureStarted()) {
    	  ;
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
	      // If serializing fails, the along-route flag, written first, is still saved while later
	      // entries may be missing.
	      try {
	    	  // The destination, map position and along-route flag are saved so the mode is restored
	    	  // after recreation.
	    	  outState.putBoolean("alongRoute", searchMode == 1);
	    	  // A null one is left out, as its empty entry would fail the read in onCreate.
	    	  if (searchDestination != null)
	    		  BundleSerializer.putStreamable(outState, "searchDestination", searchDestination);
	    	  if (searchPosition != null)
	    		  BundleSerializer.putStreamable(outState, "searchPosition", searchPosition);
	      } catch (IOException exc) {
	      }
	      super.onSaveInstanceState(outState);
	   }

   /**
    * A serialization failure is swallowed, leaving the intent without a destination; the started
    * screen then reads null and falls back to mode 0 near the current location.
    */
   protected static void putSearchDestination(Intent intent, Place dest) {
	      try {
	    	  ResultReceiverIntents.putSerialized(intent, "searchDestination", dest);
	      } catch (IOException exc) {
	      }
	   }

   /**
    * Any failure while reading the intent yields null rather than an error.
    */
   private Place loadDestinationFromIntent() {
	      Place destination = null;
	      try {
	    	  Intent intent = this.getIntent();
	    	  destination = ResultReceiverIntents.getSerialized(intent,
	    			  "searchDestination", Place.class);
	      } catch (Exception exc) {
	      }
	      return destination;
	   }

   /**
    * Like the destination loader, any failure gives null, which leaves the mode at 0 unless the
    * along-route flag is set.
    */
   private GeoPoint loadPositionFromIntent() {
	      GeoPoint position = null;
	      try {
	    	  Intent intent = this.getIntent();
	    	  position = ResultReceiverIntents.getSerialized(intent,
	    			  "searchPosition", GeoPoint.class);
	      } catch (Exception exc) {
	      }
	      return position;
	   }

   protected final void startLocalSearch(final PoiCategory cat) {
	   String text = null;
	   SearchQuery query = new SearchQuery();
	   query.pattern = null;
	   // The category id is the only filter carried by the query; the text pattern stays empty.
	   query.flags = cat.id;
	   String headerTitle = null;
	   String searchIn = null;

	   // The second argument makes this a timed analytics event.
	   FlurryAgent.logEvent("Local search", true);

	   switch(searchMode) {
	   case 0:
		   query.priority = 1;
		   if(this.searchDestination == null) {
			   // The current location is read when the search starts, not when the screen was
			   // created.
			   query.extra =  Core.getInstance().events.getLastPosition();
			   text = Core.getInstance().events.getLastPosition().toString();
			   searchIn = this.getString(R.string.GENERAL_MY_CURRENT_LOCATION);
			   headerTitle = this.getString(R.string.BUTTON_NEAR) + ": " + searchIn;
		   } else {
			   // Only the destination case sets filter, so the destination goes to the query both
			   // as filter and as centre.
			   query.filter = this.searchDestination;
			   query.extra = this.searchDestination.position;
			   text = this.searchDestination.getName();
			   headerTitle = this.getString(R.string.BUTTON_NEAR) + ": " + this.searchDestination.getName();
		   }
		   break;
	   case 1:
		   query.priority = 2;
		   // Along-route mode hands the position on the current route to the query in place of a
		   // centre point.
		   query.mode = Core.getInstance().navigator.getRouteIndex();
		   text = Utils.getString(609);
		   break;
	   case 3:
		   query.priority = 1;
		   if(this.searchPosition == null) {
			   query.extra =  Core.getInstance().events.getLastPosition();
			   text = Core.getInstance().events.getLastPosition().toString();
			   searchIn = this.getString(R.string.GENERAL_MY_CURRENT_LOCATION);
			   headerTitle = this.getString(R.string.BUTTON_NEAR) + ": " + searchIn;
		   } else {
			   query.extra = this.searchPosition;
			   text = this.searchPosition.toString();
			   headerTitle = this.getString(R.string.BUTTON_NEAR) + ": " + this.getString(R.string.GENERAL_MAP_POSITION);
		   }
		   break;
	   // Any other mode leaves priority, extra and the texts unset.
	   default:
		   break;
	   }

	   // A query that fails isSimplePattern gets the invalid-input message and no new screen.
	   if(query.isSimplePattern()) {
		   String searchText;
		   LocalSearch dest;
		   // With pattern cleared above, the search text falls back to the category name.
		   if(query.pattern != null) {
			   searchText = query.pattern;
		   } else {
			   searchText = cat.getName();
		   }
		   // Priority 2 is set only in along-route mode, so that mode gets a title without a
		   // location text, while the other modes include it.
		   if(query.priority == 2) {
		   dest = new LocalSearch(null, Utils.formatMessage(330, searchText), false);
		   } else {
			   dest = new LocalSearch(null, Utils.formatMessage(331, searchText, text), false);
		   }
		   dest.setNote(headerTitle);
		   Intent intent = new Intent(this, DestinationSelectActivity.class);
		   DestinationSelectActivity.putSearchExtras(intent, dest, query, cat.getName(),
				   this.getSearchTitle(), new AddCacheContainer[] {new AddCacheContainer(8, query.pattern)});
		   this.startActivity(intent);
	   } else {
		   this.showMessage(R.string.INFO_POI_INVALID_INPUT);
	   }
   }

   /**
    * Mirrors the headers built in startLocalSearch: mode 0 names the destination or the current
    * location, 3 the map position, 1 the along-route label, and any other mode gives null.
    */
   protected final String getSearchTitle() {
	   return searchMode == 0
			   ? this.getString(R.string.BUTTON_NEAR) + ": "
					   + (this.searchDestination != null ? this.searchDestination.getName()
							   : this.getString(R.string.GENERAL_MY_CURRENT_LOCATION))
			   : searchMode == 3 ? this.getString(R.string.BUTTON_NEAR) + ": " + this.getString(R.string.GENERAL_MAP_POSITION)
			   : searchMode == 1 ? this.getString(R.string.BUTTON_FIND_ALONG_ROUTE) : null;
   }
}

/*
 * Lists public transport route suggestions handed in through the launching Intent and opens a
 * details screen for the row the user taps. A caller fills the Intent with putRoutes, then
 * onCreate reads the routes back through loadRoutes into the shared routes field. fillResultList
 * turns that array into one row map per route for the SimpleAdapter, and the click handler indexes
 * the same array by row position. onResume sets a subtitle spanning from the first route's start
 * to the last route's end.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;
import se.pridatra.model.Route;
import se.pridatra.util.Utils;

public class PublicTransportResultsActivity extends BaseActivity {

  private SimpleAdapter resultsAdapter;

  Route[] routes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When ensureStarted returns false nothing is built and routes stays null, which onResume
    // tolerates.
    if (ensureStarted()) {
      setContentView(R.layout.activity_publictransport_results);
      setTitle(getString(R.string.PUBLIC_TRANSPORT_TRIP_SUGGESTIONS));

      // Must run before fillResultList, which reads the routes field rather than taking a
      // parameter.
      this.routes = loadRoutes();

      ListView resultList = (ListView) findViewById(android.R.id.list);
      List<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
      fillResultList(values);
      // The key and view-id arrays are paired by position, so "text1" feeds R.id.text1 and so on.
      this.resultsAdapter = new SimpleAdapter(this, values,
          R.layout.composite_list_item_two_row_with_arrow_no_icon,
          new String[] { "text1", "text2", "text3" },
          new int[] { R.id.text1, R.id.text2, R.id.text3 });
      resultList.setAdapter(resultsAdapter);

      resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Intent intent = new Intent(PublicTransportResultsActivity.this, PublicTransportDetailsActivity.class);
          // The position maps straight to an array index because fillResultList adds exactly one
          // row per route, in array order.
          PublicTransportDetailsActivity.putRoute(intent, routes[position]);
          startActivity(intent);
        }
      });
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!finishing && ensureStarted()) {
      String subtitleText = null;
      // With no routes (null or empty) the subtitle is set to null.
      if (routes != null && routes.length != 0) {
        Route firstRoute = routes[0];
        Route lastRoute = routes[routes.length - 1];
        CacheItem firstItem = firstRoute.getFirstActive().startTime;
        CacheItem lastItem = lastRoute.getLastActive().endTime;
        String firstText = Utils.formatDateText(firstItem);
        String lastText = Utils.formatDateText(lastItem);

        StringBuffer buf = new StringBuffer();
        // If both ends format to the same date text it is shown once; otherwise the form is "first
        // - last".
        if (firstText.equals(lastText)) {
          buf.append(firstText);
        } else {
          buf.append(firstText);
          buf.append(" - ");
          buf.append(lastText);
        }
        subtitleText = buf.toString();
      }
      setSubtitle(subtitleText);
    }
  }

  // Each route is stored under its own indexed key.
  public static void putRoutes(Intent intent, Route[] routes) {
    ResultReceiverIntents.putActivityContext(intent, 2);
    try {
      // A null or empty array writes no route entries, though the activity context is still put;
      // keys are the same prefix that loadRoutes reads, plus the index.
      if (routes != null && routes.length > 0) {
        for (int i = 0; i < routes.length; i++) {
          ResultReceiverIntents.putSerialized(intent, "se.pridatra.android.client.data" + i, routes[i]);
        }
      }
    } catch (IOException e) {
      // An IOException ends the loop, so routes before the failing one stay in the intent and
      // later ones are not added; the caller is not told.
      AppServices.logger.logError("Failed to put routes in intent", e);
    }
  }

  private Route[] loadRoutes() {
    Route[] routesLocal = null;
    try {
      // A read failure is swallowed and leaves null, which fillResultList treats as an empty list.
      routesLocal = BundleSerializer.getStreamableArray(getIntent().getExtras(), "se.pridatra.android.client.data",
          Route.class);
    } catch (IOException ignored) {
    }
    return routesLocal;
  }

  private void fillResultList(List<HashMap<String, String>> myList) {
    // Cleared first so a refill never duplicates rows.
    myList.clear();
    if (routes == null) {
      return;
    }

    int count = routes.length;
    for (int i = 0; i < count; i++) {
      Route route = routes[i];
      HashMap<String, String> temp = new HashMap<String, String>();
      temp.put("text1", route.toString());
      Route.isEnabled();
      temp.put("text2", route.describeLength() + ": " + route.joinNames());
      myList.add(temp);
    }
  }

}

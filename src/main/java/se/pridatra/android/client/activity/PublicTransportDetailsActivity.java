package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.model.Route;
import se.pridatra.palette.api.AppServices;

/**
 * The legs of one public transport trip suggestion, as PublicTransportResultsActivity hands it on.
 */
public class PublicTransportDetailsActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (ensureStarted()) {
      setContentView(R.layout.activity_publictransport_details);
      Route route = null;
      try {
        route = ResultReceiverIntents.getSerialized(getIntent(), "se.pridatra.android.client.route", Route.class);
      } catch (IOException e) {
        AppServices.logger.logError("Failed to read route from intent", e);
      }
      // Without a route there is nothing to show.
      if (route == null) {
        finish();
        return;
      }
      setTitle(route.toString());
      setSubtitle(route.describeLength());
      ((ListView) findViewById(android.R.id.list)).setAdapter(new PublicTransportAdapter(this, route));
    }
  }

  public static void putRoute(Intent intent, Route route) {
    try {
      ResultReceiverIntents.putSerialized(intent, "se.pridatra.android.client.route", route);
    } catch (IOException e) {
      AppServices.logger.logError("Failed to put route in intent", e);
    }
  }
}

package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.gps.Settings3;
import se.pridatra.model.Destinations;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;

/** The trip form as the home widget opens it when no home is stored. */
@RunWith(RobolectricTestRunner.class)
public class PublicTransportScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    @Test
    public void homeWidgetAsksForAHomeWhenNoneIsStoredAndStoresThePlaceChosen() throws Exception {
        Place station = new Place();
        station.setName("Station");
        station.position = new GeoPoint(5933050, 1806850);
        Settings3.getInstance().addRecentRoute(station);
        // The launcher asks the widget to update; its button then holds this pending intent.
        new HomeWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { 1 });
        PendingIntent button = PendingIntent.getActivity(app, 0, new Intent(app, PublicTransportFindActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        Intent home = shadowOf(button).getSavedIntent();
        assertEquals(PublicTransportFindActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(8, home.getIntExtra("activityBehaviour", 0));

        PublicTransportFindActivity find = open(PublicTransportFindActivity.class, home).get();
        Intent asked = shadowOf(find).getNextStartedActivityForResult().intent;
        assertEquals(GetDestinationActivity.class.getName(), asked.getComponent().getClassName());

        // The recent place picked comes back to the form, which stores it as Home.
        GetDestinationActivity chooser = open(GetDestinationActivity.class, asked).get();
        ListView places = chooser.findViewById(R.id.get_destination_list);
        assertEquals("Station", ((RowItem) places.getAdapter().getItem(1)).getTitle());
        places.performItemClick(null, 1, 1);
        shadowOf(find).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Destinations favourites = FavouritesManager.getStore();
        Place stored = null;
        for (int i = 0; i < favourites.activeCount(); i++) {
            stored = "Home".equals(favourites.getActive(i).getName()) ? favourites.getActive(i) : stored;
        }
        assertNotNull(stored);
        favourites.removeActive(stored);
        assertEquals(station.position, stored.position);
    }
}

package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.tiles.TileData;
import se.pridatra.tiles.TrafficMessage;

/** Traffic, weather and more-info screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    @Test
    public void trafficListClosesWithoutARouteAndDetailsShowAStoredMessage() {
        assertTrue(open(ShowTrafficActivity.class).get().isFinishing());

        TrafficMessage message = new TrafficMessage();
        message.location = new TileData(0, 0);
        message.shortDescription = "Roadworks";
        message.longDescription = "Roadworks on E4";
        Intent intent = new Intent(app, TrafficDetailsActivity.class);
        intent.putExtra("key", ObjectStash.store(message));
        TrafficDetailsActivity details = open(TrafficDetailsActivity.class, intent).get();
        assertEquals(message.getDescription(), details.getTitle().toString());
    }

    @Test
    public void weatherAndMoreInfoOpenFromTheirExtras() {
        Intent weather = new Intent(app, ShowWeatherActivity.class);
        weather.putExtra("position", new float[] { 59.33f, 18.06f });
        assertTrue(open(ShowWeatherActivity.class, weather).get().findViewById(R.id.forecast) != null);

        Intent info = new Intent(app, ShowMoreInfoActivity.class);
        info.putExtra(ShowMoreInfoActivity.EXTRA_TITLE, "Museum");
        info.putExtra(ShowMoreInfoActivity.EXTRA_SUBTITLE, "Open daily");
        info.putExtra(ShowMoreInfoActivity.EXTRA_INFO_TEXT, " Guided tours at noon ");
        ShowMoreInfoActivity more = open(ShowMoreInfoActivity.class, info).get();
        assertEquals("Museum", more.getTitle().toString());
        assertEquals("Guided tours at noon", ((TextView) more.findViewById(R.id.TestTextView)).getText().toString());
    }
}

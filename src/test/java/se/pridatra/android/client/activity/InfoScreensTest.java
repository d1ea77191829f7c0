package se.pridatra.android.client.activity;

import static org.junit.Assert.assertTrue;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;

/** The traffic list, opened without a route. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    @Test
    public void trafficListClosesWithoutARoute() {
        assertTrue(open(ShowTrafficActivity.class).get().isFinishing());
    }
}

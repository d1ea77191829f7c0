package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;

/** The trip form as the home widget opens it when no home is stored. */
@RunWith(RobolectricTestRunner.class)
public class PublicTransportScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    @Test
    public void homeWidgetAsksForAHomeWhenNoneIsStored() {
        // The launcher asks the widget to update; its button then holds this pending intent.
        new HomeWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { 1 });
        PendingIntent button = PendingIntent.getActivity(app, 0, new Intent(app, PublicTransportFindActivity.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        Intent home = shadowOf(button).getSavedIntent();
        assertEquals(PublicTransportFindActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(8, home.getIntExtra("activityBehaviour", 0));

        PublicTransportFindActivity find = open(PublicTransportFindActivity.class, home).get();
        assertEquals(GetDestinationActivity.class.getName(),
                shadowOf(find).getNextStartedActivity().getComponent().getClassName());
    }
}

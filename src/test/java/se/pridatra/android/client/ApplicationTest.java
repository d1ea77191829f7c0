package se.pridatra.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.platform.AndroidLogger;
import se.pridatra.android.client.platform.AndroidNetwork;
import se.pridatra.android.client.platform.BitmapCodec;
import se.pridatra.android.client.platform.CalendarFactory;
import se.pridatra.android.client.platform.FileStorage;
import se.pridatra.android.client.platform.LocationTracker;
import se.pridatra.android.client.platform.ResourceTextProvider;
import se.pridatra.android.client.platform.SoundPlayer;
import se.pridatra.android.client.platform.TrigTable;
import se.pridatra.gps.Core;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.ByteStore;
import se.pridatra.util.Utils;

/** Application.initCore: the platform services, the core, and what the core reads through them. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void initCoreFillsAppServicesAndStartsCore() {
        ((Application) RuntimeEnvironment.getApplication()).initCore();

        assertSame(LocationTracker.getInstance(), AppServices.player);
        assertTrue(AppServices.codec instanceof BitmapCodec);
        assertTrue(AppServices.logger instanceof AndroidLogger);
        assertTrue(AppServices.fastMath instanceof TrigTable);
        assertTrue(AppServices.config instanceof AndroidNetwork);
        assertTrue(AppServices.storage instanceof FileStorage);
        assertTrue(AppServices.strings instanceof ResourceTextProvider);
        assertTrue(AppServices.buffer instanceof SoundPlayer);
        assertTrue(AppServices.locator instanceof RoadQueryDelegate);
        assertTrue(AppServices.frames instanceof CalendarFactory);

        Core core = Core.getInstance();
        // The core's configuration comes from config.properties through ClientErrorReporter.
        assertEquals("1.0(1)", core.getVersionString());
        assertTrue(core.network.getDelegate() instanceof ActivityEventRouter);
        // The core's position starts at the configured default.
        assertEquals(59.33f, core.events.getLastPosition().latitude, 0.001f);
    }

    @Test
    public void coreServicesWorkThroughThePlatform() {
        ((Application) RuntimeEnvironment.getApplication()).initCore();

        // Texts by number: a unit the code formats with, and the marker for a number without text.
        assertEquals("km", Utils.getString(139));
        assertEquals("Invalid resourceId: 5000", Utils.getString(5000));

        // Numbered blobs are kept in private storage, and removing one leaves nothing.
        ByteStore.store(257, new byte[] {1, 2}, true);
        assertEquals(2, ByteStore.load(257).length);
        ByteStore.remove(257);
        assertEquals(null, ByteStore.load(257));
    }
}

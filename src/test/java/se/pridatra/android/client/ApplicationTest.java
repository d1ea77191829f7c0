package se.pridatra.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.gps.Core;
import se.pridatra.util.ByteStore;
import se.pridatra.util.Utils;

/** Application.initCore: the core, and what the core reads through the platform services. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void initCoreStartsTheCoreOnItsConfiguration() {
        ((Application) RuntimeEnvironment.getApplication()).initCore();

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

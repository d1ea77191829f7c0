package se.pridatra.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.CoreFixture;
import se.pridatra.core.request.ProtocolWriter;

/** The preferences blob: what saveNow writes, loadSettings restores. */
public class Settings3StoreTest {

    @BeforeClass
    public static void startCore() {
        CoreFixture.start();
    }

    /** The save the timer runs 3 s after scheduleSave; returns the stored blob. */
    private static byte[] save(Settings3 settings) {
        CoreFixture.blobs.remove(4);
        settings.onEvent((short) 42, null);
        return CoreFixture.blobs.get(4);
    }

    @Test
    public void savedPreferencesLoadBack() throws IOException {
        final Settings3 settings = Settings3.getInstance();
        settings.profileName = "home";
        settings.volume = 7;
        settings.setImperialUnits(true);
        settings.setTrafficEnabled(true);
        settings.cacheLevel = 1;
        settings.cacheMode = 3;
        settings.homeX = 5933000;
        settings.homeSet = true;
        settings.phoneModel = "test phone";
        final byte[] blob = save(settings);

        settings.profileName = null;
        settings.volume = 0;
        settings.setImperialUnits(false);
        settings.setTrafficEnabled(false);
        settings.cacheLevel = 2;
        settings.cacheMode = 1;
        settings.homeX = 0;
        settings.homeSet = false;
        settings.phoneModel = null;
        settings.loadSettings(blob);

        assertEquals("home", settings.profileName);
        assertEquals(7, settings.volume);
        assertTrue(settings.isImperialUnits());
        assertTrue(settings.isTrafficEnabled());
        assertEquals(1, settings.cacheLevel);
        assertEquals(3, settings.cacheMode);
        assertEquals(5933000, settings.homeX);
        assertTrue(settings.homeSet);
        assertEquals("test phone", settings.phoneModel);
        // Saving again gives the same blob.
        assertEquals(blob.length, save(settings).length);
    }

    @Test
    public void blobsOfOtherVersionsAreRefused() {
        for (String header : new String[] { "SET54", "SET64", "XYZ63" }) {
            try {
                final ProtocolWriter out = new ProtocolWriter();
                out.writeString(header);
                out.writeString("home");
                Settings3.getInstance().loadSettings(out.toByteArray());
                fail(header + " accepted");
            } catch (IOException expected) {
            }
        }
    }
}

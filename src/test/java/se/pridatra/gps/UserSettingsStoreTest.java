package se.pridatra.gps;

import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.CoreFixture;
import se.pridatra.core.request.ProtocolWriter;

/** The preferences blob: loadSettings refuses one of another version. */
public class UserSettingsStoreTest {

    @BeforeClass
    public static void startCore() {
        CoreFixture.start();
    }

    @Test
    public void blobsOfOtherVersionsAreRefused() {
        for (String header : new String[] { "SET54", "SET64", "XYZ63" }) {
            try {
                final ProtocolWriter out = new ProtocolWriter();
                out.writeString(header);
                out.writeString("home");
                UserSettings.getInstance().loadSettings(out.toByteArray());
                fail(header + " accepted");
            } catch (IOException expected) {
            }
        }
    }
}

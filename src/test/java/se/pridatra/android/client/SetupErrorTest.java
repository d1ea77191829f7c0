package se.pridatra.android.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.activity.SetupActivity;
import se.pridatra.gps.Core;
import se.pridatra.gps.ConfigProperties;
import standin.programserver.ProgramServer;

/** The setup screen when the program's server refuses the first run. */
@RunWith(RobolectricTestRunner.class)
public class SetupErrorTest {

    /** A build without its device type fails the compatibility check: setup shows the server's reason. */
    @Test
    public void refusedCompatibilityCheckShowsTheServersMessage() throws Exception {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        ConfigProperties shipped = Core.getInstance().settings;
        ProgramServer server = ProgramServer.start(0);
        try {
            Core.getInstance().settings = StartTest.settingsFor(server, "configDeviceType", "");
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            String message = "Compatibility check without version <device type>_<version>";
            for (int i = 0; i < 50 && !StartTest.texts(setup).contains(message); i++) {
                StartTest.settle();
            }
            assertTrue(StartTest.texts(setup).toString(), StartTest.texts(setup).contains(message));
        } finally {
            server.stop();
            Core.getInstance().settings = shipped;
        }
    }
}

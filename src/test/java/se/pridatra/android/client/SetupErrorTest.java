package se.pridatra.android.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.programserver.ProgramServer;

/** The first run's setup when the program's server refuses it. */
@RunWith(RobolectricTestRunner.class)
public class SetupErrorTest {

    /** A build whose device type is unset fails the compatibility check: setup shows the server's reason. */
    @Test
    public void refusedCompatibilityCheckShowsTheServersMessage() throws Exception {
        ProgramServer server = ProgramServer.start(0);
        try {
            StartTest.useServer(server, "configDeviceType", "");
            Activity shown = StartTest.start();
            String texts = StartTest.texts(shown).toString();
            assertTrue(texts, texts.contains("Compatibility check without version <device type>_<version>"));
            assertFalse(server.getRequests().toString(), server.getRequests().toString().contains("cmd=testaccount"));
        } finally {
            server.stop();
        }
    }
}

package se.pridatra.android.client;

import org.robolectric.RuntimeEnvironment;

import se.pridatra.core.request.ServerRequest;
import se.pridatra.core.request.UserManager;
import se.pridatra.gps.Core;
import se.pridatra.gps.ConfigProperties;
import se.pridatra.model.GpsFix;
import standin.programserver.ProgramServer;

/**
 * Begins a test behind the licence check, by the test's own calls only: starts the program's core
 * and the stand-in for its server, points the core at it, puts a made-up user into the core's
 * memory (nothing is stored, and the code is not one that passes UserManager.isValidKey) and tells
 * the stand-in of that user. The licence check itself stays as it is. The core lives on into the
 * next test class, so {@link #end} gives it back what begin and the test changed in it.
 */
public final class BehindTheCheck {
    public static final String LICENSE_KEY = "TS4711";
    public static final String USER_CODE = "TESTUSER00";

    /** The user, the settings that name the server and the position, as they were before begin. */
    private static Object[] before;

    private BehindTheCheck() {
    }

    /** The started stand-in, which the test stops. */
    public static ProgramServer begin() throws Exception {
        ((Application) RuntimeEnvironment.getApplication()).initCore();
        Core core = Core.getInstance();
        before = new Object[] { core.network.licenseKey, core.network.userCode, core.settings, core.events.lastPosition };
        ProgramServer server = ProgramServer.start(0);
        Core.getInstance().settings = StartTest.settingsFor(server, "configServerPort", "" + server.getPort());
        UserManager network = Core.getInstance().network;
        network.licenseKey = LICENSE_KEY;
        network.userCode = USER_CODE;
        server.addUser(LICENSE_KEY.substring(2) + USER_CODE);
        // The user has read the news: map screens ask for no news popup, which would stay queued
        // for the process (PopupQueue) over the screens of later tests.
        Core.getInstance().preferences.enabledByDefaultOption = false;
        return server;
    }

    /**
     * Cancels the requests the test left (a map screen's ad waits until the map's tiles are quiet,
     * and would go out in a later test, to its server and as its user), stops the stand-in and
     * restores the core's state of before begin.
     */
    public static void end(ProgramServer server) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ServerRequest && ((ServerRequest) thread).isActive()) {
                ((ServerRequest) thread).cancel();
            }
        }
        server.stop();
        Core core = Core.getInstance();
        core.network.licenseKey = (String) before[0];
        core.network.userCode = (String) before[1];
        core.settings = (ConfigProperties) before[2];
        core.events.lastPosition = (GpsFix) before[3];
    }
}

package se.pridatra.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.pridatra.android.client.activity.MainActivity;
import se.pridatra.core.request.CountingDataInputStream;
import se.pridatra.gps.Core;
import se.pridatra.gps.ConfigProperties;
import standin.programserver.ProgramServer;

/**
 * The start: launches the program as Android would (the Application, then the launcher activity,
 * then each activity the program starts in turn) until startup settles; prints the screen it
 * reaches and its texts, and saves a PNG of it. The README's Start section runs this class. The
 * program talks to the stand-in for its server, started on a free port; on a first run it passes
 * the compatibility check and asks for a trial licence, which the stand-in refuses; setup shows
 * the refusal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstRunRegistersAndIsRefusedATrial() throws Exception {
        ProgramServer server = ProgramServer.start(0);
        try {
            useServer(server);
            Activity shown = start();
            for (int i = 0; i < 50 && !server.getRequests().toString().contains("cmd=testaccount"); i++) {
                settle();
            }
            settle();
            List<String> texts = texts(shown);
            File png = new File("target/start-screen.png").getAbsoluteFile();
            savePng(shown, png);
            System.out.println("Screen shown: " + shown.getClass().getName());
            System.out.println("Texts on it: " + texts);
            System.out.println("Screenshot: " + png);
            System.out.println("Server requests: " + server.getRequests());
            assertEquals("se.pridatra.android.client.activity.SetupActivity", shown.getClass().getName());
            assertTrue(texts.toString(), texts.contains("The service is temporarily unavailable") && texts.contains("Welcome"));
            assertTrue(server.getRequests().toString(), server.getRequests().toString().contains("cmd=testaccount"));
            assertFalse(Core.getInstance().network.hasValidUserKey());
        } finally {
            server.stop();
        }
    }

    /**
     * Has the program start its core as it does, in the background, and then, before the start
     * goes on to the screens, points the core at the stand-in.
     */
    private static void useServer(final ProgramServer server) {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            ShadowPausedAsyncTask.overrideExecutor(null);
            Thread startup = new Thread(command);
            startup.start();
            try {
                startup.join();
                Core.getInstance().settings = settingsFor(server, "configServerPort", "" + server.getPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** config.properties as shipped, with the stand-in's port and the one setting named changed. */
    public static ConfigProperties settingsFor(ProgramServer server, String name, String value) throws Exception {
        InputStream in = StartTest.class.getResourceAsStream("/config.properties");
        String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        config = config.replaceFirst("(?m)^configServerPort:.*$", "configServerPort: " + server.getPort())
                .replaceFirst("(?m)^" + name + ":.*$", name + ": " + value);
        return new ConfigProperties(new CountingDataInputStream(config.getBytes(StandardCharsets.UTF_8), false));
    }

    /** Starts MainActivity and follows each activity started, as Android would, until none is. */
    static Activity start() throws Exception {
        Activity current = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int round = 0; round < 200; round++) {
            settle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                if (!current.isFinishing() && round > 20) {
                    return current;
                }
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
            round = 0;
        }
        return current;
    }

    /** Runs the main looper while background startup work finishes. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The texts the screen shows. */
    public static List<String> texts(Activity shown) {
        List<String> texts = new ArrayList<String>();
        collectTexts(shown.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}

package se.pridatra.android.client;

import static org.junit.Assert.assertEquals;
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.pridatra.android.client.activity.MainActivity;

/**
 * The start: launches the program as Android would (the Application, then the launcher activity,
 * then each activity the program starts in turn) until startup settles; prints the screen it
 * reaches and its texts, and saves a PNG of it. The README's Start section runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstRunReachesTheSetupScreen() throws Exception {
        Activity shown = start();
        List<String> texts = new ArrayList<String>();
        collectTexts(shown.getWindow().getDecorView(), texts);
        File png = new File("target/start-screen.png").getAbsoluteFile();
        savePng(shown, png);
        System.out.println("Screen shown: " + shown.getClass().getName());
        System.out.println("Texts on it: " + texts);
        System.out.println("Screenshot: " + png);
        assertEquals("se.pridatra.android.client.activity.SetupActivity", shown.getClass().getName());
        assertTrue(texts.toString(), texts.contains("Welcome") && texts.contains("Continue"));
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
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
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

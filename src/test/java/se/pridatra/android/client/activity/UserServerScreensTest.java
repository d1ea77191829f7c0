package se.pridatra.android.client.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.model.Place;
import se.pridatra.util.ByteStore;
import standin.programserver.ProgramServer;

/** The screens whose jobs the program server's User, Report and Ad servlets answer, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class UserServerScreensTest {
    private ProgramServer server;

    @Before
    public void beginBehindTheCheck() throws Exception {
        server = BehindTheCheck.begin();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, with the server's replies coming in, until done or 20 s have passed. */
    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The texts the screen shows (its dialogs aside) once it shows the one waited for. */
    private static List<String> waitForText(Activity screen, String text) throws InterruptedException {
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains(text));
        return texts(screen.getWindow().getDecorView());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** A favourite saved on the info screen goes up with the sync, and comes back to a device that lost it. */
    @Test
    public void savedFavouriteComesBackFromTheSync() throws Exception {
        Intent info = new Intent(RuntimeEnvironment.getApplication(), EditInfoActivity.class);
        info.putExtra("Destination", ObjectStash.store(new Place()));
        EditInfoActivity edit = open(EditInfoActivity.class, info).get();
        ((EditText) edit.findViewById(R.id.nameEdit)).setText("Harbour office");
        edit.findViewById(R.id.saveButton).performClick();
        open(FavouritesActivity.class);
        waitFor(() -> server.getRequests().toString().contains("destSync23"));
        waitFor(() -> FavouritesManager.getStore().getActive(0).locked);

        ByteStore.remove(3);
        FavouritesManager.getInstance().reload();
        List<String> texts = waitForText(open(FavouritesActivity.class).get(), "Harbour office");
        assertTrue(texts.toString(), texts.contains("Harbour office"));
    }
}

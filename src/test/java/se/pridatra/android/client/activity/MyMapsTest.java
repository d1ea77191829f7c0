package se.pridatra.android.client.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.platform.FileStorage;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.palette.api.AppServices;
import standin.programserver.ProgramServer;

/** My maps: the map partitions the server lists, chosen, downloaded and shown as installed; the screen without the memory card. */
@RunWith(RobolectricTestRunner.class)
public class MyMapsTest {
    private static final String ANDROID_ID = "9774d56d682e549c";
    private ProgramServer server;

    @Before
    public void begin() throws Exception {
        // A phone has its storage mounted and an Android id; Robolectric's starts without either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                ANDROID_ID);
        server = BehindTheCheck.begin();
    }

    @After
    public void end() {
        BehindTheCheck.end(server);
    }

    @Test
    public void twoChosenMapsAreDownloadedStoredWhereReadAndShownAsInstalled() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ActivityController<MyMapsActivity> maps = Robolectric.buildActivity(MyMapsActivity.class).setup();
        MyMapsSelectActivity select = openSelect(maps);
        assertEquals(Arrays.asList("Denmark", "800 bytes", "Norway", "2 kB", "Sweden", "4 kB"), rows(select));

        check(select, "Denmark");
        check(select, "Sweden");
        select.findViewById(R.id.button1).performClick();
        assertTrue(select.isFinishing());
        // The download runs in the background; My maps comes back once it has ended.
        for (int i = 0; i < 500 && (downloads() < 3 || maps.get().hybridHelper.getDownloading()); i++) {
            Thread.sleep(20);
        }
        assertFalse(maps.get().hybridHelper.getDownloading());
        maps.resume();
        for (int i = 0; i < 100 && !rows(maps.get()).contains("Sweden"); i++) {
            idle();
        }

        assertEquals(Arrays.asList("Denmark", "800 bytes", "Sweden", "4 kB", "Download maps"), rows(maps.get()));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), HybridSettings.getRoot());
        File stored = new File(HybridSettings.getRoot(), HybridSettings.getCacheDirectory());
        for (String name : new String[] { "dk/4.map", "se/1.map", "se/2.map" }) {
            assertArrayEquals(name, served(name), Files.readAllBytes(new File(stored, name).toPath()));
        }
        assertFalse(new File(stored, "no").exists());
        assertEquals(ANDROID_ID, HybridSettings.getStorageName());
    }

    @Test
    public void aChoiceLargerThanTheFreeSpaceShowsTheProgramsMessage() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 1, 1);
        MyMapsSelectActivity select = openSelect(Robolectric.buildActivity(MyMapsActivity.class).setup());
        check(select, "Sweden");
        select.findViewById(R.id.button1).performClick();

        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(select.getString(R.string.text_898), shadowOf(refused).getMessage().toString());
        assertFalse(select.isFinishing());
        assertEquals(0, downloads());
    }

    @Test
    public void withoutTheMemoryCardTheScreenSaysSo() throws Exception {
        // The card is taken out, and the system tells the program so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        idle();
        MyMapsActivity maps = Robolectric.buildActivity(MyMapsActivity.class).setup().get();
        TextView error = maps.findViewById(R.id.text1);
        int shown = error.getVisibility();
        // The card back for the tests after this one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((FileStorage) AppServices.storage).updateStorageState();

        assertEquals(View.VISIBLE, shown);
        assertEquals(maps.getString(R.string.HYBRID_MEMORYCARD_NOT_AVAILABLE), error.getText().toString());
    }

    @Test
    public void theListFromTheLoaderThreadClosesTheLoadingDialogOnTheUiThread() throws Exception {
        ActivityController<MyMapsActivity> screen = Robolectric.buildActivity(MyMapsActivity.class).create();
        MyMapsActivity maps = screen.get();
        ProgressDialog loading = maps.progressDialog;
        assertTrue(loading.isShowing());
        // The map helper reports the maps from its loader thread, while the UI thread may be
        // showing a dialog in the same field.
        Thread loader = new Thread(() -> maps.onMapsChanged(null));
        loader.start();
        loader.join();
        assertSame(loading, maps.progressDialog);

        idle();
        assertNull(maps.progressDialog);
        assertFalse(loading.isShowing());
        assertEquals(Arrays.asList("Download maps"), rows(maps));
    }

    /** Waits for the list, taps its Download maps row and opens the screen it starts. */
    private MyMapsSelectActivity openSelect(ActivityController<MyMapsActivity> screen) throws Exception {
        MyMapsActivity maps = screen.get();
        ListView list = maps.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && !rows(maps).contains("Download maps"); i++) {
            idle();
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof DownloadMapsItem) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent next = shadowOf(maps).getNextStartedActivityForResult().intent;
        screen.pause();
        MyMapsSelectActivity select = Robolectric.buildActivity(MyMapsSelectActivity.class, next).setup().get();
        for (int i = 0; i < 100 && rows(select).isEmpty(); i++) {
            idle();
        }
        return select;
    }

    /** The texts of the screen's list rows. */
    private static List<String> rows(BaseActivity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] { R.id.text1, R.id.text2 }) {
                TextView text = list.getChildAt(i).findViewById(id);
                if (text != null && text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                    texts.add(text.getText().toString());
                }
            }
        }
        return texts;
    }

    /** Ticks the box of the row with the title. */
    private static void check(MyMapsSelectActivity select, String title) {
        ListView list = select.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString())) {
                list.getChildAt(i).findViewById(R.id.checkbox1).performClick();
            }
        }
    }

    private int downloads() {
        return (int) server.getRequests().stream().filter(request -> request.startsWith("Hybrid?cmd=download&")).count();
    }

    /** The file as the stand-in serves it. */
    private static byte[] served(String name) throws Exception {
        return ProgramServer.class.getResourceAsStream("hybrid/" + name).readAllBytes();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}

package se.pridatra.android.client.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.util.BitmapTile;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.hybrid.HybridMap;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Address;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.TileRef;
import se.pridatra.android.client.platform.FileStorage;
import se.pridatra.palette.api.AppServices;
import standin.programserver.ProgramServer;

/** My maps: the map partitions the server lists, chosen, downloaded, shown as installed and deleted; the screen without the memory card. */
@RunWith(RobolectricTestRunner.class)
public class MyMapsTest {
    private static final String ANDROID_ID = "9774d56d682e549c";
    private ProgramServer server;
    private boolean nativeGraphics;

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
        if (nativeGraphics) {
            // This test's sandbox is StartTest's too, whose first run finds the program unstarted,
            // as a new process does: without settings, the core's next start builds it anew.
            Core.getInstance().settings = null;
        }
    }

    @Test
    public void aChoiceLargerThanTheFreeSpaceShowsTheProgramsMessage() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1, 0, 0);
        MyMapsSelectActivity select = openSelect(Robolectric.buildActivity(MyMapsActivity.class).setup());
        click(select, "Sweden", R.id.checkbox1);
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoChosenMapsAreDownloadedAndOneDeletedTheOtherDrawsTheMapsTilesAndGivesAddresses() throws Exception {
        nativeGraphics = true;
        // The account has the offline map (feature 15); with nothing downloaded it is off.
        UserSettings.getInstance().hasHbrd = true;
        assertFalse(HybridSettings.isEnabled());
        ActivityController<MyMapsActivity> maps = download(Arrays.asList("Denmark", "3 kB", "Norway", "3 kB", "Sweden", "3 kB"),
                "Norway", "Sweden");
        // Stored where the program reads them, as served, and shown as installed: the root tiles
        // of the two datasets, which every map names, and each map's own tiles.
        assertEquals(Arrays.asList("Norway", "3 kB", "Sweden", "3 kB", "Download maps"), rows(maps.get()));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), HybridSettings.getRoot());
        File stored = new File(HybridSettings.getRoot(), HybridSettings.getCacheDirectory());
        String[] names = { "Base0/1.rlib", "Transportation0/1.rlib", "Base0/2.rlib", "Transportation0/2.rlib", "Base0/3.rlib", "Transportation0/3.rlib" };
        for (String name : names) {
            assertArrayEquals(name, served(name), Files.readAllBytes(new File(stored, name).toPath()));
        }
        assertFalse(new File(stored, "Base0/4.rlib").exists());
        // Sweden deleted (manage, its row's delete button, yes): its own tiles go, the root tiles
        // that Norway names too stay.
        maps.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_manage));
        for (int i = 0; i < 100 && !rows(maps.get()).contains("Sweden"); i++) {
            idle();
        }
        click(maps.get(), "Sweden", R.id.buttonLayout1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && new File(stored, names[2]).exists(); i++) {
            idle();
        }
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], i / 2 != 1, new File(stored, names[i]).exists());
        }
        assertEquals(ANDROID_ID, HybridSettings.getStorageName());
        // The style names the map folder under "sdcard", the storage's name on a phone
        // (HybridSettings' first root); here it is a link to the storage, relative to the directory
        // the program runs in, as on a phone.
        Path sdcard = Paths.get("sdcard");
        Files.deleteIfExists(sdcard);
        Files.createSymbolicLink(sdcard, Environment.getExternalStorageDirectory().toPath());
        try {
            GeoPoint onHarbourStreet = new GeoPoint(59.9125f, 10.7440f);
            GeoPoint inTheFjord = new GeoPoint(59.9040f, 10.7400f);
            Core.getInstance().events.setLastPosition(new GpsFix(onHarbourStreet), 0);

            // Back leaves managing, and Back again asks whether to use the downloaded maps: "Use
            // My maps" turns the offline map on and closes My maps.
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            maps.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
            maps.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
            AlertDialog use = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(maps.get().getString(R.string.HYBRID_USE_MY_MAPS), use.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            use.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(maps.get().isFinishing());
            assertTrue(HybridSettings.isEnabled());

            // The map screen, as the user comes back to it: it waits with "Loading" until the
            // offline map, closed by the download, is open again.
            ShowMapActivity screen = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
            ProgressDialog loading = screen.progressDialog;
            assertEquals(screen.getString(R.string.GENERAL_LOADING), shadowOf(loading).getTitle().toString());
            for (int i = 0; i < 200 && (loading.isShowing() || !HybridMap.getInstance().isMapReady()); i++) {
                idle();
            }
            assertFalse(loading.isShowing());
            assertTrue(HybridMap.getInstance().hasMap());
            assertTrue(HybridMap.getInstance().isMapReady());

            // The map screen's tiles come from Norway's map: white where the dataset has Harbour
            // Street, which a tile of the fjord's open water does not have.
            float scale = 50000f;
            Bitmap road = tileAt(onHarbourStreet, scale);
            Bitmap water = tileAt(inTheFjord, scale);
            assertEquals(Color.WHITE, pixelAt(road, onHarbourStreet, scale));
            assertNotEquals(Color.WHITE, pixelAt(water, inTheFjord, scale));
            assertFalse(road.sameAs(water));

            // The address of a position on a road, from the downloaded map.
            final Address[] found = new Address[1];
            ServerRequest.createPositionUpdate(onHarbourStreet, new Responses() {
                @Override
                public void onResultReceived(ServerRequest request, int type, Object result) {
                    found[0] = (Address) result;
                }
            });
            for (int i = 0; i < 200 && found[0] == null; i++) {
                Thread.sleep(10);
            }
            assertEquals("Harbour Street", found[0].getStreet());
            assertEquals("Oslo", found[0].getCity());
            assertEquals("Sentrum", found[0].getDistrict());
        } finally {
            // Off again, as the other tests find it, and no screen's handler left with the map.
            HybridMap.getInstance().setHandler(null);
            HybridSettings.setEnabled(false);
            UserSettings.getInstance().hasHbrd = false;
            Files.delete(sdcard);
        }
    }

    /** The tile the map screen's tile request gets for the view centred at the point. */
    private static Bitmap tileAt(GeoPoint point, float scale) throws Exception {
        final List<TileRef> tiles = new ArrayList<TileRef>();
        final boolean[] done = new boolean[1];
        ServerRequest.createTilesRequest(point, scale, 256, 256, false, null, null, false, 0f, null, new Responses() {
            @Override
            public void onResultReceived(ServerRequest request, int type, Object result) {
                if (result instanceof TileRef) {
                    tiles.add((TileRef) result);
                } else if (result == null) {
                    done[0] = true;
                }
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
        }
        int x = BitmapTile.toPixels(point.longitude, scale) / 256;
        int y = BitmapTile.latToPixelY(point.latitude, scale) / 256;
        for (TileRef tile : tiles) {
            if (tile.getTile().tileX == x && tile.getTile().tileY == y) {
                return ((RecyclableBitmap) tile.getTile().image).getBitmap();
            }
        }
        throw new AssertionError("no tile " + x + "," + y + " in " + tiles.size());
    }

    /** The colour of the tile's pixel at the point, as ARGB (the tile's rows run north to south). */
    private static int pixelAt(Bitmap tile, GeoPoint point, float scale) {
        return tile.getPixel(BitmapTile.toPixels(point.longitude, scale) % 256, 255 - BitmapTile.latToPixelY(point.latitude, scale) % 256);
    }

    /** A listener that takes results; errors fail. */
    private abstract static class Responses implements ResponseListener {
        @Override
        public void onRequestError(ServerRequest request, int type, byte code, Object result) {
            throw new AssertionError("request " + type + " failed: " + code);
        }
    }

    /**
     * Chooses the maps of the titles in My maps (whose list must be the one given) and waits
     * until they are downloaded and listed as installed.
     */
    private ActivityController<MyMapsActivity> download(List<String> listed, String... titles) throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ActivityController<MyMapsActivity> maps = Robolectric.buildActivity(MyMapsActivity.class).setup();
        MyMapsSelectActivity select = openSelect(maps);
        assertEquals(listed, rows(select));
        for (String title : titles) {
            click(select, title, R.id.checkbox1);
        }
        select.findViewById(R.id.button1).performClick();
        assertTrue(select.isFinishing());
        // The download runs in the background; My maps comes back once it has ended.
        for (int i = 0; i < 500 && (downloads() < 2 * titles.length || maps.get().hybridHelper.getDownloading()); i++) {
            Thread.sleep(20);
        }
        assertFalse(maps.get().hybridHelper.getDownloading());
        maps.resume();
        for (int i = 0; i < 100 && !rows(maps.get()).contains(titles[titles.length - 1]); i++) {
            idle();
        }
        return maps;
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

    /** Clicks the view of the row with the title (its box, or its delete button). */
    private static void click(BaseActivity screen, String title, int id) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text1);
            if (text != null && title.equals(text.getText().toString())) {
                list.getChildAt(i).findViewById(id).performClick();
            }
        }
    }

    private int downloads() {
        return (int) server.getRequests().stream().filter(request -> request.startsWith("Hybrid?cmd=download&")).count();
    }

    /** The file as the stand-in serves it. */
    private byte[] served(String name) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/maps/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    @Test
    public void aLookupWhereNoMapIsDownloadedEndsAtOnceAndTheNextGivesItsRoad() throws Exception {
        UserSettings.getInstance().hasHbrd = true;
        download(Arrays.asList("Denmark", "3 kB", "Norway", "3 kB", "Sweden", "3 kB"), "Norway", "Sweden");
        // The offline map's root is "sdcard", the storage's name on a phone: here a link to it.
        Path sdcard = Paths.get("sdcard");
        Files.deleteIfExists(sdcard);
        Files.createSymbolicLink(sdcard, Environment.getExternalStorageDirectory().toPath());
        try {
            HybridSettings.setEnabled(true);
            final Address[] found = new Address[1];
            Responses answer = new Responses() {
                @Override
                public void onResultReceived(ServerRequest request, int type, Object result) {
                    found[0] = (Address) result;
                }
            };
            // In Copenhagen: the root tiles name Denmark's tiles, which are not downloaded, so
            // nothing is there and the lookup answers no address.
            long asked = System.currentTimeMillis();
            ServerRequest.createPositionUpdate(new GeoPoint(55.6775f, 12.5850f), answer);
            // A lookup asked while another runs is dropped: the road's is asked until one runs,
            // for up to the 20 s.
            GeoPoint onHarbourStreet = new GeoPoint(59.9125f, 10.7440f);
            for (int i = 0; i < 2000 && found[0] == null; i++) {
                ServerRequest.createPositionUpdate(onHarbourStreet, answer);
                Thread.sleep(10);
            }
            // before the 20 s a query waits for a missing tile are up
            assertTrue(System.currentTimeMillis() - asked < 20000);
            assertEquals("Harbour Street", found[0].getStreet());
        } finally {
            HybridSettings.setEnabled(false);
            UserSettings.getInstance().hasHbrd = false;
            Files.delete(sdcard);
        }
    }
}

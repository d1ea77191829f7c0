package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.StartTest.texts;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.pridatra.android.client.BehindTheCheck;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.StartTest;
import se.pridatra.android.client.fragment.PopupDialog;
import se.pridatra.android.client.location.LocationHandler;
import se.pridatra.android.client.platform.CalendarTime;
import se.pridatra.android.client.report.ReportDataSource;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.gps.Core;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;
import se.pridatra.model.Report;
import se.pridatra.util.ByteStore;
import se.pridatra.util.Utils;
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
        BehindTheCheck.end(server);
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
        waitFor(() -> texts(screen).contains(text));
        return texts(screen);
    }

    /** The message of the dialog shown last, or null. */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** A favourite saved on the info screen goes up with the sync, and comes back to a device that lost it. */
    @Test
    public void savedFavouriteComesBackFromTheSync() throws Exception {
        Intent info = new Intent(RuntimeEnvironment.getApplication(), EditInfoActivity.class);
        // A place with its position, as the program's places have (the history of places added
        // compares positions).
        Place harbour = new Place();
        harbour.position = new GeoPoint(5932500, 1807500);
        info.putExtra("Destination", ObjectStash.store(harbour));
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
        // No favourite of this test is left for the tests after.
        for (Place stored; (stored = FavouritesManager.getStore().findEquivalent(harbour)) != null;) {
            FavouritesManager.getStore().removeActive(stored);
        }
    }

    /** The help lists the server's questions, its wait closed; a question opens its answer. */
    @Test
    public void faqListsTheQuestionsAndOpensAnAnswer() throws Exception {
        FaqActivity faq = open(FaqActivity.class).get();
        String question = "How do I change the voice?";
        assertTrue(waitForText(faq, question).toString(), texts(faq).contains(question));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ListView list = faq.findViewById(android.R.id.list);
        list.performItemClick(null, 2, 0);
        FaqInfoActivity answer = open(FaqInfoActivity.class, shadowOf(faq).getNextStartedActivity()).get();
        assertEquals(Arrays.asList(question, "Answer",
                "Go to Settings, Sound, and pick another voice. The new voice is downloaded the next time you navigate."),
                texts(answer).subList(0, 3));
    }

    /**
     * A malformed address is refused; the address saved on the profile is the one the profile
     * shows when opened again, as setup opens it, which leads home on back. The waits for the
     * profile and for the save close with their answers.
     */
    @Test
    public void profileKeepsTheAddressSavedAndRefusesAMalformedOne() throws Exception {
        MyProfileActivity profile = open(MyProfileActivity.class, profileIntent()).get();
        waitFor(() -> server.getRequests().toString().contains("subscriptioninfo11"));
        // The profile fills in once it comes, its wait closed.
        TextView login = profile.findViewById(R.id.login_text);
        waitFor(() -> login.getText().length() > 0);
        assertNull(profile.progressDialog);
        EditText typed = profile.findViewById(R.id.email_edit);
        typed.setText("not an address");
        profile.findViewById(R.id.save_button).performClick();
        assertEquals(profile.getString(R.string.INFO_PLEASE_ENTER_A_VALID_EMAIL_ADRESS), dialogMessage());
        typed.setText("driver@example.com");
        profile.findViewById(R.id.save_button).performClick();
        waitFor(() -> String.valueOf(dialogMessage()).contains("driver@example.com"));
        assertNull(profile.progressDialog);

        MyProfileActivity again = open(MyProfileActivity.class, profileIntent().putExtra("goToHome", true)).get();
        EditText email = again.findViewById(R.id.email_edit);
        waitFor(() -> email.getText().toString().equals("driver@example.com"));
        assertEquals("driver@example.com", email.getText().toString());
        again.onBackPressed();
        assertEquals(ShowMapActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent profileIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class).putExtra("makeRequest", true);
    }

    /** The shop's row shows the price of its cheapest product, and the product list each product's price. */
    @Test
    public void shopShowsThePrices() throws Exception {
        PurchaseManager.getInstance().reset();
        ShopActivity shop = open(ShopActivity.class).get();
        List<String> texts = waitForText(shop, "Spoken turn-by-turn guidance");
        assertEquals(texts.toString(), Arrays.asList("Spoken turn-by-turn guidance", "49 SEK (more than one)"), texts.subList(1, 3));
        ((ListView) shop.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        ShopProductActivity products = open(ShopProductActivity.class, shadowOf(shop).getNextStartedActivity()).get();
        assertEquals(Arrays.asList("Navigation, 1 month (49 SEK)", "Navigation, 12 months (399 SEK)"), texts(products).subList(0, 2));
    }

    /**
     * The Amazon build: the store's stand-in is available, so the shop asks for its products and
     * offers it to pay with; the store chosen is confirmed before the purchase starts.
     */
    @Test
    public void amazonBuildOffersTheAmazonStore() throws Exception {
        Core.getInstance().settings = StartTest.settingsFor(server, "configBuildSuffix", "AMAZAPPSTORE");
        open(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        PurchaseManager.getInstance().reset();
        ShopActivity shop = open(ShopActivity.class).get();
        waitForText(shop, "Spoken turn-by-turn guidance");
        assertTrue(server.getRequests().toString().contains("amazon=1"));
        ((ListView) shop.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        ShopProductActivity products = open(ShopProductActivity.class, shadowOf(shop).getNextStartedActivity()).get();
        ((ListView) products.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ShopPaymentActivity payment = open(ShopPaymentActivity.class, shadowOf(products).getNextStartedActivity()).get();
        assertTrue(texts(payment).toString(), texts(payment).contains("Amazon Appstore"));

        // The store chosen is confirmed before the purchase starts.
        ListView methods = payment.findViewById(android.R.id.list);
        int amazon = 0;
        while (!"Amazon Appstore".equals(((RowItem) methods.getAdapter().getItem(amazon)).getTitle())) {
            amazon++;
        }
        shadowOf(payment).clearNextStartedActivities();
        methods.performItemClick(null, amazon, amazon);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertNull(shadowOf(payment).getNextStartedActivity());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShopPurchaseInProgressActivity.class.getName(),
                shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
    }

    /** The map screen asks for the news when it shows: the server's popup opens over it and closes with its button. */
    @Test
    public void newsPopupOpensOverTheMap() throws Exception {
        Core.getInstance().preferences.enabledByDefaultOption = true;
        ShowMapActivity map = NavigationDrawerTest.mapScreen();
        waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("popupDialog") != null);
        PopupDialog popup = (PopupDialog) map.getSupportFragmentManager().findFragmentByTag("popupDialog");
        Button close = popup.getView().findViewById(R.id.positiveButton);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isRemoving() || !popup.isAdded());
        assertFalse(Core.getInstance().preferences.enabledByDefaultOption);
    }

    /**
     * The account page lists the products the server offers after its own rows, its wait closed. A key typed on
     * the registration screen that it opens: the server refuses it, and the wait closes. After that screen closes, the code screen refuses an empty or malformed
     * code itself, and a code entered for a product gets the server's answer (68, refused), its wait closed.
     */
    @Test
    public void aRefusedKeyClosesTheRegistrationWaitAndThenTheCodeScreenGetsTheServersAnswer() throws Exception {
        ActivityController<MyWisepilotActivity> account = open(MyWisepilotActivity.class);
        List<String> texts = waitForText(account.get(), "Navigation Norway, 12 months");
        assertEquals(texts.toString(), Arrays.asList("Navigation, 1 month", "Navigation, 12 months", "Speed cameras, 12 months",
                "Navigation Norway, 12 months"), texts.subList(2, 6));
        assertNull(account.get().progressDialog);
        ListView rows = account.get().findViewById(R.id.account_list);
        rows.performItemClick(null, 1, 0);
        account.pause();
        ActivityController<RegisterActivity> register = open(RegisterActivity.class, shadowOf(account.get()).getNextStartedActivity());
        ((EditText) register.get().findViewById(R.id.licenseKeyEditText)).setText("ABCDE12345-FGHIJ");
        register.get().findViewById(R.id.registerButton).performClick();
        String refused = Utils.errorMessage((byte) 68, null);
        waitFor(() -> refused.equals(dialogMessage()));
        assertEquals(refused, dialogMessage());
        assertNull(register.get().progressDialog);
        AlertDialog keyRefused = ShadowAlertDialog.getLatestAlertDialog();
        register.get().onBackPressed();
        register.pause();
        account.resume();
        register.stop().destroy();

        rows.performItemClick(null, 2, 0);
        EnterCodeActivity code = open(EnterCodeActivity.class, shadowOf(account.get()).getNextStartedActivity()).get();
        // An empty code and one whose checksum does not hold are refused on the device.
        String wrong = code.getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE);
        code.findViewById(R.id.submitButton).performClick();
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wrong, dialogMessage());
        empty.dismiss();
        ((EditText) code.findViewById(R.id.enterCodeField)).setText("1100000000ABCDEFGHIJ");
        code.findViewById(R.id.submitButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != empty && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(wrong, dialogMessage());
        ((EditText) code.findViewById(R.id.enterCodeField)).setText("ABCDE12345");
        code.findViewById(R.id.submitButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != keyRefused && refused.equals(dialogMessage()));
        assertTrue(server.getRequests().toString().contains("cmd=upgrade4"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != keyRefused);
        assertEquals(refused, dialogMessage());
        // The code screen's wait is closed with the answer.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** My trips lists the user's trips, newest first; a trip's kind changed on its page shows in the list. */
    @Test
    public void myTripsListsTheTripsAndOneIsEdited() throws Exception {
        String[] kinds = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.mytrips_filter);
        MyTripsActivity trips = open(MyTripsActivity.class).get();
        waitFor(() -> texts(trips).toString().contains(kinds[1]));
        List<String> before = texts(trips);
        assertTrue(before.toString(), before.get(0).startsWith(kinds[0]) && before.get(2).startsWith(kinds[1]));

        ListView list = trips.findViewById(R.id.my_trips_list);
        trips.onTripButtonClick((MyTripsItem) list.getAdapter().getItem(1));
        Intent opened = shadowOf(trips).getNextStartedActivity();
        EditTripActivity edit = open(EditTripActivity.class, opened).get();
        EditText comment = edit.findViewById(R.id.tripreport_edit_comment);
        waitFor(() -> comment.getText().toString().equals("To the office"));
        ((Spinner) edit.findViewById(R.id.tripreport_change_type)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.tripreport_save_comment).performClick();
        waitFor(edit::isFinishing);
        shadowOf(trips).receiveResult(opened, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> texts(trips).get(2).startsWith(kinds[3]));
        assertTrue(texts(trips).toString(), texts(trips).get(2).startsWith(kinds[3]));
    }

    /** A map report sent from the report list is taken by the server and leaves the list. */
    @Test
    public void sentMapReportLeavesTheList() throws Exception {
        ReportDataSource reports = new ReportDataSource(RuntimeEnvironment.getApplication());
        reports.open();
        Report report = new Report(-1, 2);
        report.setPosition(new GeoPoint(59.3293f, 18.0686f));
        report.setTimeStamp(new CalendarTime(1765700000000L));
        report.setMessageIndex(1);
        report.setMessage("The bridge is closed");
        reports.save(report);

        ReportActivity screen = open(ReportActivity.class).get();
        ListView list = screen.findViewById(R.id.report_list);
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        row.findViewById(R.id.buttonLayout1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(server.getRequests().toString().contains("Report?cmd=reportMapIssue"));
        assertEquals(0, reports.countUnsent());
    }

    /** Logging out of the map-report account on the report list: the list offers to log in, then and when opened again. */
    @Test
    public void loggedOutOfTheMapReportAccountStaysOut() throws Exception {
        ReportActivity screen = open(ReportActivity.class).get();
        waitFor(() -> screen.listLoaded);
        assertEquals(View.GONE, screen.findViewById(R.id.log_in_button).getVisibility());
        screen.findViewById(R.id.log_out_button).performClick();
        waitFor(() -> screen.findViewById(R.id.log_in_button).getVisibility() == View.VISIBLE);
        assertTrue(server.getRequests().toString().contains("User?cmd=socNetResetReq&rec=4"));

        ReportActivity again = open(ReportActivity.class).get();
        waitFor(() -> again.listLoaded);
        assertEquals(View.VISIBLE, again.findViewById(R.id.log_in_button).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.log_out_button).getVisibility());
    }

    /** The reports of the requests made go up to the server once the program has been idle a while, and leave the queue. */
    @Test
    public void requestReportsGoUpOnceIdle() throws Exception {
        ByteStore.remove(10);
        LocationHandler before = BaseActivity.tracker;
        BaseActivity.tracker = BaseActivity.createTracker(open(FaqActivity.class).get());
        try {
            for (int i = 0; i < 5; i++) {
                FaqActivity faq = open(FaqActivity.class).get();
                waitForText(faq, "How do I change the voice?");
            }
            waitFor(() -> ByteStore.load(10) != null);
            assertTrue(server.getRequests().toString().contains("User?cmd=dmd"));
            assertEquals(0, ByteBuffer.wrap(ByteStore.load(10)).getShort());
        } finally {
            BaseActivity.tracker.stopGpsThread();
            BaseActivity.tracker = before;
        }
    }

    /** A user the server was not told of gets 61, shown with its text, the help's wait closed. */
    @Test
    public void unknownUserIsShownAccountNotActive() throws Exception {
        Core.getInstance().network.userCode = "OTHERUSER0";
        open(FaqActivity.class);
        waitFor(() -> String.valueOf(dialogMessage()).startsWith("Your account"));
        String shown = dialogMessage();
        assertTrue(shown, shown.startsWith("Your account is not active.") && !shown.contains("Invalid resourceId"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}

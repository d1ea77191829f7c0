package se.pridatra.android.client.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Objects;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.ActivityEventRouter;
import se.pridatra.android.client.ActivityTracker;
import se.pridatra.android.client.Application;
import se.pridatra.android.client.actionbar.CompatBarStyle;
import se.pridatra.android.client.actionbar.ExtendedNativeBarStyle;
import se.pridatra.android.client.actionbar.NativeBarStyle;
import se.pridatra.android.client.drawer.DrawerAdapter;
import se.pridatra.android.client.drawer.DrawerMenu;
import se.pridatra.android.client.drawer.MenuEntry;
import se.pridatra.android.client.fragment.PopupDialog;
import se.pridatra.android.client.location.LocationHandler;
import se.pridatra.android.client.location.ReplayLocationProvider;
import se.pridatra.android.client.util.ObjectIntPair;
import se.pridatra.android.client.util.MapRulerView;
import se.pridatra.android.client.util.PopupQueue;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.ServiceStateTracker;
import se.pridatra.android.client.widget.PridatraSlidingDrawer;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Place;
import se.pridatra.model.ServiceInfo;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.Utils;

/**
 * Base of the program's screens. The first screen to need the core starts it once, through
 * StartupTask and Application.initCore; the screens then go on. Also holds what the screens
 * share: the handlers that bring core and platform events to the screen in front, the location
 * tracker, dialogs and the navigation drawer.
 */
public class BaseActivity extends FragmentActivity implements ResponseListener {

    /**
     * Messages from the core and the platform to the screen in front: 2 an error (arg2 the code,
     * obj the text), 3 refreshed server data, 4 the debug-logging flag to store (obj Boolean), 8 a
     * message (obj its text).
     */
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            final BaseActivity activity = current;
            switch (msg.what) {
            case 2:
                if (activity != null) {
                    activity.onRequestError(null, -1, (byte) msg.arg2, msg.obj);
                }
                break;
            case 3:
                if (activity != null) {
                    activity.refreshView();
                }
                break;
            case 4:
                // The tracker repeats the message while the stored state disagrees.
                UserSettings.getInstance().debugLogging = ((Boolean) msg.obj).booleanValue();
                UserSettings.getInstance().scheduleSave();
                break;
            case 8:
                if (activity != null && msg.obj != null) {
                    activity.showInfoDialog(null, msg.obj.toString());
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Screen requests: 5 ends the wait of the screen in front, 9 queues a server popup (obj an
     * ObjectIntPair of its fields and type).
     */
    public static final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            final BaseActivity activity = current;
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            case 5:
                activity.dismissProgress();
                break;
            case 9:
                PopupQueue.getInstance().enqueue(activity, PopupDialog.newInstance((ObjectIntPair) msg.obj));
                break;
            default:
                break;
            }
        }
    };

    /** Registered for the phone's service state once the core has started. */
    public static ServiceStateTracker serviceStateTracker = null;

    /** The location source, made when the core has started; a recording replaces it. */
    public static LocationHandler tracker = null;

    /** The active network, as last seen by a screen coming to the front. */
    public static NetworkInfo network = null;

    /** True once the last screen of the task has closed. */
    public static boolean finished = false;

    /** The server version the map reported last. */
    static String serverVersion = null;

    /** The screen in front; the handlers deliver to it. */
    private static BaseActivity current = null;

    /** Set while StartupTask starts the core for this screen. */
    public boolean loading = false;

    /** The screen StartupTask opens once the core has started. */
    Intent launchIntent = null;

    /** Set when this screen waits for the core and is replaced once it has started. */
    public boolean finishing = false;

    public ProgressDialog progressDialog = null;

    /** The navigation drawer, when the layout has one. */
    public PridatraSlidingDrawer drawer = null;

    /** How the title bar is shown. */
    public Object barStyle = null;

    /** The place a route request is under way to. */
    public Place pendingDestination = null;

    private CharSequence subtitle = null;

    private DrawerAdapter drawerAdapter = null;
    private String screenName = null;
    private int screenChild = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finished = false;
        final ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            barStyle = new CompatBarStyle();
        } else if (getWindow().hasFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY)) {
            barStyle = new ExtendedNativeBarStyle();
        } else {
            barStyle = new NativeBarStyle();
        }
    }

    /**
     * True when the core runs. Else the core is started once, in the background, and false is
     * returned: this screen then waits and is opened again once the core has started.
     */
    public boolean ensureStarted() {
        final Application app = (Application) getApplication();
        if (isCoreStarted(app)) {
            bringToFront();
            return true;
        }
        finishing = true;
        if (launchIntent == null) {
            launchIntent = getIntent();
        }
        if (!loading && app.getCurrentActivity() == null) {
            new StartupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new Application[] { app });
        }
        return false;
    }

    /**
     * Hands this screen to the core's event router and tracker, which bring the server's answers
     * and the core's events to the screen in front.
     */
    private void bringToFront() {
        if (Core.getInstance().network.getDelegate() instanceof ActivityEventRouter) {
            ((ActivityEventRouter) Core.getInstance().network.getDelegate()).setActivity(this);
        }
        if (Core.getBackend() instanceof ActivityTracker) {
            ((ActivityTracker) Core.getBackend()).setActivity(this);
        }
    }

    private static boolean isCoreStarted(Application app) {
        if (app.getCurrentActivity() != null) {
            return false;
        }
        try {
            Core.getInstance();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The registration check once the core has started: without a stored, valid user code the
     * setup screen opens first, and opens the intent when setup is done.
     */
    static boolean isLaunchAllowed(BaseActivity activity, Intent intent) {
        if (Core.getInstance().network.loadStoredData()) {
            return true;
        }
        final String target = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (SetupActivity.class.getName().equals(target) || RegisterActivity.class.getName().equals(target)) {
            return true;
        }
        final Intent setup = new Intent(activity, SetupActivity.class);
        setup.putExtra("overrideIntent", intent);
        setup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(setup);
        return false;
    }

    static LocationHandler createTracker(BaseActivity activity) {
        return new LocationHandler((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Replaces the location source with the replay of a recorded log. */
    public static void playLocationRecording(String path) {
        if (tracker != null) {
            tracker.scheduleFlush();
        }
        tracker = new ReplayLocationProvider(path);
        tracker.startTracking();
    }

    /** Ends a replay and goes back to the device's own location. */
    public final void stopSimulation() {
        if (tracker instanceof ReplayLocationProvider) {
            tracker.scheduleFlush();
            ReplayLocationProvider.startGpsThread();
            tracker = createTracker(this);
            tracker.startTracking();
        }
    }

    /**
     * Runs a service the server offers: 1 and 11 are requests to the server, whose answer
     * ActivityCallbackAdapter turns into actions on the screen; 2 dials its number; 3 opens its
     * link.
     */
    static void activateService(BaseActivity activity, ServiceInfo service) {
        switch (service.kind) {
        case 1:
        case 11:
            final ServerRequest request = ServerRequest.createServiceRequest(service,
                    Core.getInstance().events.getLastPosition(), new ActivityCallbackAdapter(activity));
            activity.runRequest(null, activity.getString(R.string.GENERAL_PLEASE_WAIT), request);
            break;
        case 2:
            try {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + service.data)));
            } catch (Exception e) {
                activity.showInfoDialog(null, "Failed to make phone call");
            }
            break;
        case 3:
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(service.data)));
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        if (isCoreStarted((Application) getApplication())) {
            bringToFront();
        }
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            network = cm.getActiveNetworkInfo();
        }
        if (tracker != null) {
            tracker.startTracking();
        }
        PopupQueue.getInstance().restore(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop a while after the last screen leaves, unless another comes.
        if (tracker != null) {
            tracker.scheduleFlush();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current == this) {
            current = null;
        }
        if (isCoreStarted((Application) getApplication())) {
            if (Core.getInstance().network.getDelegate() instanceof ActivityEventRouter) {
                ((ActivityEventRouter) Core.getInstance().network.getDelegate()).clearActivity(this);
            }
            if (Core.getBackend() instanceof ActivityTracker) {
                ((ActivityTracker) Core.getBackend()).clearActivity(this);
            }
        }
        dismissProgress();
        if (isTaskRoot() && isFinishing()) {
            finished = true;
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        drawer = (PridatraSlidingDrawer) findViewById(R.id.menu_drawer);
        if (drawer != null) {
            final ListView list = (ListView) drawer.findViewById(R.id.menu_list);
            drawerAdapter = new DrawerAdapter(this, R.layout.composite_menu_item, new MenuItemClickListener(this));
            for (MenuEntry entry : DrawerMenu.buildMenu(this)) {
                drawerAdapter.addItem(entry);
            }
            list.setAdapter(drawerAdapter);
            list.setOnItemClickListener(new DrawerItemClickListener(this));
            selectScreen();
        }
    }

    /**
     * Names the screen in the drawer: the entry that opens the named screen is shown selected,
     * and its child at the given position (-1 for none).
     */
    public final void setScreenName(String name, int childPosition) {
        screenName = name;
        screenChild = childPosition;
        if (drawerAdapter != null) {
            selectScreen();
        }
    }

    private void selectScreen() {
        for (int i = 0; i < drawerAdapter.getCount(); i++) {
            final MenuEntry entry = (MenuEntry) drawerAdapter.getItem(i);
            if (screenName != null && screenName.equals(entry.getActivityTag())) {
                drawerAdapter.setSelection(i, screenChild);
                drawerAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && drawer != null) {
            drawer.toggle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A result for a receiver this screen added goes to onResultReceived; a result for an earlier
     * screen is handed on down the stack.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final ResultReceiver receiver = data != null ? ResultReceiverIntents.getFirstResultReceiver(data) : null;
        if (receiver == null) {
            return;
        }
        if (receiver.matchesActivity(this)) {
            ResultReceiverIntents.popResultReceiver(data);
            onResultReceived(receiver, requestCode, resultCode, data);
        } else {
            setResult(resultCode, data);
            finish();
        }
    }

    /** A result sent to this screen; true when it was used. */
    protected boolean onResultReceived(ResultReceiver client, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The receiver that the screen before this one handed on, for the screens this one opens. */
    public final ResultReceiver getResultReceiver() {
        return ResultReceiverIntents.getFirstResultReceiver(getIntent());
    }

    /**
     * Hands a picked object (a Place, or a ViewBase for "my position") to the screens that asked
     * for one: each receiver whose targets include its class is filled by its screen's static
     * onResultReceived(ResultReceiver, Object), and the results go back down the stack. False
     * when no screen asked for it.
     */
    protected final boolean sendResult(Object result) {
        final ResultReceiver[] receivers = ResultReceiverIntents.findResultReceivers(getIntent(), result.getClass());
        if (receivers.length == 0) {
            return false;
        }
        for (ResultReceiver receiver : receivers) {
            for (Class<?> c = receiver.getTargetClass(); c != null; c = c.getSuperclass()) {
                try {
                    final Method fill = c.getDeclaredMethod("onResultReceived", ResultReceiver.class, Object.class);
                    fill.setAccessible(true);
                    fill.invoke(null, receiver, result);
                    break;
                } catch (NoSuchMethodException e) {
                    // look in the screen's base class
                } catch (Exception e) {
                    AppServices.logger.logError("Failed to hand on a result", e);
                    break;
                }
            }
        }
        ResultReceiverIntents.finishWithResults(this);
        return true;
    }

    /** Sets the search type extra for the find screens. */
    public static void putSearchType(Intent intent, int type) {
        intent.putExtra("searchType", type);
    }

    /** Called when the core's data changed; screens redraw what they show. */
    public void refreshView() {
    }

    @Override
    public void onResultReceived(ServerRequest request, int requestType, Object data) {
        dismissProgress();
    }

    /** Ends any wait and shows the program's message for the error code. */
    @Override
    public void onRequestError(ServerRequest request, int requestType, byte errorCode, Object data) {
        dismissProgress();
        final String message = Utils.errorMessage(errorCode, data);
        if (message != null) {
            showInfoDialog(null, message);
        }
    }

    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message) {
        return ProgressDialog.show(context, title, message);
    }

    public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
    }

    /** A wait dialog, not yet shown. */
    public final ProgressDialog createProgressDialog(String title, String message) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        return dialog;
    }

    /** Shows the wait for a request; cancelling the wait cancels the request. */
    public final void runRequest(String title, String text, final ServerRequest request) {
        dismissProgress();
        progressDialog = showProgressDialog(this, title, text, true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (request != null) {
                    request.cancel();
                }
            }
        });
    }

    public void dismissProgress() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // An answer on the request's own thread can come before runRequest shows the wait:
            // the wait is closed on the UI thread, after the code that showed it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
            return;
        }
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                // the window is already gone
            }
            progressDialog = null;
        }
    }

    public final AlertDialog.Builder createDialog(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        return builder;
    }

    public final AlertDialog createAlertDialog(String title, String message, int buttonLabel) {
        return createAlertDialog(title, message, buttonLabel, null);
    }

    public final AlertDialog createAlertDialog(String title, String message, int buttonLabel,
            DialogInterface.OnClickListener listener) {
        return createDialog(title, message).setPositiveButton(buttonLabel, listener).create();
    }

    /** A dialog with two answers, not yet shown. */
    public final AlertDialog showChoiceDialog(String title, String message, int negativeLabel,
            DialogInterface.OnClickListener negative, int positiveLabel, DialogInterface.OnClickListener positive) {
        return createDialog(title, message).setNegativeButton(negativeLabel, negative)
                .setPositiveButton(positiveLabel, positive).create();
    }

    public final AlertDialog showChoiceDialog(String title, String message, int negativeLabel,
            DialogInterface.OnClickListener negative, int positiveLabel, DialogInterface.OnClickListener positive,
            DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = showChoiceDialog(title, message, negativeLabel, negative, positiveLabel, positive);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    /** A dialog with two answers whose labels the server gave, not yet shown. */
    public final AlertDialog showChoiceDialog(String title, String message, String negativeLabel,
            DialogInterface.OnClickListener negative, String positiveLabel, DialogInterface.OnClickListener positive) {
        return createDialog(title, message).setNegativeButton(negativeLabel, negative)
                .setPositiveButton(positiveLabel, positive).create();
    }

    /** A dialog with three answers, not yet shown. */
    public final AlertDialog showQuestionDialog(String title, String message, int negativeLabel,
            DialogInterface.OnClickListener negative, int neutralLabel, DialogInterface.OnClickListener neutral,
            int positiveLabel, DialogInterface.OnClickListener positive) {
        return createDialog(title, message).setNegativeButton(negativeLabel, negative)
                .setNeutralButton(neutralLabel, neutral).setPositiveButton(positiveLabel, positive).create();
    }

    /** Shows a message with an OK button; may be called from any thread. */
    public final void showInfoDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    createAlertDialog(title, message, R.string.BUTTON_OK).show();
                }
            }
        });
    }

    public final void showMessage(int resId) {
        showInfoDialog(null, getString(resId));
    }

    /** The screen that enters a code shows its own. */
    public void showMessage(String message) {
        showInfoDialog(null, message);
    }

    /** Title first, as in the other dialogs here; CharSequence keeps the shop screens' own String forms apart. */
    public final void showMessage(CharSequence title, CharSequence message) {
        showInfoDialog(Objects.toString(title, null), Objects.toString(message, null));
    }

    public final void showMessageDialog(String title, String message) {
        showInfoDialog(title, message);
    }

    /** CharSequence keeps the purchase screen's own String form apart. */
    public final void showError(CharSequence message) {
        showInfoDialog(null, Objects.toString(message, null));
    }

    public final void showError(String title, String message) {
        showInfoDialog(title, message);
    }

    public final void showErrorDialog(String title, String message) {
        showInfoDialog(title, message);
    }

    /** The number (the map passes -1) is not used. */
    public final void showErrorDialog(String title, String message, int code) {
        showErrorDialog(title, message);
    }

    /** Switches demo mode and keeps the setting. */
    public final void updateDemoMode(boolean on) {
        UserSettings.getInstance().setDemoMode(on);
        UserSettings.getInstance().scheduleSave();
    }

    /** The second line of the title bar. */
    public void setSubtitle(String text) {
        subtitle = text;
        showTitleExtension(text != null);
    }

    public final void showTitleExtension(boolean show) {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(show ? subtitle : null);
        }
    }

    /** Shows the map's scale: a ruler of the given width in pixels and its label. */
    public final void setScaleBar(final int pixels, final String label) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MapRulerView ruler = (MapRulerView) findViewById(R.id.map_ruler);
                if (ruler != null) {
                    ruler.getLayoutParams().width = pixels;
                    ruler.setRightInset(pixels);
                    ruler.requestLayout();
                }
                final TextView text = (TextView) findViewById(R.id.map_ruler_text);
                if (text != null) {
                    text.setText(label);
                }
            }
        });
    }

    public final void setServerVersion(String version) {
        serverVersion = version;
    }
}

/*
 * Runs the turn-by-turn guidance screen, which has two view states. State 1 puts the
 * GuidanceGLEngine renderer on the GL view and shows the instruction panel. State 2 puts the
 * NavigationGLEngine controller on the view and shows the map buttons and, usually, the bottom
 * bar. The renderer and the GL view post messages to uiHandler, which refreshes the speed and
 * remaining-time texts, the instruction panel, the lane strip, the zoom buttons and the via-point
 * and destination dialogs. The notification queue, held by Core as adTracker, calls back through
 * NotificationCallbacks to hide or restore the guidance panel and move the lane strip. On
 * recreation, onSaveInstanceState records dialogs, view state, detour and map center as bundle
 * values and ObjectStash keys, and onCreate restores them in a fixed order.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.ads.AdSpace;
import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.android.client.orientation.OrientationListener;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.platform.LocationTracker;
import se.pridatra.android.client.report.ReportComponent;
import se.pridatra.android.client.report.ReportType;
import se.pridatra.android.client.util.BitmapMemoryLog;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.LocalizedText;
import se.pridatra.android.client.util.NotificationCallbacks;
import se.pridatra.android.client.util.NotificationQueue;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.ViewBase;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.gps.Core;
import se.pridatra.gps.Navigation;
import se.pridatra.gps.Palette;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.PoiCategory;
import se.pridatra.model.Place;
import se.pridatra.model.RouteTrack;
import se.pridatra.route.guide.RoadEvent;
import se.pridatra.route.guide.Route;
import se.pridatra.tiles.TextInfo;
import se.pridatra.tiles.TrafficHeader;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.palette.api.AppServices;
import se.pridatra.util.SpeedWarner;
import se.pridatra.util.SpeedWarning;
import se.pridatra.util.Utils;

/**
 * Acts as a ResponseListener so that server replies come back through onResultReceived, and as
 * NotificationCallbacks so that the notification queue can reach back into the layout.
 */
public class GuidanceActivity extends BaseActivity implements ResponseListener, NotificationCallbacks {

    /**
     * Static, so every instance shares it; onCreate assigns it from UserSettings.getInstance(),
     * and the mute toggle, the reroute requests and the display code all read it through this
     * field.
     */
    protected static UserSettings settings;
    protected static HashMap<String, String> paramMap = new HashMap<>();
    protected static String lastMessage = "";
    /**
     * Static; shareRoute assigns it, and onResultReceived (type 24) and onStop dismiss it.
     */
    public static ProgressDialog progressDialog;
    public static float mapScale;
    /**
     * Static view state: 1 shows the renderer with the instruction panel, 2 shows the controller
     * with map buttons; onCreate resets it to 1 before applying any saved state, because a static
     * value can outlive the previous instance.
     */
    static int viewState = 1;
    private static TextView debugView;
    /**
     * The sensor manager and both sensors are fetched in onCreate; sensorListener is registered
     * for them in onResume and unregistered in onPause, so it only receives readings while the
     * activity is in the foreground.
     */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private OrientationListener sensorListener;
    private GLSurfaceViewTouch mapView;
    /**
     * Created in onCreate only when the user lacks advanced features and the route interstitial
     * space has a unit id; otherwise it stays null, and showReachedDestinationDialog only
     * dereferences it under that same pair of conditions.
     */
    com.google.android.gms.ads.e interstitialAd;
    ImageView laneView;
    ImageView junctionView;
    /**
     * Pixel size of one lane tile, taken from the intrinsic size of lane_bg_center;
     * createLaneBitmap multiplies laneWidth by the lane count to get the strip width.
     */
    int laneWidth;
    int laneHeight;
    private Matrix transformMatrix;
    private FrameLayout interstitialAdLayout;
    private TextView distanceText;
    private TextView arrivalText;
    private TextView timeText;
    private TextView speedView;
    Dialog menuDialog;
    AlertDialog moreMenuDialog;
    AlertDialog addStopDialog;
    AlertDialog viaPointMissedDialog;
    private AlertDialog reachedDestinationDialog;
    private String reachedDestinationMessage;
    private AlertDialog routeMessageDialog;
    Navigation navigation;
    GuidanceGLEngine mapRenderer;
    NavigationGLEngine mapController;
    /**
     * Gates showGuidanceMenu; it is cleared while a submenu is up or when state 2 is entered
     * without a bottom bar, and set again by a view-state change, the first radio button or an
     * add-stop choice.
     */
    private boolean menuAllowed = true;
    boolean isInitialized = true;
    /** A screen at most 700 pixels high; set by initViews. */
    private boolean smallScreen = false;
    /**
     * Set by onNotificationCount and cleared by onNotificationHidden; while set,
     * setGuidancePanelVisible keeps the guidance panel hidden.
     */
    public boolean notificationShowing = false;
    public boolean cameraWarningShown = false;
    AlertDialog shareDialog = null;
    /**
     * Row-major 3x3 values for transformMatrix: x is multiplied by -1 and y kept, which is a
     * horizontal mirror.
     */
    private float[] matrixValues = new float[]{-1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
    /**
     * Last lane array received through LANES_UPDATE, kept after the lane bitmap is built from it.
     */
    byte[] laneData = null;
    /**
     * Becomes true only when the route subtitle dialog is closed with OK; it is saved in the
     * bundle, so a rotation after OK does not show the dialog again.
     */
    boolean hasShownPedestrianInfo = false;
    private ReportComponent voiceController = null;
    private Button zoomInButton = null;
    private Button zoomOutButton = null;
    /**
     * Detour currently drawn in the avoid-traffic panel; setViewState clears it on every call, and
     * onSaveInstanceState stores it in ObjectStash so it can be fetched back by key.
     */
    private TrafficHeader detour = null;
    /**
     * Cache of the last drawn icons: index 0 is the current turn, index 1 the following one. An
     * equal event skips the bitmap work in updateInstructionPanel.
     */
    private RoadEvent[] instructionSigns = new RoadEvent[2];

    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the activity; onCreate hands it to both the renderer and the GL view, and each
     * case below runs on that thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GuidanceConstants.SPEED_UPDATE_TICK:
                    updateSpeedDisplay();
                    break;

                case GuidanceConstants.ROUTE_UPDATE_TICK: {
                    // The payload must be a RoadEvent array with at least two entries;
                    // updateGuidance reads its own turns from the navigator, so the entries only
                    // have to be present.
                    RoadEvent[] events = (RoadEvent[]) msg.obj;
                    updateGuidance(events[0], events[1]);
                    break;
                }

                case GuidanceConstants.LANES_UPDATE: {
                    // A null payload yields a null bitmap, which hides the lane view instead of
                    // showing a stale strip.
                    laneData = (byte[]) msg.obj;
                    Bitmap lanes = createLaneBitmap(laneData);
                    if (lanes != null) {
                        laneView.setImageBitmap(lanes);
                        laneView.setVisibility(View.VISIBLE);
                    } else {
                        laneView.setVisibility(View.GONE);
                    }
                    break;
                }

                case GuidanceConstants.DESTINATION_REACHED:
                    onDestinationReached();
                    break;

                case GuidanceConstants.VIA_POINT_MISSED:
                    showViaPointMissedDialog((Place) msg.obj);
                    break;

                case GuidanceConstants.VIA_POINT_REACHED:
                    showViaPointReachedDialog((Place) msg.obj);
                    break;

                case GuidanceConstants.ADJUST_ZOOM:
                    updateZoomButtons();
                    break;

                // performClick runs the same listener as a tap, so the zoom, the view position and
                // the button states all change together; zoomInButton and zoomOutButton are only
                // set once onCreate has run.
                case GuidanceConstants.PRESS_ZOOM_IN_BUTTON:
                    zoomInButton.performClick();
                    break;

                case GuidanceConstants.PRESS_ZOOM_OUT_BUTTON:
                    zoomOutButton.performClick();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds one tile per lane byte into a strip that is laneCount × laneWidth pixels wide and
     * laneHeight high, then scales it to the screen size. An empty array gives a width of 0, which
     * Bitmap.createBitmap rejects with an IllegalArgumentException, while a null array returns
     * null.
     */
    Bitmap createLaneBitmap(byte[] lanes) {
        Bitmap bitmap = null;
        if (lanes != null) {
            int laneCount = lanes.length;
            int width = laneCount * laneWidth;
            int height = laneHeight;
            Paint paint = new Paint();
            // ARGB_4444 keeps alpha for the transparent tile edges at half the memory of
            // ARGB_8888; BitmapMemoryLog counts every allocation and recycle made here.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            BitmapMemoryLog.markAllocated();
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(1.0F, 1.0F);
            Camera camera = new Camera();
            Matrix matrix = new Matrix();
            camera.save();
            camera.getMatrix(matrix);
            int centerX = (int) (width * 1.0F);
            int centerY = (int) (height * 1.0F);
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
            canvas.concat(matrix);
            camera.restore();
            canvas.scale(1.0F, 1.0F);
            canvas.translate(width * 0.0F, 0.0F);
            int x = 0;
            // Lanes are drawn from the last one to the first, left to right
            for (int i = laneCount - 1; i >= 0; i--) {
                // Index 0 ends up rightmost. For three lanes, lanes[2] is drawn at x=0 with the
                // left background, lanes[1] at laneWidth with the center one, and lanes[0] at
                // 2·laneWidth with the right one.
                byte lane = lanes[i];
                int background = R.drawable.lane_bg_center;
                // With a single lane, index 0 is also laneCount−1; the left background wins
                // because this branch is tested first.
                if (i == laneCount - 1) {
                    background = R.drawable.lane_bg_left;
                } else if (i == 0) {
                    background = R.drawable.lane_bg_right;
                }
                // Each background is decoded, drawn and recycled at once, so only one tile bitmap
                // is alive at a time besides the strip.
                Bitmap laneBitmap = BitmapFactory.decodeResource(getResources(), background);
                canvas.drawBitmap(laneBitmap, x, 0.0F, paint);
                laneBitmap.recycle();
                // Only bit 0 of a lane byte is read here; when it is set, lane_selected is drawn
                // over the background at the same x.
                if ((lane & 1) == 1) {
                    Bitmap selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lane_selected);
                    canvas.drawBitmap(selectedBitmap, x, 0.0F, paint);
                    selectedBitmap.recycle();
                }
                x = laneWidth + x;
            }
        }
        // Scale relative to a 1280 dp long screen side
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The factor is the longer screen side in pixels divided by 1280 dp worth of pixels. For
        // 1920×1080 at density 3.0 it is 1920 / 3840 = 0.5, which halves the strip; for 1280×800
        // at density 1.0 it is 1.0.
        float scale = (metrics.widthPixels > metrics.heightPixels
                ? (float) metrics.widthPixels
                : metrics.heightPixels)
                / (1280.0F * metrics.density);
        Bitmap scaledBitmap;
        if (bitmap != null) {
            // Scaling uses filter=false, so pixels are sampled without smoothing; the unscaled
            // strip is recycled right after, which is why both an allocation and a recycle are
            // logged.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (scale * bitmap.getHeight()), false);
            BitmapMemoryLog.markAllocated();
            BitmapMemoryLog.markRecycled();
            bitmap.recycle();
        } else {
            scaledBitmap = null;
        }
        return scaledBitmap;
    }

    /**
     * Feeds sample events straight into Core's adTracker as if they had arrived from the service.
     * The case numbers are list positions passed in from the more-menu click handler, so they line
     * up with that list's entries only through how many items the guidance_more array holds.
     */
    void showTestNotification(int item) {
        switch (item) {
            case 5: {
                SpeedWarning warning = new SpeedWarning(1, 70, 100, (byte) 50);
                Core.getInstance().adTracker.onEventAdded(warning);
                break;
            }
            case 6: {
                SpeedWarning warning = new SpeedWarning(0, 100, -1, (byte) 47);
                Core.getInstance().adTracker.onEventAdded(warning);
                break;
            }
            case 7: {
                SpeedWarning warning = new SpeedWarning(0, 70, 150, (byte) 50);
                Core.getInstance().adTracker.onEventAdded(warning);
                break;
            }
            case 8:
                // Hands an empty TrafficHeader to onStatus; any exception is only logged, and the
                // break inside each branch leaves the switch either way.
                try {
                    TrafficHeader detourInfo = new TrafficHeader();
                    Core.getInstance().adTracker.onStatus(detourInfo);
                    break;
                } catch (Exception e) {
                    Log.e("GuidanceActivity", "Failed to insert detour info");
                    break;
                }
            case 9: {
                TrafficMessage event = new TrafficMessage();
                // Kind and importance come from the debug settings, so the sample's look can be
                // changed without editing this code.
                event.kind = (byte) DebugSettings.getInstance(getApplicationContext()).getNotificationsType();
                event.shortDescription = "Reduced accessibility";
                event.endPos = 1100.0F;
                event.startPos = 400.0F;
                event.detail = "B1112 towards ICKLINGHAM: ICKLINGHAM A11 - ERISWELL A1065 Direction: One way";
                event.longDescription = "Animals on the road. One lane closed. Speed limit 70 km/h";
                event.importance = (byte) DebugSettings.getInstance(getApplicationContext()).getNotificationsSeverity();
                Core.getInstance().adTracker.onObjectAdded(event);
                break;
            }
            case 10: {
                TrafficMessage event = new TrafficMessage();
                event.startPos = 400.0F;
                event.endPos = 1100.0F;
                // Math.random() × 100 truncated to int gives an id from 0 to 99, so repeated taps
                // usually post distinct messages.
                event.messageId = (int) (Math.random() * 100.0);
                // With the fixed positions this is (1100 − 400) / 167 ≈ 4.19; multiplied by 3.6
                // and rounded it becomes the text "15" for the TextInfo.
                float flowSpeed = (event.endPos - event.startPos) / 167.0F;
                event.shortDescription = Utils.getString(868) + " "
                        + DebugSettings.getInstance(getApplicationContext()).getFlowText();
                // Debug severities above 2 map to importance 3, and all others, including 0 and 1,
                // map to 2.
                event.importance = (byte) (DebugSettings.getInstance(getApplicationContext()).getNotificationsSeverity() > 2 ? 3 : 2);
                try {
                    event.textInfo = new TextInfo("" + Math.round(flowSpeed * 3.6F));
                } catch (Exception e) {
                    AppServices.logger.logWarning("Missing road sign info: " + e);
                }
                Core.getInstance().adTracker.onObjectAdded(event);
                break;
            }
            case 11:
                Core.getInstance().adTracker.onDisconnected();
                break;
            default:
                break;
        }
    }

    /**
     * Flips quietMode on the shared settings; the mute button reads isMuted back right after to
     * set its selected state, and the menu's show listener does the same each time it opens.
     */
    void toggleMute(Context context) {
        settings.quietMode = !settings.quietMode;
    }

    boolean isMuted() {
        return settings.quietMode;
    }

    /**
     * Redraws the instruction area for the engine's guidance state. State 0 hides the panel.
     * States 2 and 4 show a plain instruction. State 3 shows full turn data with sign texts. The
     * two turn parameters are not read here; state 3 asks the navigator for its turns instead.
     */
    void updateGuidance(RoadEvent currentTurn, RoadEvent nextTurn) {
        Route route = navigation.getRoute();
        int state = navigation.getState();
        int distance = (int) navigation.getDistanceToEvent();
        String distanceString;
        // When the route is finished no distance string is made. In states 2 and 4 the fallback
        // below formats the distance anyway, while state 3 passes null, so the sign-info distance
        // text is hidden.
        if (route.finished) {
            distanceString = null;
        } else {
            distanceString = Utils.formatShortDistance((float) distance);
        }
        RoadEvent currentEvent = navigation.getCurrentEvent();
        switch (state) {
            case 0:
                findViewById(R.id.guidance_guide).setVisibility(View.GONE);
                break;
            case 2:
            case 4:
                findViewById(R.id.guidance_guide).setVisibility(View.VISIBLE);
                // Below 10 (in the units of getDistanceToEvent) the street line shows "turn text:
                // street" instead of the panel. For text "Turn left" and a blank label it shows
                // just "Turn left", and the break skips updateInstructionPanel.
                if (distance < 10) {
                    String turnText = currentEvent != null && currentEvent.text != null ? currentEvent.text : "";
                    String street = currentEvent != null ? currentEvent.label : null;
                    String text = street != null && street.trim().length() > 0 ? turnText + ": " + street : turnText;
                    TextView streetView = (TextView) findViewById(R.id.guidance_streetName);
                    if (streetView.getVisibility() != View.VISIBLE) {
                        streetView.setVisibility(View.VISIBLE);
                    }
                    streetView.setText(text);
                    break;
                }
                // −1000 is the no-icon marker: with a null turn event, updateInstructionPanel
                // hides the instruction icon only when it receives this value, so a real icon type
                // leaves the previous image showing.
                updateInstructionPanel("", null, currentEvent != null ? currentEvent.getIconType() : -1000, null,
                        distanceString == null ? Utils.formatShortDistance((float) distance) : distanceString, null);
                break;
            case 3: {
                findViewById(R.id.guidance_guide).setVisibility(View.VISIBLE);
                // State 3 reads currentEvent.label without a null check, so the navigator must
                // have a current event in this state; turn and followingTurn drive the two icon
                // slots and their cache.
                RoadEvent turn = navigation.getCurrentEvent();
                RoadEvent followingTurn = navigation.getNearestEvent();
                updateInstructionPanel(currentEvent.label, currentEvent.descriptions, -1000, turn, distanceString, followingTurn);
                break;
            }
            default:
                break;
        }
    }

    /** Measures the screen before the layout is chosen. */
    private void initViews() {
        // heightPixels follows the current orientation: 720×1280 held in portrait gives 1280 and
        // false, while 480×800 held in landscape gives 480 and true.
        smallScreen = getResources().getDisplayMetrics().heightPixels <= 700;
    }

    /**
     * Opens the category search with a ResultReceiver that takes a Place or a ViewBase back;
     * NO_HISTORY drops that screen from the back stack once the user leaves it. The add-stop menu
     * passes null.
     */
    void findCategory(PoiCategory category) {
        Intent intent = ResultReceiverIntents.createIntent(this, FindCategoryActivity.class);
        FindCategoryActivity.putCategory(intent, category, null);
        ResultReceiverIntents.addResultReceiver(intent, new ResultReceiver(this, Place.class, ViewBase.class));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, 0);
    }

    void showViaPointMissedDialog(Place viaPoint) {
        // Only one missed-via-point dialog is shown at a time: a new one is built only when none
        // exists or the last one is no longer showing.
        if (viaPointMissedDialog == null || !viaPointMissedDialog.isShowing()) {
            String message = Utils.formatMessage(498, viaPoint.getName());
            DialogInterface.OnClickListener ignoreListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            AlertDialog dialog = showChoiceDialog(null, message, R.string.BUTTON_REROUTE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both reroute paths compute this flag the same way: voice must be enabled and
                    // volume must differ from 7.
                    boolean traffic = UserSettings.getInstance().isVoiceEnabled() && UserSettings.getInstance().volume != 7;
                    // Reroutes through all of settings.waypoints, so the missed stop stays in the
                    // request; the delegate shows progress while the server answers.
                    ServerRequest request = Core.getInstance().navigator.createRouteRequest(null, settings.waypoints, settings.volume, false, null, traffic, false, false, 0, false);
                    GuidanceDelegate.getInstance().showDetourProgress(GuidanceActivity.this, request);
                }
            }, R.string.BUTTON_IGNORE, ignoreListener);
            // Cancelling clears the field, while the ignore button only dismisses; a dismissed
            // dialog still fails the isShowing test above, so a later call builds a new one either
            // way.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    viaPointMissedDialog = null;
                }
            });
            viaPointMissedDialog = dialog;
            viaPointMissedDialog.show();
        }
    }

    /**
     * Opens the destination info screen for the given place with request code 0.
     */
    private void showDestinationDetails(Place destination, boolean fromDialog) {
        Intent intent = ResultReceiverIntents.createIntent(this, DestinationInfoActivity.class);
        DestinationInfoActivity.putDestinationExtra(intent, destination);
        startActivityForResult(intent, 0);
    }

    /**
     * Not kept in a field, so onSaveInstanceState cannot record it and it is not restored after
     * recreation. OK has no listener and just closes; Details opens the place's info screen.
     */
    void showViaPointReachedDialog(final Place viaPoint) {
        AlertDialog dialog = showChoiceDialog(null, Utils.formatMessage(499, viaPoint.getName()),
                R.string.BUTTON_OK, null,
                R.string.BUTTON_DETAILS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDestinationDetails(viaPoint, false);
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A null place is passed for the add-stop entries that search around the current position, and
     * the route's last segment for the near-destination entry.
     */
    void findPlaces(Place place) {
        Intent intent = ResultReceiverIntents.createIntent(this, FindPlacesActivity.class);
        FindPlacesActivity.putExtras(intent, place);
        startActivityForResult(intent, 0);
    }

    /**
     * Sends the destination, the last fix, an ETA string, the remaining distance, the route index
     * and the follow-me flag to the server; onResultReceived case 24 dismisses the progress dialog
     * and opens the share chooser.
     */
    void shareRoute() {
        FlurryAgent.logEvent("Shared route");
        Place destination = navigation.getRoute().getLastSegment();
        GpsFix fix = Core.getInstance().events.getLastPosition();
        final ServerRequest request = ServerRequest.createTransferDestSend(this, destination, fix,
                Utils.formatTimeFromNow(navigation.getRemainingTime()), "", "",
                navigation.getRouteDistance(), navigation.getRouteIndex(),
                navigation.followMe, "");
        // Cancelling the progress dialog cancels the pending request, so no chooser appears
        // afterwards.
        progressDialog = showProgressDialog(this, null, Utils.getString(324), false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                request.cancel();
            }
        });
    }

    /**
     * shareDialog is assigned in showFollowMeDialog before its buttons can be pressed, so it is
     * set whenever this runs from the cancel button.
     */
    private void dismissShareDialog() {
        shareDialog.dismiss();
    }

    private void showFollowMeDialog() {
        AlertDialog.Builder builder = createDialog(getString(R.string.BUTTON_SHARE), null);
        builder.setView(LayoutInflater.from(this).inflate(R.layout.follow_me_dialog, null));
        // The OK handling lives in FollowMeClickListener, which receives this activity.
        builder.setPositiveButton(R.string.BUTTON_OK, new FollowMeClickListener(this));
        builder.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissShareDialog();
            }
        });
        shareDialog = builder.create();
        shareDialog.show();
    }

    private void openFavourites() {
        startActivityForResult(ResultReceiverIntents.createIntent(this, FavouritesActivity.class), 0);
    }

    /**
     * Disables navigation and detaches the delegate's handler so that no more route messages reach
     * this activity, then brings ShowMapActivity forward. CLEAR_TOP removes activities stacked
     * above it; this activity is not finished here, and callers that want it gone call finish()
     * themselves.
     */
    void returnToMap() {
        navigation.setEnabled(false);
        GuidanceDelegate.getInstance().setHandler((Handler) null);
        Intent intent = ResultReceiverIntents.createIntent(this, ShowMapActivity.class);
        intent.putExtra("GoToLauncher", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void setMapButtonsVisible(boolean visible) {
        RelativeLayout mapButtonsLayout = (RelativeLayout) findViewById(R.id.mapButtonsLayout);
        if (visible) {
            mapButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            mapButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the scale lies strictly between minScale and maxScale, and then
     * enables both buttons. At a limit only one button is disabled: when the scale equals
     * maxScale, zoom-in is disabled, false is returned and zoom-out keeps whatever state it had.
     */
    final boolean updateZoomButtons() {
        if (mapController.getCurrentScale() >= mapController.maxScale) {
            zoomInButton.setEnabled(false);
        } else if (mapController.getCurrentScale() <= mapController.minScale) {
            zoomOutButton.setEnabled(false);
        } else {
            zoomOutButton.setEnabled(true);
            zoomInButton.setEnabled(true);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs only when ensureStarted() returns true; otherwise the fields stay null,
        // and onResume repeats the same check before using them.
        if (ensureStarted()) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            sensorListener = new OrientationListener();

            navigation = Core.getInstance().navigator;
            settings = UserSettings.getInstance();

            // Must run before the menu layout is chosen further down, because smallScreen picks
            // the small-screen menu.
            initViews();
            setContentView(R.layout.activity_guidance);

            // An interstitial is prepared only without advanced features and with a unit id;
            // onStart loads a request into it.
            if (!UserSettings.getInstance().hasAdvancedFeatures()) {
                if (AdSpace.ROUTE_INTERSTITIAL_AD_SPACE.hasUnitId()) {
                    interstitialAd = new com.google.android.gms.ads.e(GuidanceActivity.this);
                    interstitialAd.a(AdSpace.ROUTE_INTERSTITIAL_AD_SPACE.getUnitId());
                }
            }

            // Keeps the display on for as long as the guidance window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            laneView = (ImageView) findViewById(R.id.guidance_lanes);
            laneWidth = getResources().getDrawable(R.drawable.lane_bg_center).getIntrinsicWidth();
            laneHeight = getResources().getDrawable(R.drawable.lane_bg_center).getIntrinsicHeight();
            junctionView = (ImageView) findViewById(R.id.junction_view);

            voiceController = new ReportComponent(this);

            // A last position must exist here, because toString() and the renderer both use it
            // directly.
            GpsFix gpsPos = Core.getInstance().events.getLastPosition();

            AppServices.logger.log("gpsPos: " + gpsPos.toString());

            // The renderer is a singleton, so each new activity reattaches itself and uiHandler,
            // restarts the frame timer and seeds the position before the view is given it.
            mapRenderer = GuidanceGLEngine.getInstance();
            mapRenderer.setActivity(this);
            mapRenderer.resetFrameTimer();
            mapRenderer.setPosition(gpsPos);
            mapRenderer.setHandler(uiHandler);

            interstitialAdLayout = (FrameLayout) findViewById(R.id.interstitialAdLayout);

            mapView = (GLSurfaceViewTouch) findViewById(R.id.guidance_view);
            mapView.setHandler(uiHandler);
            mapView.setController(mapRenderer);

            // The delegate's route messages (route started, turns, lanes, junctions, stops) go to
            // their own handler; uiHandler takes the renderer's and the view's.
            GuidanceDelegate.getInstance().setHandler(new GuidanceMessageHandler(this));

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape passes width / 2.3 and the full height, for example 1280×720 → 556 and
                // 720; portrait passes width + 40 and height − 100, for example 720×1280 → 760 and
                // 1180.
                GuidanceDelegate.getInstance().setRouteStats((int) (getWindowManager().getDefaultDisplay().getWidth() / 2.3), getWindowManager().getDefaultDisplay().getHeight());
            } else {
                GuidanceDelegate.getInstance().setRouteStats(getWindowManager().getDefaultDisplay().getWidth() + 40, getWindowManager().getDefaultDisplay().getHeight() - 100);
            }

            debugView = (TextView) findViewById(R.id.debug);

            transformMatrix = new Matrix();
            transformMatrix.setValues(matrixValues);

            distanceText = (TextView) findViewById(R.id.guidance_distance_text);
            arrivalText = (TextView) findViewById(R.id.guidance_arrival_text);
            timeText = (TextView) findViewById(R.id.guidance_time_text);
            speedView = (TextView) findViewById(R.id.speedText);

            // The speed-limit panel is the grandparent of speedView and is hidden while
            // isRouteActive() is true.
            if (speedView != null && navigation != null && Core.getInstance().events.isRouteActive()) {
                LinearLayout speedlimitPanel = (LinearLayout) speedView.getParent().getParent();
                speedlimitPanel.setVisibility(View.GONE);
            }
            String unitString = "";
            if (settings.isImperialUnits()) {
                unitString = getResources().getString(R.string.UNIT_MPH);
            } else {
                unitString = getResources().getString(R.string.UNIT_KMH);
            }
            TextView unitView = (TextView) findViewById(R.id.speedUnit);
            unitView.setText(unitString);

            menuDialog = new Dialog(GuidanceActivity.this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            boolean smallDisplay = false;
            // On QNX a display no larger than 720 in either direction counts as small and gets the
            // square menu, as does a square orientation. Otherwise a small portrait screen gets
            // the small-screen layout, and every other case the default one.
            if (Application.isQnx) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                if (metrics.heightPixels <= 720 && metrics.widthPixels <= 720)
                    smallDisplay = true;
            }
            View view;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_SQUARE || smallDisplay) {
                view = View.inflate(GuidanceActivity.this, R.layout.composite_guidance_menu_square, null);
            } else if (smallScreen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                view = View.inflate(GuidanceActivity.this, R.layout.composite_guidance_menu_small_screen, null);
            } else {
                view = View.inflate(GuidanceActivity.this, R.layout.composite_guidance_menu, null);
            }
            // In 90° and 270° rotations the menu content gets wrap-content parameters so it sizes
            // itself to its buttons.
            if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);
            }
            menuDialog.setContentView(view);
            menuDialog.setCanceledOnTouchOutside(true);
            menuDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The mute state is read from settings each time the menu opens, so the button matches
            // whatever quietMode currently holds.
            menuDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    menuDialog.findViewById(R.id.guidance_mute_button).setSelected(isMuted());
                }
            });

            view.findViewById(R.id.guidance_overview_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Enters state 2 with removeBottomBar set, so the bottom bar stays hidden and
                    // menuAllowed ends up false.
                    setViewState(2, true);
                }
            });

            view.findViewById(R.id.guidance_more_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // menuAllowed stays false here until a view-state change or a tap on the first
                    // radio button sets it back; the more menu is built once and then reused.
                    menuAllowed = false;
                    menuDialog.hide();
                    if (moreMenuDialog == null) {
                        showMoreMenu();
                    }

                    moreMenuDialog.show();
                }
            });
            view.findViewById(R.id.guidance_add_destination_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The add-stop dialog is built once; choosing any of its entries sets
                    // menuAllowed back to true.
                    menuAllowed = false;
                    menuDialog.hide();
                    if (addStopDialog == null) {
                        showAddStopMenu();
                    }
                    addStopDialog.show();
                }
            });
            view.findViewById(R.id.guidance_traffic_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    menuDialog.hide();
                    setViewState(2, false);
                }
            });
            view.findViewById(R.id.guidance_mute_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleMute(GuidanceActivity.this);
                    v.setSelected(isMuted());
                    menuDialog.hide();
                }
            });
            view.findViewById(R.id.guidance_night_colors_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    menuDialog.hide();
                    // Flips the global palette flag; nothing here forces a redraw, unlike the
                    // map-layer button, which also calls updateViewPosition.
                    Palette.useAltPalette = !Palette.useAltPalette;
                }
            });
            view.findViewById(R.id.guidance_cancel_navigation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmStopNavigation();
                }
            });

            // If there was a savedInstanceState, restore dialog state
            if (savedInstanceState != null) {
                // The traffic count is recomputed before the menu is shown again, using the same
                // sum of congestion(1) and incidents(2) as showGuidanceMenu.
                if (savedInstanceState.getBoolean("menuIsUp", false)) {
                    if ((navigation != null) && (settings.hasTurnInstructions)) {
                        int traffic = navigation.getCongestion(1);
                        traffic += navigation.getIncidents(2);
                        TextView trafficView = (TextView) menuDialog.findViewById(R.id.guidance_traffic_amount);
                        trafficView.setText("" + traffic);
                    }
                    menuDialog.show();
                }
                if (savedInstanceState.getBoolean("moreMenuIsUp", false)) {
                    // The saved flags only record that a dialog was up, so both menus are rebuilt
                    // from scratch; the add-stop path shows the main menu first so it sits
                    // underneath.
                    showMoreMenu();
                    moreMenuDialog.show();
                }
                if (savedInstanceState.getBoolean("addStopMenuIsUp", false)) {
                    menuDialog.show();
                    showAddStopMenu();
                    addStopDialog.show();
                }
                if (savedInstanceState.getBoolean("reachedDestinationIsUp", false)) {
                    showReachedDestinationDialog(savedInstanceState.getString("reachedDestinationMessage"));
                }
                if (savedInstanceState.getBoolean("viaPointMissedIsUp", false)) {
                    // Only reassigns the field to the stashed dialog object; it is not shown here.
                    viaPointMissedDialog = (AlertDialog) ObjectStash.fetch(savedInstanceState.getInt("viaPointMissedKey"));
                }
                hasShownPedestrianInfo = savedInstanceState.getBoolean("hasShownPedestrianInfo");
            }

            // Managing guidance/overview switches / visible buttons.
            View bottomBarForRadiobuttons = findViewById(R.id.bottom_bar);
            // The first radio button sets menuAllowed and enters state 2 with the bottom bar; the
            // second enters state 1 and hides the accept-route button.
            View guidanceButton = bottomBarForRadiobuttons.findViewById(R.id.radio1);
            guidanceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuAllowed = true;
                    setViewState(2, false);
                }
            });

            View overviewButton = bottomBarForRadiobuttons.findViewById(R.id.radio2);
            overviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuAllowed = false;
                    setViewState(1, false);
                    findViewById(R.id.acceptRouteButton).setVisibility(View.GONE);
                }
            });

            zoomInButton = (Button) findViewById(R.id.zoom_in_button);
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After each zoom the view position is recomputed and the buttons are
                    // re-evaluated against minScale and maxScale.
                    mapController.zoomIn();
                    mapController.updateViewPosition();
                    updateZoomButtons();
                }
            });

            zoomOutButton = (Button) findViewById(R.id.zoom_out_button);
            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapController.zoomOut();
                    mapController.updateViewPosition();
                    updateZoomButtons();
                }
            });

            final Button doMyPositionButton = (Button) findViewById(R.id.myposition_button);
            doMyPositionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapRenderer.doMyPosition();
                }
            });

            final Button mapLayerButton = (Button) findViewById(R.id.map_layer_button);
            mapLayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Palette.useAltPalette = !Palette.useAltPalette;
                    mapController.updateViewPosition();
                }
            });

            // The controller is created only when missing, so a second onCreate(null) from
            // onNewIntent keeps the existing one and its map popup.
            if (this.mapController == null) {
                this.mapController = new NavigationGLEngine(this);
                View noteLabel = findViewById(R.id.map_note_label);
                this.mapController.setMapPopup((MapPopupView) noteLabel);
            }

            this.mapController.setContext(this);

            // A focus point handed over by onRetainCustomNonConfigurationInstance recenters the
            // controller before any saved bundle state is applied.
            GeoPoint focusPoint = (GeoPoint) getLastCustomNonConfigurationInstance();
            if (focusPoint != null) {
                this.mapController.setFocusPoint(focusPoint);
                this.mapController.updateViewPosition();
            }

            // viewState is forced to 1 first so that setViewState compares against a known value.
            // A saved 1 then changes nothing and a saved 2 switches over; a missing key reads as
            // 0, which matches neither branch.
            viewState = 1;
            if (savedInstanceState != null) {
                int state = savedInstanceState.getInt("currentViewState");
                boolean hasBottomBar = savedInstanceState.getBoolean("showBottomBar");
                // This runs before the detour is fetched below, because setViewState sets detour
                // to null on every call.
                setViewState(state, !hasBottomBar);
                // avoidVisibility holds a View visibility constant and is applied to both the
                // panel and the accept-route button.
                findViewById(R.id.avoidTrafficPanel).setVisibility(savedInstanceState.getInt("avoidVisibility"));
                findViewById(R.id.acceptRouteButton).setVisibility(savedInstanceState.getInt("avoidVisibility"));
                try {
                    // A visible panel needs its stashed detour; a missing one throws into the
                    // catch, which logs a warning and finishes the activity.
                    if (savedInstanceState.getInt("avoidVisibility") == View.VISIBLE) {
                        detour = (TrafficHeader) ObjectStash.fetch(savedInstanceState.getInt("detour", -1));
                        if (detour == null) {
                            throw new Exception();
                        }
                        mapController.showTraffic(detour);
                        TrafficHeader detourInfo = detour;
                        View avoidTrafficPanel = findViewById(R.id.avoidTrafficPanel);
                        TextView newETA = (TextView) avoidTrafficPanel.findViewById(R.id.new_eta);
                        // New figures are the current ones plus the detour's: remaining time plus
                        // sizeLimit (1200 + 300 → 1500), and route distance plus scale; the old
                        // figures are shown alongside for comparison.
                        newETA.setText(Utils.formatTimeFromNow(navigation.getRemainingTime() + detourInfo.sizeLimit));
                        TextView newTime = (TextView) avoidTrafficPanel.findViewById(R.id.new_time);
                        newTime.setText(Utils.formatDuration(detourInfo.sizeLimit + Core.getInstance().navigator.getRemainingTime(), true, 1));
                        TextView newDistance = (TextView) avoidTrafficPanel.findViewById(R.id.new_length);
                        float oldDistance = navigation.getRouteDistance();
                        newDistance.setText(Utils.formatDistance(detourInfo.scale + oldDistance, false));
                        TextView oldETA = (TextView) avoidTrafficPanel.findViewById(R.id.old_eta);
                        oldETA.setText(Utils.formatTimeFromNow(navigation.getRemainingTime()));
                        TextView oldTime = (TextView) avoidTrafficPanel.findViewById(R.id.old_time);
                        oldTime.setText(Utils.formatDuration(navigation.getRemainingTime(), true, 1));
                        TextView oldDistance2 = (TextView) avoidTrafficPanel.findViewById(R.id.old_length);
                        oldDistance2.setText(Utils.formatDistance(navigation.getRouteDistance(), false));
                    }
                } catch (Exception e) {
                    AppServices.logger.logWarning("Could not show a detour! " + e);
                    finish();
                }
            }

            if (savedInstanceState != null) {
                // The center and scale keys are written only when the saved center was valid, so
                // this restore overrides the retained focus point applied above.
                GeoPoint centerPosition = (GeoPoint) ObjectStash.fetch(savedInstanceState.getInt("centerPosition"));
                float pixPerLon = savedInstanceState.getFloat("pixPerLon");
                mapController.setFocusPoint(centerPosition);
                mapController.nextPowerOfTwo(pixPerLon);
                mapController.updateViewPosition();
            }

            updateSpeedDisplay();

            // The route subtitle dialog appears after each creation until OK is pressed;
            // onSaveInstanceState dismisses it without setting the flag, so it returns after a
            // rotation if OK was never pressed.
            if (navigation != null && Core.getInstance().events.isRouteActive() && !hasShownPedestrianInfo) {
                String msg = navigation.getRoute().subtitle;
                if (msg != null && !msg.trim().equals("")) {
                    routeMessageDialog = createAlertDialog(null, msg, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hasShownPedestrianInfo = true;
                        }
                    });
                    routeMessageDialog.show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first resets the notification priority, then collapses an expanded notification,
        // then closes the voice drawer. Only after that does it act on the view state: state 1
        // asks to stop navigation and state 2 returns to state 1. It is consumed in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((NotificationQueue) Core.getInstance().adTracker).resetPriority();
            if (((NotificationQueue) Core.getInstance().adTracker).collapseExpanded()) {
                return true;
            }
            if (voiceController != null
                    && voiceController.isDrawerOpen()) {
                voiceController.handleBack(true);
                return true;
            } else {
                switch (viewState) {
                    case 1:
                        confirmStopNavigation();
                        break;

                    case 2:
                        setViewState(1, false);
                        break;

                    default:
                        break;
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            showGuidanceMenu();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // sensorManager is null when ensureStarted() failed in onCreate.
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The GL view is paused at onStop rather than onPause and resumed in onResume.
        if (mapView != null)
            mapView.onPause();
        if (progressDialog != null)
            progressDialog.dismiss();

        AppServices.logger.log("Stop GuidaceActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the voice report menu on every start using the combined mask of all report
        // types.
        if (voiceController != null) {
            voiceController.setupMenu(ReportType.combinedMask());
        }
        FlurryAgent.endTimedEvent("Drive to");
        // update displayed ads
        if (!UserSettings.getInstance().hasAdvancedFeatures()) {
            // A new ad request is loaded on each start, with the last known location attached when
            // there is one.
            if (AdSpace.ROUTE_INTERSTITIAL_AD_SPACE.hasUnitId() && interstitialAd != null) {
                com.google.android.gms.ads.c adRequestBuilder = new com.google.android.gms.ads.c();
                if (LocationTracker.lastLocation != null)
                    adRequestBuilder.a(LocationTracker.lastLocation);
                interstitialAd.a(adRequestBuilder.a());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only when the activity is not already finishing and its setup succeeded.
        if (!finishing && ensureStarted()) {

            // The notification queue reports to this activity only while navigation exists and
            // isRouteActive() is false; onDestroy stops updates and clears the listener whatever
            // the condition was.
            if (navigation != null && !Core.getInstance().events.isRouteActive()) {
                ((NotificationQueue) Core.getInstance().adTracker).setListener(this);
                ((NotificationQueue) Core.getInstance().adTracker).startUpdates();
            }

            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            if (findViewById(R.id.guidance_panel) != null) {
                LinearLayout bottomInstructionBar = (LinearLayout) findViewById(R.id.guidance_panel);
                ViewGroup.LayoutParams params = bottomInstructionBar.getLayoutParams();
                // Bar heights follow the font scale: a guidance_bottom_bar of 80 px at fontScale
                // 1.3 becomes 104 px.
                params.height = (int) ((getResources().getDimension(R.dimen.guidance_bottom_bar)) * getResources().getConfiguration().fontScale);
                bottomInstructionBar.setLayoutParams(params);
            }
            if (findViewById(R.id.speedTextLabel) != null) {
                LinearLayout speedTextLabelBar = (LinearLayout) findViewById(R.id.speedTextLabel);
                ViewGroup.LayoutParams params = speedTextLabelBar.getLayoutParams();
                params.height = (int) ((getResources().getDimension(R.dimen.guidance_speed_text)) * getResources().getConfiguration().fontScale);
                speedTextLabelBar.setLayoutParams(params);
            }
            mapView.onResume();
            AppServices.logger.log("Resuming GuidaceActivity");

            // In state 2 the zoom buttons are re-checked, since the scale may have changed while
            // the activity was paused.
            if (viewState == 2) {
                updateZoomButtons();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mapRenderer != null) {
            // Destruction is handed to each engine's post method rather than run inline, so each
            // engine receives the call through its own queue.
            mapRenderer.post(new Runnable() {
                @Override
                public void run() {
                    mapRenderer.destroy();
                }
            });
        }
        if (mapController != null) {
            mapController.post(new Runnable() {
                @Override
                public void run() {
                    mapController.destroy();
                }
            });
        }

        if (voiceController != null) {
            voiceController.releaseDataSource();
        }
        ((NotificationQueue) Core.getInstance().adTracker).stopUpdates();

        ((NotificationQueue) Core.getInstance().adTracker).setListener((NotificationCallbacks) null);
        AppServices.logger.log("Destroying guidance activity");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each dialog's showing flag is read before it is dismissed, since dismiss makes isShowing
        // false. Dismissing here keeps dialog windows from outliving the activity, and onCreate
        // rebuilds them from the flags.
        if ((menuDialog) != null) {
            outState.putBoolean("menuIsUp", menuDialog.isShowing());
            menuDialog.dismiss();
        }
        if (moreMenuDialog != null) {
            outState.putBoolean("moreMenuIsUp", moreMenuDialog.isShowing());
            moreMenuDialog.dismiss();
        }
        if (addStopDialog != null) {
            outState.putBoolean("addStopMenuIsUp", addStopDialog.isShowing());
            addStopDialog.dismiss();
        }
        if (reachedDestinationDialog != null) {
            outState.putBoolean("reachedDestinationIsUp", reachedDestinationDialog.isShowing());
            outState.putString("reachedDestinationMessage", reachedDestinationMessage);
            reachedDestinationDialog.dismiss();
        }
        if (viaPointMissedDialog != null && viaPointMissedDialog.isShowing()) {
            outState.putBoolean("viaPointMissedIsUp", true);
            // The dialog object itself is kept in ObjectStash and only its key goes into the
            // bundle; onCreate fetches it back with that key.
            outState.putInt("viaPointMissedKey", ObjectStash.store(viaPointMissedDialog));
            viaPointMissedDialog.dismiss();
        }
        outState.putInt("currentViewState", viewState);
        outState.putInt("avoidVisibility", findViewById(R.id.avoidTrafficPanel).getVisibility());
        // Saved as showBottomBar; onCreate passes its inverse as removeBottomBar.
        outState.putBoolean("showBottomBar", (findViewById(R.id.bottom_bar).getVisibility()) == View.VISIBLE);
        outState.putBoolean("hasShownPedestrianInfo", hasShownPedestrianInfo);
        if (routeMessageDialog != null) {
            routeMessageDialog.dismiss();
        }
        if (detour != null) {
            outState.putInt("detour", ObjectStash.store(detour));
        }

        GeoPoint position = mapController.getCenter();
        float pixPerLon = mapController.getScale();
        // The center and scale are saved only for a valid center, so onCreate's restore runs only
        // with usable values.
        if (position != null && position.isValid()) {
            outState.putInt("centerPosition", ObjectStash.store(position));
            outState.putFloat("pixPerLon", pixPerLon);
        }
    }

    final void showMoreMenu() {
        AlertDialog.Builder builder = createDialog(null, null);
        CompositeAdapter adapter = new CompositeAdapter<>(GuidanceActivity.this, R.layout.composite_list_item_14);
        String[] items = getResources().getStringArray(R.array.guidance_more);
        for (String item : items) {
            // The simulate entry's label is chosen when the dialog is built; because the dialog is
            // cached, it keeps that label until the menu is built again.
            if (item.equalsIgnoreCase(getString(R.string.BUTTON_SIMULATE))) {
                if (Core.getInstance().events.isRouteActive()) {
                    item = getString(R.string.BUTTON_SIMULATE_STOP);
                }
            }
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, item));
        }

        // Debug entries are appended after the resource items, so their positions follow on from
        // the array's length.
        if (DebugSettings.getInstance(getApplicationContext()).isDebug()) {
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, "Dump logs to SD"));
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, "Force traffic update"));
        }
        if (DebugSettings.getInstance(getApplicationContext()).isNotificationDebug()) {
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, "Display Camera Warning Notification"));
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, "Display Speed Limit Notification"));
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, "Display Camera Distance Notification"));
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, "Display Faster Route Notification"));
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, "Display Traffic Info Notification"));
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, "Display Flow Info Notification"));
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, "Display Traffic disruptions Notification"));
        }
        View view = View.inflate(GuidanceActivity.this, R.layout.composite_guidance_menu2, null);
        ListView listView = (ListView) view.findViewById(R.id.guidance_menu_list);
        listView.setAdapter(adapter);
        builder.setView(view);
        moreMenuDialog = builder.create();
        moreMenuDialog.setTitle(R.string.BUTTON_OPTIONS);
        ListView listView2 = (ListView) view.findViewById(R.id.guidance_menu_list);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                moreMenuDialog.dismiss();
                // Position 0 opens the follow-me dialog, and every other position goes to
                // showTestNotification, which acts only on positions 5 to 11.
                switch (position) {
                    case 0:
                        showFollowMeDialog();
                        break;
                    default:
                        showTestNotification(position);
                        break;
                }
            }
        });
    }

    final void showAddStopMenu() {
        // The first entry depends on isRouteActive(), but both choices at position 0 end up in
        // findPlaces(null), like positions 1 and 2.
        CharSequence[] items = new CharSequence[7];
        if (Core.getInstance().events.isRouteActive()) {
            items[0] = getString(R.string.BUTTON_NEAREST_ATM);
            items[1] = getString(R.string.BUTTON_NEAREST_FOOD_STOP);
        } else {
            items[0] = getString(R.string.BUTTON_NEAREST_GAS_STOP);
            items[1] = getString(R.string.BUTTON_NEAREST_FOOD_STOP);
        }
        items[2] = getString(R.string.BUTTON_ALONG_ROUTE);
        items[3] = getString(R.string.BUTTON_NEAR_DESTINATION);
        items[4] = getString(R.string.BUTTON_FAVOURITES);
        items[5] = getString(R.string.GUIDANCE_SELECT_FROM_MAP);
        items[6] = getString(R.string.BUTTON_MORE_OPTIONS);

        AlertDialog.Builder builder = createDialog(null, null);
        CompositeAdapter adapter = new CompositeAdapter<>(GuidanceActivity.this, R.layout.composite_list_item_14);
        for (CharSequence item : items) {
            adapter.addItem(new GuidanceTextItem(GuidanceActivity.this, item.toString()));
        }
        View view = View.inflate(GuidanceActivity.this, R.layout.composite_guidance_menu2, null);
        ListView listView = (ListView) view.findViewById(R.id.guidance_menu_list);
        listView.setAdapter(adapter);
        builder.setView(view);
        addStopDialog = builder.create();
        addStopDialog.setTitle(R.string.BUTTON_ADD_STOP);
        ListView listView2 = (ListView) view.findViewById(R.id.guidance_menu_list);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                addStopDialog.dismiss();
                // Re-enables the guidance menu that was blocked when this dialog opened.
                menuAllowed = true;
                switch (position) {
                    case 3:
                        findPlaces(navigation.getRoute().getLastSegment());
                        break;
                    case 4:
                        openFavourites();
                        break;
                    // Position 5 switches to state 2 with the bottom bar.
                    case 5:
                        setViewState(2, false);
                        break;
                    case 6:
                        findCategory(null);
                        break;
                    default:
                        findPlaces(null);
                        break;
                }
            }

        });
    }

    /**
     * Called on every speed tick and once from onCreate. Any exception, for example a missing last
     * position, is caught and logged as a warning, leaving the previous texts in place.
     */
    final void updateSpeedDisplay() {
        try {
            int remainingTime = navigation.getRemainingTime();
            float speed = Core.getInstance().events.getLastPosition().speed;
            String distRemaining = Utils.formatShortDistance(navigation.getRouteDistance());
            String timeRemaining;
            // With showSpeedLimit set, timeText shows the arrival clock time; otherwise it shows
            // the same duration string as arrivalText.
            if (settings.showSpeedLimit) {
                timeRemaining = Utils.formatTimeFromNow(remainingTime);
            } else {
                timeRemaining = Utils.formatDuration(remainingTime, true, 1);
            }

            String timeRemaining2 = Utils.formatDuration(remainingTime, true, 1);
            String speedStr = ClientUtils.formatSpeedRounded(this, speed, false, false, false);
            // The route texts are written only while the guidance panel is visible; the speed and
            // unit texts are written regardless.
            if (findViewById(R.id.guidance_panel).getVisibility() == View.VISIBLE) {
                arrivalText.setText(timeRemaining2);
                distanceText.setText(distRemaining);
                timeText.setText(timeRemaining);
            }
            if (speedView != null) {
                speedView.setText(speedStr);
            }

            String unitString = "";
            if (settings.isImperialUnits()) {
                unitString = getResources().getString(R.string.UNIT_MPH);
            } else {
                unitString = getResources().getString(R.string.UNIT_KMH);
            }
            TextView unitView = (TextView) findViewById(R.id.speedUnit);
            unitView.setText(unitString);
        } catch (Exception e) {
            Log.w("GuidanceActivity", "Failed to update speed", e);
        }
    }

    /**
     * Fills one of two layouts: a signpost layout when signInfo has entries, or a plain
     * street-and-distance layout. It then redraws the two turn icons when their events change and
     * finally updates the speed-limit sign. imageResource −1000 means no icon; a non-empty
     * signInfo must have at least two entries.
     */
    private void updateInstructionPanel(String streetName, String[] signInfo, int imageResource, RoadEvent turnEvent, String nextTurnDistance, RoadEvent nextTurnEvent) {
        ImageView instructionPanel = (ImageView) findViewById(R.id.guidance_instructionToDraw);
        ImageView nextInstructionPanel = (ImageView) findViewById(R.id.guidance_nextInstructionToDraw);
        LinearLayout withoutSignInfo = (LinearLayout) findViewById(R.id.guidance_withoutSignInfo);
        LinearLayout withSignInfo = (LinearLayout) findViewById(R.id.guidance_withSignInfo);
        LinearLayout signAndDistanceLayout = (LinearLayout) findViewById(R.id.guidance_sign_and_distance);
        LinearLayout instructionSeparator = (LinearLayout) findViewById(R.id.guidance_instructionSeparator);
        LinearLayout nextInstructionSeparator = (LinearLayout) findViewById(R.id.guidance_nextInstructionSeparator);
        LinearLayout mainGuidePanel = (LinearLayout) findViewById(R.id.guidance_guide);

        // Check if we should display signInfo
        if (signInfo != null && signInfo.length > 0) {
            mainGuidePanel.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_guidance_panel_signinfo));
            LinearLayout sign = (LinearLayout) findViewById(R.id.guidance_sign);
            withoutSignInfo.setVisibility(View.GONE);
            withSignInfo.setVisibility(View.VISIBLE);
            signAndDistanceLayout.setVisibility(View.VISIBLE);
            int signDirectionLinearLayoutChildCount = instructionSeparator.getChildCount();
            // Separator children are recolored only when there are exactly two, a left and a right
            // one.
            if (signDirectionLinearLayoutChildCount == 2) {
                instructionSeparator.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_L));
                instructionSeparator.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_R));
            }
            signDirectionLinearLayoutChildCount = nextInstructionSeparator.getChildCount();
            if (signDirectionLinearLayoutChildCount == 2) {
                nextInstructionSeparator.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_L));
                nextInstructionSeparator.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_R));
            }

            TextView distance = (TextView) findViewById(R.id.guidance_distanceSignString);
            // A null distance hides the text; a non-null one only sets the text and leaves the
            // visibility as it was.
            if (nextTurnDistance == null) {
                distance.setVisibility(View.GONE);
            } else {
                distance.setText(nextTurnDistance);
            }
            TextView signLine1 = (TextView) findViewById(R.id.guidance_signInfo1String);
            TextView signLine2 = (TextView) findViewById(R.id.guidance_signInfo2String);
            // signInfo[1] is the optional sign text; an empty or null value hides the sign box.
            if (signInfo[1] != null && signInfo[1].length() > 0) {
                sign.setVisibility(View.VISIBLE);
                TextView streetName2 = (TextView) findViewById(R.id.guidance_signString);
                streetName2.setText(signInfo[1]);
            } else {
                sign.setVisibility(View.GONE);
            }
            String label = signInfo[0];
            String signInfo2 = null;
            // getMeasuredWidth() is 0 before the first layout pass, so any non-empty label counts
            // as too wide there and is cut down as far as its slashes allow.
            float width = withSignInfo.getMeasuredWidth();
            // Split the sign text in two line
            TextPaint textPaint = signLine1.getPaint();
            float textWidth = textPaint.measureText(label);
            int position = label.lastIndexOf('/');
            String signInfo1 = label;
            // Cuts the label at slashes from the right until line one fits, dropping one character
            // before the slash and two after it. For "A / B / C" the first cut gives "A / B" and
            // "C"; a second cut gives "A" and "B / C", because line two always restarts from the
            // full label.
            while (textWidth > width && position != -1) {
                signInfo1 = label.substring(0, position - 1);
                position += 2;
                signInfo2 = label.substring(position);
                position = signInfo1.lastIndexOf('/');
                textWidth = textPaint.measureText(signInfo1);
            }
            signLine2.setText("");
            // Line two is shown only when non-empty and not already contained in line one.
            if (signInfo2 != null && signInfo2.length() > 0 && !signInfo1.contains(signInfo2.trim())) {
                signLine2.setText(signInfo2);
            }
            signLine1.setText(signInfo1);

        } else {
            mainGuidePanel.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_guidance_panel));
            withoutSignInfo.setVisibility(View.VISIBLE);
            withSignInfo.setVisibility(View.GONE);
            signAndDistanceLayout.setVisibility(View.GONE);
            int instructionSeparatorChildCount = instructionSeparator.getChildCount();
            if (instructionSeparatorChildCount == 2) {
                instructionSeparator.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_L));
                instructionSeparator.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_R));
            }
            instructionSeparatorChildCount = nextInstructionSeparator.getChildCount();
            if (instructionSeparatorChildCount == 2) {
                nextInstructionSeparator.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_L));
                nextInstructionSeparator.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_R));
            }

            TextView distance = (TextView) findViewById(R.id.guidance_distanceString);
            TextView street = (TextView) findViewById(R.id.guidance_streetName);
            if (nextTurnDistance == null) {
                distance.setVisibility(View.GONE);
            } else {
                distance.setText(nextTurnDistance);
            }
            // A null street name hides the street line; a non-null one forces it visible before
            // setting the text.
            if (streetName == null) {
                street.setVisibility(View.GONE);
            } else {
                if (street.getVisibility() != View.VISIBLE) {
                    street.setVisibility(View.VISIBLE);
                }
                street.setText(streetName);
            }
        }

        // A null turn clears the cache and hides the icon only for −1000. A turn equal to the
        // cached one skips all of the work below, so the bitmaps are rebuilt only when the event
        // changes.
        if (turnEvent == null) {
            if (imageResource == -1000) {
                instructionPanel.setVisibility(View.INVISIBLE);
            }
            instructionSigns[0] = null;
        } else if (instructionSigns[0] == null || !instructionSigns[0].equals(turnEvent)) {
            instructionPanel.setVisibility(View.VISIBLE);
            instructionSigns[0] = turnEvent;
            boolean mirror = false;
            // Type 36 mirrors when subtypeA is below half of subtypeB, for example 1 with 4 (1 <
            // 2) mirrors and 2 with 4 does not; other types mirror when getDirection() is 1.
            if (turnEvent.getEventType() == 36) {
                if (turnEvent.subtypeA < turnEvent.subtypeB / 2) {
                    mirror = true;
                }
            } else {
                if (turnEvent.getDirection() == 1) {
                    mirror = true;
                }
            }
            // The passed imageResource is replaced here by the icon resolved for this turn.
            imageResource = ClientUtils.getTurnIconRes(turnEvent, false, settings.keepScreenOn);
            if (turnEvent.getEventType() == 32) {
                Bitmap soureBitmap = BitmapFactory.decodeResource(getResources(), imageResource);

                // Create the new Bitmap object
                int width = soureBitmap.getWidth();
                int height = soureBitmap.getHeight();
                // Dividing the pixel dimension by density turns it back into a unit count for
                // setTextSize: 48 px at density 2.0 gives 24.
                int textSize = (int) (getResources().getDimension(R.dimen.textSizeXLarge) / getResources().getDisplayMetrics().density);
                Bitmap bitmap = soureBitmap;

                // Flip X
                Matrix roundaboutMatrix = new Matrix();
                if (mirror) {
                    // A scale of −1 maps x to −x and the translate adds width, so x becomes width
                    // − x; with width 64, a pixel at 10 lands at 54.
                    roundaboutMatrix.setScale(-1, 1);
                    roundaboutMatrix.postTranslate(width, 0);
                }
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, roundaboutMatrix, false);
                BitmapDrawable image = new BitmapDrawable(getResources(), resizedBitmap);

                // The exit number is drawn on top of the roundabout icon
                TextView exitNumber = new TextView(this);
                exitNumber.setTextSize(textSize);
                exitNumber.setText("" + turnEvent.subtypeA);
                exitNumber.setPadding(0, 0, 0, 0);
                exitNumber.setMaxLines(1);
                exitNumber.setTextColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_FG_MAIN));
                exitNumber.getPaint().setFakeBoldText(true);
                exitNumber.setBackgroundDrawable(image);
                exitNumber.setDrawingCacheEnabled(true);
                exitNumber.setGravity(Gravity.CENTER);
                exitNumber.measure(width, height);
                exitNumber.layout(0, 0, width, height);
                exitNumber.buildDrawingCache();
                Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                exitNumber.draw(c);
                exitNumber.setDrawingCacheEnabled(false);
                instructionPanel.setImageBitmap(b);

            } else {
                if (!mirror) {
                    instructionPanel.setImageResource(imageResource);
                } else {
                    // Mirrored icons are drawn into a new bitmap of the same size through the flip
                    // matrix; unmirrored ones use the resource directly.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResource);
                    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resizedBitmap);

                    // Flip X
                    Matrix matrix = new Matrix();
                    matrix.setScale(-1, 1);
                    matrix.postTranslate(bitmap.getWidth(), 0);

                    canvas.drawBitmap(bitmap, matrix, new Paint());

                    instructionPanel.setImageBitmap(resizedBitmap);
                }
            }
        }


        if (nextTurnEvent == null) {
            nextInstructionPanel.setVisibility(View.GONE);
            findViewById(R.id.guidance_nextInstructionSeparator).setVisibility(View.GONE);
            instructionSigns[1] = null;
        } else if (instructionSigns[1] == null || !instructionSigns[1].equals(nextTurnEvent)) {
            instructionSigns[1] = nextTurnEvent;
            nextInstructionPanel.setVisibility(View.VISIBLE);
            findViewById(R.id.guidance_nextInstructionSeparator).setVisibility(View.VISIBLE);
            // The same as the current turn except that true is passed as the second argument when
            // resolving the icon; a null next turn also hides its separator.
            int nextTurnIcon = ClientUtils.getTurnIconRes(nextTurnEvent, true, settings.keepScreenOn);
            boolean mirror = false;
            if (nextTurnEvent.getEventType() == 36) {
                if (nextTurnEvent.subtypeA < nextTurnEvent.subtypeB / 2) {
                    mirror = true;
                }
            } else {
                if (nextTurnEvent.getDirection() == 1) {
                    mirror = true;
                }
            }

            if (!mirror) {
                nextInstructionPanel.setImageResource(nextTurnIcon);

            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), nextTurnIcon);
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resizedBitmap);

                // Flip X
                Matrix matrix = new Matrix();
                matrix.setScale(-1, 1);
                matrix.postTranslate(bitmap.getWidth(), 0);

                canvas.drawBitmap(bitmap, matrix, new Paint());

                nextInstructionPanel.setImageBitmap(resizedBitmap);
            }


        }

        TextView speedLimit = (TextView) findViewById(R.id.speedSign);
        int speedLimitValue = navigation.getLimitStatus();
        // The sign shows only for a positive limit while isRouteActive() is false. The warning
        // background is used while SpeedWarner is silenced, and the night variants while the
        // alternate palette is active.
        if (speedLimitValue > 0 && !Core.getInstance().events.isRouteActive()) {
            speedLimit.setVisibility(View.VISIBLE);
            speedLimit.setText(ClientUtils.formatSpeedRounded(this, speedLimitValue, false, false, true));
            if (SpeedWarner.isSilenced()) {
                speedLimit.setBackgroundResource((Palette.useAltPalette) ? R.drawable.speed_sign_warning_night : R.drawable.speed_sign_warning);
            } else {
                speedLimit.setBackgroundResource((Palette.useAltPalette) ? R.drawable.speed_sign_night : R.drawable.speed_sign);
            }
        } else {
            speedLimit.setVisibility(View.INVISIBLE);
            speedLimit.setText("");
        }
    }

    /**
     * Hides the junction image and asks for the guidance panel, which still stays hidden in state
     * 2 or while a notification is showing.
     */
    public void onJunctionViewClicked(View v) {
        findViewById(R.id.junction_view).setVisibility(View.GONE);
        setGuidancePanelVisible(true);
    }

    @Override
    public void onNotificationClicked(View v) {
        if (v != null) {
            // The lane strip is hidden while the notification expands so the two do not overlap.
            laneView.setVisibility(View.GONE);
            ((NotificationQueue) Core.getInstance().adTracker).toggleExpanded(v);
        }
    }

    @Override
    public void onNotificationDismissed(View v) {
        if (v != null) {
            FlurryAgent.logEvent("Notification closed");
            // A tap on the dismiss view is redirected to the remove target inside whichever panel
            // is visible: the expanded one, or the front one when the expanded panel is gone.
            if (v.getId() == R.id.composite_notification_dismiss_view) {
                View expandedView = findViewById(R.id.expandedNotificationPanel);
                if (expandedView.getVisibility() == View.GONE)
                    expandedView = findViewById(R.id.frontNotificationPanel);
                v = expandedView.findViewById(R.id.removeNotificationClick);
            }
            ((NotificationQueue) Core.getInstance().adTracker).dismissByButton(v);
            // When lanes are visible, no notification remains and isRouteActive() is false, the
            // renderer's direction goes back to UP_DIR.
            if (laneView.getVisibility() == View.VISIBLE && !notificationShowing && !Core.getInstance().events.isRouteActive()) {
                mapRenderer.setDirection(GuidanceGLEngine.UP_DIR);
            }

        }
    }

    public final void showGuidanceMenu() {

        // Acts as a toggle: it opens only when closed, allowed and in state 1, and otherwise
        // dismisses.
        if (!menuDialog.isShowing() && menuAllowed && viewState == 1) {
            try {
                // The traffic button is usable only when isRouteActive() is false and voice is
                // enabled; otherwise it is made unclickable and shown with the disabled
                // background.
                if (!Core.getInstance().events.isRouteActive() && UserSettings.getInstance().isVoiceEnabled()) {
                    menuDialog.findViewById(R.id.guidance_traffic_button).setClickable(true);
                    menuDialog.findViewById(R.id.guidance_traffic_button).setFocusable(true);
                    menuDialog.findViewById(R.id.guidance_traffic_amount).setBackgroundResource(R.drawable.shape_guidance_menu_traffic);
                } else {
                    menuDialog.findViewById(R.id.guidance_traffic_button).setClickable(false);
                    menuDialog.findViewById(R.id.guidance_traffic_button).setFocusable(false);
                    menuDialog.findViewById(R.id.guidance_traffic_amount).setBackgroundResource(R.drawable.shape_guidance_menu_traffic_disabled);

                }
                if (UserSettings.getInstance().hasTurnInstructions) {
                    int traffic = navigation.getCongestion(1);
                    traffic += navigation.getIncidents(2);
                    TextView trafficView = (TextView) menuDialog.findViewById(R.id.guidance_traffic_amount);
                    trafficView.setText("" + traffic);
                }
            } catch (Exception e) {
                Log.d("GuidanceActivity", "Failed to get settings in guidance", e);
            }
            FlurryAgent.logEvent("Guidance menu clicked");
            menuDialog.show();
        } else {
            menuDialog.dismiss();
        }
    }

    @Override
    public final void onResultReceived(ServerRequest conn, int type, Object obj) {

        // A null payload is logged and ignored for every result type.
        if (obj == null) {
            AppServices.logger.log("Warning! No data has been received");
        } else {
            switch (type) {
                case 24:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The share payload must be an array with at least six entries; entry 5 is a
                    // string appended to the localized destination to form the share text.
                    Object[] arr = (Object[]) obj;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    String email = LocalizedText.localize(navigation.getRoute().getLastSegment());
                    String shareText = LocalizedText.localizeWithSuffix(navigation.getRoute().getLastSegment(), (String) arr[5]);

                    // Add data to the intent, the receiving app will decide what to do with it.
                    intent.putExtra(Intent.EXTRA_SUBJECT, email);
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    // Leaves the choice of receiving app to the system chooser, titled with a
                    // localized string.
                    startActivity(Intent.createChooser(intent, Utils.getString(946)));
                    break;
                default:
                    break;
            }
        }
    }

    protected final void onDestinationReached() {
        FlurryAgent.logEvent("Destination reached");
        // Follow-me is switched off when the destination is reached, and the user is told that
        // position sharing has stopped.
        if (navigation.followMe) {
            navigation.followMe = false;
            createDialog(null, getString(R.string.GUIDANCE_FOLLOW_ME_IS_TURNED_OFF_YOUR_POSITION_WILL_NO_LONGER_BE_SHARED)).show();
        }
        // endNavigation(true) shows the reached dialog itself when a trip was recorded, so this
        // shows it only when no trip existed; exactly one such dialog appears either way.
        if (!endNavigation(true))
            showReachedDestinationDialog(getString(R.string.DRIVEINSTRUCTION_YOUR_DESTINATION_IS_REACHED));
    }

    boolean endNavigation(boolean reachedDestination) {
        // The trip is stopped first so that getTrip() returns the finished track; it is then
        // cleared before the upload so that it is handed over only once.
        Core.getInstance().events.stopTrip(reachedDestination);
        boolean routeEnded = false;

        if (Core.getInstance().events.getTrip() != null) {

            RouteTrack routeTrack = Core.getInstance().events.getTrip();
            Core.getInstance().events.clearTrip();
            ServerRequest.createTripReportUpload(routeTrack, this);
            String message = (reachedDestination) ?
                    getString(R.string.DRIVEINSTRUCTION_YOUR_DESTINATION_IS_REACHED) : getString(R.string.TRIPREPORT_TRIP_ENDED);
            if (reachedDestination) {
                showReachedDestinationDialog(message);
            }

            routeEnded = true;
        }
        // True only when a trip existed and was uploaded.
        return routeEnded;
    }

    private void showReachedDestinationDialog(String message) {
        // Kept so onSaveInstanceState can rebuild the dialog with the same text.
        reachedDestinationMessage = message;
        AlertDialog.Builder builder = createDialog(null, message);
        final GuidanceActivity activity = this;
        builder.setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.returnToMap();
            }
        });
        if (!Application.isQnx) {
            // The exit button is offered only off QNX, and only when an ad could not be involved:
            // advanced features, no unit id, or interstitialAd.a() returning false. The first two
            // tests match the conditions under which onCreate leaves interstitialAd null.
            if (UserSettings.getInstance().hasAdvancedFeatures() || !AdSpace.ROUTE_INTERSTITIAL_AD_SPACE.hasUnitId() || !interstitialAd.a()) {
                builder.setNeutralButton(R.string.BUTTON_EXIT_APPNAME, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GuidanceActivity.this.finish();
                    }
                });
            }
        }

        // Not cancelable, so the dialog can only be closed through its buttons.
        builder.setCancelable(false);
        reachedDestinationDialog = builder.show();
    }

    /**
     * Public entry point that always keeps the bottom bar in state 2.
     */
    public final void requestViewState(int newState) {
        setViewState(newState, false);
    }

    void setViewState(int newState, boolean removeBottomBar) {
        // The detour is dropped on every call, even when the state does not change.
        detour = null;
        // The first radio button is checked for state 2 even when that state is already active.
        if (newState == 2) {
            ((RadioButton) findViewById(R.id.radio1)).setChecked(true);
        }
        // Only an actual change hides the menu, re-enables it, hides the map popup and swaps
        // controllers; values other than 1 or 2 change nothing past this point.
        if (newState != viewState) {
            if (menuDialog != null && menuDialog.isShowing()) {
                menuDialog.hide();
            }
            menuAllowed = true;
            if (this.mapController != null && this.mapController.getMapPopup() != null) {
                this.mapController.getMapPopup().setVisibility(View.INVISIBLE);
            }

            if (newState == 1) {
                // viewState is set before setGuidancePanelVisible(true), since that method refuses
                // to show the panel while the state is still 2.
                viewState = 1;

                this.mapController.startNavigation(false);
                this.mapController.resetMode(0, false);
                mapView.setController(mapRenderer);

                findViewById(R.id.avoidTrafficPanel).setVisibility(View.GONE);
                findViewById(R.id.acceptRouteButton).setVisibility(View.GONE);

                findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                findViewById(R.id.bottom_bar_top_line).setVisibility(View.GONE);
                findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);
                findViewById(R.id.guidance_top_bar).setVisibility(View.VISIBLE);
                setGuidancePanelVisible(true);
                setMapButtonsVisible(false);
            } else if (newState == 2) {
                // The renderer is paused and the controller takes over the view; with
                // removeBottomBar set the bar is left as it was and the guidance menu is blocked.
                mapRenderer.onPause();
                this.mapController.startNavigation(false);
                mapView.setController(this.mapController);
                this.mapController.setContext(this);

                if (!removeBottomBar) {
                    findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.bottom_bar_top_line).setVisibility(View.VISIBLE);
                    findViewById(R.id.bottom_bar_shadow).setVisibility(View.VISIBLE);
                    RadioButton overviewButton = (RadioButton) findViewById(R.id.radio1);
                    overviewButton.setChecked(true);
                } else {
                    menuAllowed = false;
                }

                findViewById(R.id.guidance_top_bar).setVisibility(View.GONE);
                setGuidancePanelVisible(false);
                setMapButtonsVisible(true);

                RelativeLayout mapButtonsLayout = (RelativeLayout) findViewById(R.id.mapButtonsLayout);
                if (mapButtonsLayout != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapButtonsLayout.getLayoutParams();
                    // The map buttons' bottom margin is set to 0 in state 2.
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
                }

                updateZoomButtons();
                // The new state is recorded only after the zoom buttons have been checked.
                viewState = 2;
            }
        }
    }

    void setGuidancePanelVisible(boolean visible) {
        // The panel shows only when requested, outside state 2 and with no notification showing;
        // every other combination hides it.
        if (visible && viewState != 2 && !notificationShowing) {
            findViewById(R.id.guidance_panel).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.guidance_panel).setVisibility(View.GONE);
        }
    }

    final void confirmStopNavigation() {
        final DialogInterface.OnClickListener stopNavigationSubmitter = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The yes button sits in the positive slot, so BUTTON_POSITIVE is the one that
                // stops navigation.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Ends the trip first so its report is uploaded, then brings up the map, then
                    // finishes this activity; the dialog is dismissed for either button.
                    endNavigation(false);
                    returnToMap();
                    GuidanceActivity.this.finish();
                }
                dialog.dismiss();
            }
        };

        showChoiceDialog(null, getString(R.string.INFO_DO_YOU_WISH_TO_STOP_NAVIGATION), R.string.BUTTON_NO, stopNavigationSubmitter, R.string.BUTTON_YES, stopNavigationSubmitter).show();
    }

    /**
     * Lets the notification code reach this activity as its Context.
     */
    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void onNotificationHidden() {
        // Cleared before the panel check below, because setGuidancePanelVisible refuses while a
        // notification is flagged.
        notificationShowing = false;
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) laneView.getLayoutParams();
        // Restores the lane strip's normal bottom margin, which differs between portrait and
        // landscape.
        int bottomMargin = (int) ((portrait) ?
                getResources().getDimension(R.dimen.guidance_laneview_normal) :
                getResources().getDimension(R.dimen.guidance_laneview_normal_landscape));
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);

        if (findViewById(R.id.guidance_panel).getVisibility() != View.VISIBLE && viewState != 2) {
            setGuidancePanelVisible(true);
        }
    }

    @Override
    public final void onNotificationCount(int count) {
        View guidancePanel = findViewById(R.id.guidance_panel);
        // Marks a notification as showing and hides the panel, then lifts the lane strip to the
        // notification margin.
        notificationShowing = true;
        cameraWarningShown = false;
        if (guidancePanel.getVisibility() != View.GONE) {
            setGuidancePanelVisible(false);
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) laneView.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
                (int) getResources().getDimension(R.dimen.guidance_laneview_notification));

        // With the lane strip visible, a count of 7 selects SUN_DIR_DUSK and any other count
        // SUN_DIR_DAY. Without the strip, only a count of 7 changes the direction, to
        // SUN_DIR_NIGHT, and any other count leaves it unchanged.
        if (laneView.getVisibility() == View.VISIBLE && count == 7) {
            cameraWarningShown = true;
            mapRenderer.setDirection(GuidanceGLEngine.SUN_DIR_DUSK);
        } else if (laneView.getVisibility() == View.VISIBLE) {
            mapRenderer.setDirection(GuidanceGLEngine.SUN_DIR_DAY);
        } else if (count == 7) {
            cameraWarningShown = true;
            mapRenderer.setDirection(GuidanceGLEngine.SUN_DIR_NIGHT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent without extras while navigation is still null means setup has not run, so
        // onCreate(null) is replayed and any Throwable is swallowed. The route is then rebuilt
        // from the saved waypoints, or navigation is torn down and the activity finishes when
        // there are none.
        if (intent.getExtras() == null && navigation == null) {
            try {
                onCreate(null);
            } catch (Throwable e) {
                Log.w("GuidanceActivity", "Bad state, but this should be \"fine\"");
            }
            if (settings.waypoints != null) {
                boolean voice = UserSettings.getInstance().isVoiceEnabled() && UserSettings.getInstance().volume != 7;
                ServerRequest createRouteRequest = Core.getInstance().navigator.createRouteRequest(null, settings.waypoints, settings.volume, false, null, voice, false, false, 0, false);
                GuidanceDelegate.getInstance().showDetourProgress(this, createRouteRequest);
            } else {
                navigation.setEnabled(false);
                GuidanceDelegate.getInstance().setHandler((Handler) null);
                endNavigation(false);
                this.finish();
            }
        }
        if ((menuDialog != null) && menuDialog.isShowing()) {
            menuDialog.hide();
        }

        // The guidance and overview extras pick the view state before the detour is handled, since
        // setViewState clears detour.
        if (intent.getBooleanExtra("guidance", false)) {
            setViewState(1, false);
        } else if (intent.getBooleanExtra("overview", false)) {
            setViewState(2, false);
        }

        if (intent.getBooleanExtra("detour", false)) {
            // The detour travels as an ObjectStash key; a missing key reads as −1. When the header
            // is found, the bottom bar is hidden and the detour is drawn on the controller.
            TrafficHeader detourInfo = (TrafficHeader) ObjectStash.fetch(intent.getIntExtra("detourInfo", -1));
            detour = detourInfo;
            if (detourInfo != null) {
                if (this.mapController == null) {
                    this.mapController = new NavigationGLEngine(this);
                }
                findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                findViewById(R.id.bottom_bar_top_line).setVisibility(View.GONE);
                findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);
                this.mapController.showTraffic(detourInfo);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the controller's center only when both coordinates lie within 0 to 180 and are
        // not NaN. Otherwise it returns the last GPS position: latitude 59.3 with longitude 18.0
        // is kept, while longitude −0.1 falls back. onCreate reads the returned object as its
        // focus point.
        GeoPoint position = mapController.getCenter();
        boolean invalidPosition = position == null
                || Float.isNaN(position.latitude) || !(position.latitude >= 0.0F) || !(position.latitude <= 180.0F)
                || Float.isNaN(position.longitude) || !(position.longitude >= 0.0F) || !(position.longitude <= 180.0F);
        if (invalidPosition) {
            return Core.getInstance().events.getLastPosition();
        }
        return position;
    }
}

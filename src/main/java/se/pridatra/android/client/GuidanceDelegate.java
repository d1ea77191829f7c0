/*
 * Forwards route-engine callbacks to a UI Handler as Messages, and runs the drive-to flow from
 * confirmation through GPS wait to route request. Most callbacks turn into Messages with numeric
 * `what` codes, so the Handler's switch must use the same codes. The drive-to flow runs
 * requestDriveRoute, then showDriveConfirmation, then startRouteCalculation, then
 * showDetourProgress; when the GPS fix is not usable yet, a LoadingDialog is shown and a
 * RouteWaitTask polls until it is. The `activity` field records the screen waiting on the current
 * request. onDestination and onEvent close `progressDialog` and then either move that screen on or
 * hand it the error.
 */
package se.pridatra.android.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.activity.TravelPlanActivity;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.cpu.AdUnits;
import se.pridatra.android.client.widget.LoadingDialog;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.gps.SoundEncoder;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.Place;
import se.pridatra.route.guide.JunctionView;
import se.pridatra.route.guide.Route;
import se.pridatra.route.guide.RouteListener;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.Utils;

public final class GuidanceDelegate implements RouteListener {
    /**
     * Created eagerly, and the constructor is private, so every caller shares this one delegate
     * and its dialog and request state.
     */
    private static GuidanceDelegate instance = new GuidanceDelegate();

    /**
     * The rerouting or detour wait dialog for the running server request; it is set to null once
     * dismissed by onDestination or onEvent.
     */
    ProgressDialog progressDialog;
    private Handler handler;
    private AlertDialog alertDialog;
    /**
     * Set by setRouteStats and returned by getCount; `duration` is returned by getState.
     */
    private int distance;
    private int duration;
    /**
     * The screen waiting on the running request; it is cleared after an error is delivered or when
     * the route comes back idle.
     */
    private BaseActivity activity;

    /**
     * The background GPS wait started by showDriveConfirmation; the Continue button, cancelling
     * the dialog, and detachActivity all cancel it.
     */
    RouteWaitTask routeTask;
    private LoadingDialog routeDialog;

    /**
     * Set by startRouteCalculation; RouteWaitTask reads it so it does not start a second
     * calculation after Continue has already started one.
     */
    boolean routeRequested;
    /**
     * The screen and place that RouteWaitTask uses to start the route once a usable fix arrives.
     */
    BaseActivity pendingActivity;
    Place pendingItem;

    public static GuidanceDelegate getInstance() {
        return instance;
    }

    private GuidanceDelegate() {
    }

    @Override
    public final void onStart() {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public final void onProgress(final int count, final int state) {
        // Unlike onStart, this sends without a null check, so setHandler must have been called
        // before route progress is reported.
        Message message = handler.obtainMessage();
        message.what = 3;
        message.arg1 = count;
        message.arg2 = state;
        handler.sendMessage(message);
    }

    @Override
    public final void onStateChanged(int s) {
        // Only state 5 is acted on; any other state is ignored.
        switch (s) {
            case 5:
                // The sound is played only while the navigator is inactive, and the
                // routeAvoidTolls preference decides between the session tone and the encoded
                // beep.
                if (!Core.getInstance().navigator.isActive()) {
                    if (Core.getInstance().preferences.routeAvoidTolls) {
                        Core.getInstance().sessionInfo.playTone(true);
                    } else {
                        SoundEncoder.sendBeep((byte) 36, (byte) 0);
                    }
                }
                Message message = handler.obtainMessage();
                message.what = 13;
                handler.sendMessage(message);
                break;
        }
    }

    @Override
    public final void onGuidance(TrafficMessage itineraryItem) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = 10;
            message.obj = itineraryItem;
            handler.sendMessage(message);
        }
    }

    @Override
    public final boolean isBusy() {
        // Returns true when there is no navigator or it is not active.
        return Core.getInstance().navigator == null || !Core.getInstance().navigator.isActive();
    }

    @Override
    public final void onJunction(JunctionView junctionView) {
        Message message = new Message();
        message.what = 9;
        // The Handler receives the junction's media object, not the JunctionView itself.
        message.obj = junctionView.getMedia();
        handler.sendMessage(message);
    }

    @Override
    public final void onStop() {
        if (handler != null) {
            handler.sendEmptyMessage(11);
        }
    }

    @Override
    public final int getCount() {
        return distance;
    }

    @Override
    public final int getState() {
        return duration;
    }

    @Override
    public final void onSegment(Place segment) {
        Message message = new Message();
        message.what = 15;
        message.obj = segment;
        handler.sendMessage(message);
    }

    @Override
    public final void onSegmentEnd(Place segment) {
        Message message = new Message();
        message.what = 12;
        message.obj = segment;
        handler.sendMessage(message);
    }

    @Override
    public final boolean isReady() {
        return Core.getInstance().navigator == null || !Core.getInstance().navigator.isActive();
    }

    @Override
    public final synchronized void onDestination(final Route route, final boolean start) {
        // Any rerouting or detour dialog is closed before the result is routed, so a finished
        // request never leaves a spinner on screen. Like onEvent it waits for the progress that
        // the screen shows for the request, which names the screen to go on from.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // When `start` is true, the route goes to the Handler as message 4 and nothing else here
        // runs; the remaining branches choose the next screen from the route's state and need
        // `activity` to be set.
        if (start) {
            Message message = new Message();
            message.obj = route;
            message.what = 4;
            handler.sendMessage(message);
            BaseActivity.uiHandler.sendEmptyMessage(5);
        } else if (route != null && route.isStarted()) {
            Intent myIntent = new Intent(activity, ShowMapActivity.class);
            myIntent.putExtra("showRoute", true);
            activity.startActivity(myIntent);
            if (activity instanceof ShowMapActivity) {
                NavigationGLEngine engine = ((ShowMapActivity) activity).navigationEngine;
                if (engine != null && engine.currentLeg != null && engine.currentLeg.isStarted()) {
                    activity.finish();
                }
            }
            BaseActivity.uiHandler.sendEmptyMessage(5);
        } else if (route != null && route.isIdle()) {
            Intent myIntent = new Intent(activity, GuidanceActivity.class);
            activity.startActivity(myIntent);
            activity = null;
        } else if (route != null && route.isStopped()) {
            Intent myIntent = new Intent(activity, ShowMapActivity.class);
            myIntent.putExtra("showAlternativeRouteOverview", true);
            activity.startActivity(myIntent);
        }
    }

    @Override
    public final synchronized void onEvent(byte e, Object payload) {
        // The dismiss is guarded so that a failure to close the dialog is only logged and the
        // error still reaches the screen.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception x) {
            Log.w("AndriodGuidanceDelegate", "Failed to dismiss progressDialog", x);
        }

        // The error goes to the waiting screen once; clearing the field keeps a later event from
        // reaching a screen that has already been told.
        if (activity != null) {
            activity.onRequestError(null, -1, e, payload);
            activity = null;
        }
    }

    public final synchronized void showRerouteProgress(BaseActivity handler, final ServerRequest request) {
        // Only a request that is still running gets a dialog and becomes the recorded screen; a
        // finished one leaves both unchanged.
        if (request.isActive()) {
            progressDialog = BaseActivity.showProgressDialog(
                    handler, null, handler.getString(R.string.INFO_REROUTING), false, true,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (request != null) {
                                request.cancel();
                            }
                        }
                    });
            activity = handler;
        }
    }

    public final synchronized void showDetourProgress(BaseActivity handler, final ServerRequest request) {
        if (request.isActive()) {
            // The request payload must be a Route. Its last segment names the destination in the
            // dialog title; with no segments, a generic detour text is shown instead.
            Route route = (Route) request.payload;
            Vector vector = route.getSegments();
            String destination;
            if (vector.size() > 0) {
                Place nextWaypoint = (Place) vector.elementAt(vector.size() - 1);
                destination = Route.getKindText(route.kind, nextWaypoint.getName());
            } else {
                destination = handler.getString(R.string.PROGRESSPOPUP_CALCULATING_DETOUR);
            }
            progressDialog = handler.createProgressDialog(null, destination);
            // The Cancel button both closes the dialog and cancels the request, so no result is
            // delivered for a request the user abandoned.
            progressDialog.setButton(
                    handler.getString(R.string.BUTTON_CANCEL),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (request != null) {
                                request.cancel();
                            }
                        }
                    });
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (request != null) {
                                request.cancel();
                            }
                        }
                    });
            // With these two calls, the back key and outside touches do not close the dialog, so
            // the Cancel button is the usual way out.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            activity = handler;
        }
    }

    public final void setHandler(Handler handlerParam) {
        handler = handlerParam;
    }

    public final void setRouteStats(int distanceParam, int timeParam) {
        distance = distanceParam;
        duration = timeParam;
    }

    @Override
    public final void onReset() {
        Intent intent = new Intent(ShowMapActivity.routeTrafficAction);
        Context context = Application.getAppContext();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    public final void requestDriveRoute(final BaseActivity activity,
                                        final Place place, final boolean walking, final int drivingStyle) {

        // When there is a signal, or the last position's status is not 2, the flow goes straight
        // on. Otherwise the user is first asked to confirm routing from the last known position.
        if (Core.getInstance().events.hasSignal() || Core.getInstance().events.getLastPosition().status != 2) {
            showDriveConfirmation(activity, place, walking, drivingStyle);
        } else {
            alertDialog = activity.showChoiceDialog(
                    activity.getString(R.string.BUTTON_DRIVE),
                    activity.getString(R.string.INFO_NO_GPS_ROUTE_USING_LAST_POSITION),
                    R.string.BUTTON_CANCEL,
                    null, R.string.BUTTON_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDriveConfirmation(activity, place, walking, drivingStyle);
                        }
                    });
            alertDialog.show();
        }
    }

    public final void askAddWaypoint(final BaseActivity activity, final Place place) {

        // Only the segments from the route's offset onward are checked; a place closer than 30.0
        // by distanceTo to any of them is rejected with a message.
        final int size = Core.getInstance().navigator.getRoute().getSegments().size();
        for (int i = Core.getInstance().navigator.getRoute().getOffset(); i < size; i++) {
            Place item = (Place) Core.getInstance().navigator.getRoute().getSegments().elementAt(i);
            if (place.position.distanceTo(item.position) < 30.0F) {
                activity.showMessage(R.string.INFO_CHOSEN_LOCATION_IS_TOO_CLOSE_TO_ANOTHER_ITEM_IN_ITINERARY);
                return;
            }
        }

        DialogInterface.OnClickListener intermediateListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int min = Integer.MAX_VALUE;
                int bestIndex = -1;

                Vector itinerary = Core.getInstance().navigator.getRoute().getSegments();
                GeoPoint position = Core.getInstance().events.getLastPosition();

                // Pick the leg where the detour via the new place is shortest
                int offset = Core.getInstance().navigator.getRoute().getOffset();
                for (int i = offset, endCond = itinerary.size(); i < endCond; i++) {
                    // The first leg starts at the current position, and each later leg starts at
                    // the previous segment.
                    GeoPoint prev = i == offset ? position : ((Place) itinerary.elementAt(i - 1)).position;
                    GeoPoint next = ((Place) itinerary.elementAt(i)).position;
                    GeoPoint mid = place.position;

                    // The extra length of going via the place: prev→mid 4, mid→next 5 and
                    // prev→next 7 give 2.
                    int dist = (int) (prev.distanceTo(mid)
                            + mid.distanceTo(next)
                            - prev.distanceTo(next));

                    if (dist < min) {
                        min = dist;
                        bestIndex = i;
                    }
                }
                // The place is inserted before segment i, so it sits between that leg's start and
                // end.
                Core.getInstance().navigator.getRoute().getSegments().insertElementAt(place, bestIndex);

                Intent intent = ResultReceiverIntents.createIntent(activity, TravelPlanActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing TravelPlanActivity to the front,
                // and the Reroute extra asks it to compute a new route.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("Reroute", true);
                activity.startActivityForResult(intent, 0);
            }
        };

        DialogInterface.OnClickListener finalListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A final destination is appended after every remaining segment.
                Core.getInstance().navigator.getRoute().getSegments().add(place);

                Intent intent = ResultReceiverIntents.createIntent(activity, TravelPlanActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("Reroute", true);
                activity.startActivityForResult(intent, 0);
            }
        };

        // There are three buttons: Cancel does nothing, Intermediate inserts the place at the
        // cheapest leg, and Final appends it.
        AlertDialog question = activity.showQuestionDialog(
                activity.getString(R.string.INFO_INTERMEDIATE_OR_FINAL_QUESTION),
                Utils.formatMessage(507, place.getName()),
                R.string.BUTTON_CANCEL, null,
                R.string.INFO_INTERMEDIATE, intermediateListener,
                R.string.INFO_FINAL, finalListener);
        question.show();
    }

    public final void showDriveConfirmation(final BaseActivity activity, final Place place,
                                            final boolean walking, final int drivingStyle) {
        pendingActivity = activity;
        pendingItem = place;
        GpsFix gpsFix = Core.getInstance().events.getLastPosition();
        // The place counts as already reached within 1 when walking and within 50 when driving, as
        // measured by distanceTo.
        float distance = gpsFix.distanceTo(place.position);
        boolean alreadyReachedDestination;
        if (walking) {
            alreadyReachedDestination = (distance < 1f);
        } else {
            alreadyReachedDestination = (distance < 50f);
        }
        if (alreadyReachedDestination) {
            Toast.makeText(activity, R.string.INFO_YOU_ARE_ALREADY_THERE, Toast.LENGTH_LONG).show();
        } else {
            // A reliable fix whose status is not 2 starts the route at once; otherwise a wait
            // dialog is shown while a background task polls for such a fix.
            if (gpsFix.isReliable() && gpsFix.status != 2) {
                startRouteCalculation(activity, place, walking, drivingStyle);
            } else {
                boolean hasValidPosition = gpsFix.isValid();
                pendingActivity = activity;
                String title = activity.getString(walking ? R.string.BUTTON_WALK : R.string.BUTTON_DRIVE);
                LoadingDialog dialog;
                if (AdUnits.largeScreen) {
                    dialog = new LoadingDialog(activity, R.style.AppDialogTheme);
                } else {
                    dialog = new LoadingDialog(activity);
                }
                if (title != null) {
                    dialog.setTitle(title);
                }
                routeDialog = dialog;
                // Only the walking dialog can be dismissed.
                routeDialog.setDismissible(walking);
                // The text depends on whether the current fix is at least valid, and a formatted
                // hint is appended after a blank line.
                String msg = hasValidPosition ? Utils.getString(798)
                        : Utils.getString(797);
                msg += "\n\n" + Utils.formatMessage(800, Utils.getString(6));
                routeDialog.setMessage(msg);
                routeDialog.setIndeterminate(false);

                routeDialog.setButton(activity.getString(R.string.GENERAL_CONTINUE),
                        new DialogInterface.OnClickListener() {
                            // Continue stops the wait and routes from whatever position is known
                            // now.
                            public void onClick(DialogInterface dialog, int which) {
                                if (routeTask != null) {
                                    routeTask.cancel(true);
                                }
                                FlurryAgent.logEvent("Drive to");
                                startRouteCalculation(activity, place, walking, drivingStyle);
                            }
                        });
                // Cancelling stops the wait only; no route is requested.
                routeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (routeTask != null) {
                            routeTask.cancel(true);
                        }
                    }
                });
                routeDialog.show();

                // Waits in the background for a usable GPS fix, then starts the route
                routeTask = (RouteWaitTask) new RouteWaitTask(this, drivingStyle).execute(new Boolean[]{walking});
            }
        }
    }

    final void startRouteCalculation(BaseActivity activity, Place place, boolean walking, int drivingStyle) {
        // This must be set before the request goes out, because a RouteWaitTask that finishes
        // afterwards checks it.
        routeRequested = true;
        Vector waypoints = new Vector();
        waypoints.add(place);
        FlurryAgent.logEvent("Drive to", true);
        // The screen that asks is known before the request goes out: its error can come before
        // the wait is shown, which records the screen only for a request still running.
        this.activity = activity;
        // Voice guidance is requested only when voice is enabled and the route is not a walking
        // route.
        boolean withGuidance = UserSettings.getInstance().isVoiceEnabled() && !walking;
        ServerRequest serverRequest = Core.getInstance().navigator
                .createRouteRequest(null, waypoints, walking ? 7 : UserSettings.getInstance().volume, false,
                        null, withGuidance,
                        false, false, drivingStyle, false);
        // `instance` is this same singleton, so the detour dialog and `activity` land on this
        // object.
        instance.showDetourProgress(activity, serverRequest);
    }

    public final void dismissRouteDialog() {
        if (routeDialog != null) {
            routeDialog.dismiss();
        }
    }

    public final void detachActivity(BaseActivity activity) {
        // Only the screen that started the pending drive-to can end it. The AsyncTask is
        // cancelled, so onPostExecute will not run and will not start a route for a screen that is
        // gone.
        if (activity == pendingActivity) {
            pendingActivity = null;
            if (routeTask != null) {
                routeTask.cancel(true);
                routeTask = null;
            }
        }
    }
}

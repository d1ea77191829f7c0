/*
 * Decides on each position update whether to warn about speeding or about a speed camera. evaluate
 * turns the fix and the limit into a fine, alarm or undefined status and debounces it through
 * static state shared by all instances. It then chooses, in this order, a camera match from
 * downloaded camera data, a route match, or a plain speed limit warning. Camera data is requested
 * by a local search when it is missing, nearly used up or expired, paced by a retry throttle, and
 * arrives in onResultReceived.
 */
package se.pridatra.util;

import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.RetryThrottle;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.GpsFix;
import se.pridatra.model.LocalSearch;
import se.pridatra.model.PlaceList;
import se.pridatra.model.SearchQuery;
import se.pridatra.palette.api.AppServices;

public final class SpeedWarner implements ResponseListener {

    final private static int STATUS_UNDEFINED = 0;
    final private static int STATUS_FINE = 1;
    final private static int STATUS_ALARM = 2;

    final private static float marginMP = 4.8f;
    final private static float marginKMH = 5f;

    /**
     * Debounced status and the limit it was computed for; both are static, so all instances share
     * them.
     */
    private static int lastStatus = STATUS_UNDEFINED;
    private static int lastLimit = 0;

    final private static long debounceMillis = 2500;
    /**
     * Latest raw status and the time it began; lastStatus follows it only after debounceMillis or
     * when the limit changes.
     */
    private static int nominalStatus = STATUS_UNDEFINED;
    private static long nominalSince = 0;
    private static boolean silenced = false;

    private RetryThrottle requestQueue = new RetryThrottle();
    private SpeedWarning active = null;
    public String warningText = null;

    public PlaceList cameraSource = null;
    public boolean warningActive = false;

    private SpeedWarning lastShownWarning = null;

    public final SpeedWarning evaluate(GpsFix fix, int limit, PlaceList route) {
        final long now = System.currentTimeMillis();

        // Infer current status from measurement
        final int status;

        if (limit != 0 && fix.isValid()) {
            final float playInKMH;
            // A limit of -1 sets the threshold to -1, so any speed above it alarms; a limit of 0
            // leaves the status undefined.
            if (limit == -1) {
                playInKMH = -1;
            } else {
                // The number of margin steps is read from the cacheMode setting; values outside 0
                // to 6 throw.
                final int marginSteps = UserSettings.getInstance().cacheMode;
                // The margin is 4.8 per step in imperial units and 5 otherwise; e.g. 3 steps in
                // metric over a limit of 50 allow up to 65 before alarming.
                float margin = UserSettings.getInstance().isImperialUnits() ? marginMP : marginKMH;
                // The margin is taken 0 to 6 times
                switch (marginSteps) {
                    case 0:
                        margin = 0f;
                        break;
                    case 1:
                        break;
                    case 2:
                        margin *= 2f;
                        break;
                    case 3:
                        margin *= 3f;
                        break;
                    case 4:
                        margin *= 4f;
                        break;
                    case 5:
                        margin *= 5f;
                        break;
                    case 6:
                        margin *= 6f;
                        break;
                    default:
                        throw new IllegalArgumentException(Integer.toString(marginSteps));
                }
                playInKMH = margin + limit;
            }

            // The comparison is strict, so a speed exactly at the threshold counts as fine.
            status = (fix.speed > playInKMH ? STATUS_ALARM : STATUS_FINE);
        } else {
            status = STATUS_UNDEFINED;
        }

        // If status has transitioned, then set nominal status and clock
        if (status != nominalStatus) {
            nominalStatus = status;
            nominalSince = now;
        }

        if (nominalStatus != lastStatus) {

            // Accept the new status once it has held long enough, or when the limit changed
            boolean farEnough = (now - nominalSince > debounceMillis);
            boolean diffIncidents = (lastLimit != limit);

            if (farEnough || diffIncidents) {
                lastStatus = nominalStatus;
            }

            // If fine, then clear silenced-status
            if (lastStatus == STATUS_FINE) {
                silenced = false;
            }
        }

        // A new limit lifts silencing and is remembered, so the next call sees no change.
        if (lastLimit != limit) {
            silenced = false;
            lastLimit = limit;
        }

        // cacheLevel 0 turns limit warnings off and also lifts any silencing.
        if (silenced && UserSettings.getInstance().cacheLevel == 0) {
            silenced = false;
        }

        // No limit warning unless alarmed, enabled and not silenced
        if (lastStatus != STATUS_ALARM || UserSettings.getInstance().cacheLevel == 0 || silenced) {
            // From here on, a limit of 0 means no limit warning is built.
            limit = 0;
        }

        boolean showCamera = false;
        SpeedWarning result = null;

        // If speed camera warning is enabled...
        if (UserSettings.getInstance().isSpeedCameraWarning()) {
            // Navigator state 3 counts as navigating, and cameras are shown only in that state.
            final boolean navigating = (Core.getInstance().navigator.getState() == 3);

            if (fix != null && fix.hasValidCoordinates()) {

                // If camera data is missing, nearly used up or expired, then request data
                boolean fetch = true;

                if (cameraSource != null) {
                    // Remaining range of the downloaded camera data from this fix; below 500 a new
                    // download is requested.
                    final int lookaheadDistance = cameraSource.remainingRange((GeoPoint)fix);
                    if (lookaheadDistance > 0) {
                        fetch = lookaheadDistance < 500;

                        // Is there a locked camera object?
                        if (cameraSource.locked) {
                            // A locked camera list supplies the match, and the camera is shown
                            // only while more than 100 of range is left.
                            showCamera = lookaheadDistance > 100;
                            result = cameraSource.findMatch(fix);
                        }
                    }

                    // Or check expiry
                    if (cameraSource.expiry != 0 && System.currentTimeMillis() > cameraSource.expiry) {
                        fetch = true;
                    }
                }

                // A download needs a valid user key and the throttle's consent; the reply lands in
                // onResultReceived or onRequestError.
                if (fetch && Core.getInstance().network.hasValidUserKey() && requestQueue.shouldRetry()) {
                    SearchQuery query = new SearchQuery();
                    query.flags = 1000;
                    query.priority = 3;
                    query.extra = fix;

                    new LocalSearch(this, null, true).searchAt(query, AppServices.codec.getFlags());
                }

                // If not navigating, suppress active warning
                if (!navigating) showCamera = false;
            }
        } else {
            cameraSource = null;
        }

        warningActive = showCamera;

        // Or active route object
        if (!warningActive && result == null && route != null) {
            result = route.findMatch(fix);
        }

        // Type 1: speed limit warning
        if (result == null && limit > 0) {
            // cacheLevel 2 gives the limit warning sound 47; other levels give -1.
            byte soundId = (byte)(UserSettings.getInstance().cacheLevel==2 ? 47 : -1);
            result = new SpeedWarning(1, limit, -1, soundId);
        }

        // Only a type 1 result is returned to the caller; camera results are reported through
        // warningText and the ad tracker.
        SpeedWarning neighbourhoodIncidents = (result != null && result.type == 1 ? result : null);

        // Type 2: speed camera
        if (result != null && result.type == 2) {
            // Beeps only on the first evaluate of a camera warning, while warningText is still
            // null.
            if (warningText == null) {
                Core.getInstance().sessionInfo.sendBeep((byte) 50, (byte) 0);
            }
            warningText = result.getDistanceText();
        } else {
            warningText = null;
        }

        active = result;
        if (active != null) {
            AppServices.logger.log("speedWarning: "+active);
        }

        // Notifies the tracker when a result with a camera distance that is not a limit warning
        // appears, and once more when results stop.
        if (active!=null && active.hasCameraDistance() && active.type!=1) {
            lastShownWarning = active;
            Core.getInstance().adTracker.onEventChanged(active);
        } else if (active==null && lastShownWarning!=null) {
            lastShownWarning=null;
            Core.getInstance().adTracker.onConnected();
        }

        return neighbourhoodIncidents;
    }

    public static void silence() {
        silenced = true;
    }

    public static boolean isSilenced() {
        return silenced;
    }

    @Override
    public final void onRequestError(ServerRequest req, int type, byte code, Object result) {
        // Code 51 turns camera warnings off in the settings and clears the throttle's last
        // attempt; any other error counts as a sent attempt for pacing.
        if (code == 51) {
            requestQueue.clearLastAttempt();
            UserSettings.getInstance().setSpeedCameraWarning(false);
        } else {
            requestQueue.markSent();
        }
    }

    @Override
    public final void onResultReceived(ServerRequest req, int flags, Object result) {
        // Success resets the throttle and replaces the camera data.
        requestQueue.reset();
        cameraSource = (PlaceList) result;
    }
}

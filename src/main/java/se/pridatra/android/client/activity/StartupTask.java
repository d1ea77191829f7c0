/*
 * Runs application start-up in the background and finishes it on the UI thread. doInBackground
 * registers this task with the Application, marks the activity as loading and calls initCore.
 * onPostExecute then clears loading, attaches the shared service-state listener to the telephony
 * service, and creates the shared tracker if needed and starts it. Finally it sets up Google Play
 * billing and, when startIntent is true and launching is allowed, starts the activity's launch
 * intent.
 */
package se.pridatra.android.client.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.billing.googleplay.GooglePlayBilling;
import se.pridatra.android.client.util.ServiceStateTracker;
import se.pridatra.gps.Core;

public final class StartupTask extends AsyncTask {
    final BaseActivity activity;
    /**
     * When false, start-up finishes without starting the launch intent.
     */
    public boolean startIntent = true;

    public StartupTask(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // execute must get the Application as its first argument. It is returned so that
        // onPostExecute receives it.
        Application[] x = (Application[]) params;
        x[0].setCurrentActivity(this);
        activity.loading = true;
        x[0].initCore();
        return x[0];
    }

    @Override
    protected final void onPostExecute(Object result) {
        Application app = (Application) result;
        activity.loading = false;
        // The listener and tracker are static fields on BaseActivity, created once and shared by
        // later start-ups.
        if (BaseActivity.serviceStateTracker == null) {
            BaseActivity.serviceStateTracker = new ServiceStateTracker();
        }
        if (BaseActivity.serviceStateTracker != null) {
            TelephonyManager tman = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tman != null) {
                tman.listen(BaseActivity.serviceStateTracker, PhoneStateListener.LISTEN_SERVICE_STATE);
            }
        }
        if (BaseActivity.tracker == null) {
            BaseActivity.tracker = BaseActivity.createTracker(activity);
        }
        if (BaseActivity.tracker != null) {
            BaseActivity.tracker.startTracking();
        }
        // The cast picks the setCurrentActivity overload that takes a StartupTask, clearing the
        // registration made in doInBackground.
        app.setCurrentActivity((StartupTask) null);
        GooglePlayBilling.setup(app);
        if (startIntent) {
            if (BaseActivity.isLaunchAllowed(activity, ((BaseActivity) activity).launchIntent)) {
                if (Application.isQnx) {
                    // On QNX the device serial is passed to showMessage; on other platforms
                    // reportError is called instead.
                    Core.getInstance().network.showMessage(Build.SERIAL);
                } else {
                    Core.getInstance().network.reportError();
                }
                Intent intent = ((BaseActivity) activity).launchIntent;
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        }
    }
}

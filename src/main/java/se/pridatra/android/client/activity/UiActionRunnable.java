/*
 * Carries out a server-sent action on the UI thread. It first dismisses the progress dialog, then
 * runs each step whose field is set, in this order: show a message, open the dialer, pass the
 * tracking pair to config matching, open a URL. A null field skips its step.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import se.pridatra.palette.api.AppServices;

final class UiActionRunnable implements Runnable {
    final ActivityCallbackAdapter owner;
    final String title;
    final String message;
    final String phoneNumber;
    final String trackingId;
    final String trackingValue;
    final String url;

    UiActionRunnable(ActivityCallbackAdapter owner, String title, String message, String phoneNumber, String trackingId, String trackingValue, String url) {
        this.owner = owner;
        this.title = title;
        this.message = message;
        this.phoneNumber = phoneNumber;
        this.trackingId = trackingId;
        this.trackingValue = trackingValue;
        this.url = url;
    }

    public final void run() {
        owner.activity.dismissProgress();

        if (title != null) {
            // The message is shown only when a title is present, even if the message itself is
            // null.
            owner.activity.showMessage(message, title);
        }

        if (phoneNumber != null) {
            try {
                // ACTION_DIAL opens the dialer with the number filled in. Any failure shows an
                // error and is logged instead of ending run.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                owner.activity.startActivity(intent);
            } catch (Exception ex) {
                owner.activity.showError("Failed to make phone call");
                Log.e("BaseActivity", "Failed to invoke call", ex);
            }
        }

        if (trackingId != null) {
            AppServices.config.matches(trackingId, trackingValue);
        }

        if (url != null) {
            // Unlike the dial step, this start has no try block, so an exception from
            // startActivity propagates out of run.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            owner.activity.startActivity(intent);
        }
    }
}

/*
 * Forwards server request callbacks to a BaseActivity. Errors pass straight through, while a
 * result of type 30 is unpacked from its string array and handed to a UiActionRunnable on the UI
 * thread. Every other result code is ignored.
 */
package se.pridatra.android.client.activity;

import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;

final class ActivityCallbackAdapter implements ResponseListener {
    final BaseActivity activity;

    ActivityCallbackAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    public final void onRequestError(ServerRequest req, int result, byte errorCode, Object custom) {
        activity.onRequestError(req, result, errorCode, custom);
    }

    public final void onResultReceived(ServerRequest req, int result, Object resultObj) {
        switch (result) {
        // result 30 carries a String[6] of action fields
        case 30:
            // The array must hold at least six entries in the order read below, or indexing
            // throws. A null title, phone number, tracking name or URL makes UiActionRunnable skip
            // that action.
            final String[] tmp = (String[]) resultObj;
            final String msgText = tmp[0]; // message
            final String msgTitle = tmp[1]; // title
            final String phoneNumber = tmp[2]; // phoneNumber
            final String trackingIdName = tmp[3]; // trackingIdName
            final String trackingIdValue = tmp[4]; // trackingIdValue
            final String contentUrl = tmp[5]; // contentUrl

            // The dialogs and activity starts in UiActionRunnable run through runOnUiThread,
            // whatever thread delivered this callback.
            activity.runOnUiThread(new UiActionRunnable(this, msgTitle, msgText, phoneNumber, trackingIdName, trackingIdValue, contentUrl));
            break;
        }
    }
}

/*
 * Finishes a screenshot after the user has picked a destination document. It lays the WebView out
 * at its full unconstrained size, draws it into a bitmap and writes that as PNG to the chosen
 * content URI. The outcome goes back to the page through the interface's performCallback.
 */
package com.pelvera.internal.js;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class ScreenshotResultCallback implements ListingJavascriptInterface.ActivityResultCallback {
    final ListingJavascriptInterface listingInterface;
    final String callback;

    ScreenshotResultCallback(ListingJavascriptInterface lji, String cb) {
        listingInterface = lji;
        callback = cb;
    }

    @Override
    public void callback(int resultCode, Intent data) {
        boolean success = (resultCode == Activity.RESULT_OK);
        Exception exception = null;

        if (success) {
            // UNSPECIFIED specs let the WebView measure to the full size of its content rather
            // than the screen, and laying it out at that size makes draw render the whole page.
            int measuredWidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int measuredHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            listingInterface.mWebView.measure(measuredWidthSpec, measuredHeightSpec);
            listingInterface.mWebView.layout(0, 0, listingInterface.mWebView.getMeasuredWidth(), listingInterface.mWebView.getMeasuredHeight());
            listingInterface.mWebView.setDrawingCacheEnabled(true);
            listingInterface.mWebView.buildDrawingCache();
            Bitmap bm = Bitmap.createBitmap(listingInterface.mWebView.getMeasuredWidth(), listingInterface.mWebView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas bigCanvas = new Canvas(bm);
            Paint paint = new Paint();
            int iHeight = bm.getHeight();
            bigCanvas.drawBitmap(bm, 0, iHeight, paint);
            listingInterface.mWebView.draw(bigCanvas);
            listingInterface.mWebView.setDrawingCacheEnabled(false);

            // data.getData() is the URI the document picker returned, and try-with-resources
            // closes the stream. PNG is lossless, so compress ignores the 50 quality value.
            try (OutputStream fOut = listingInterface.mActivity.getContentResolver()
                    .openOutputStream(data.getData())) {
                bm.compress(Bitmap.CompressFormat.PNG, 50, fOut);
            } catch (IOException e) {
                exception = e;
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("completed", success);
            // Success or cancellation sends {"completed": ...}; a write or JSON failure sends its
            // message as the error instead.
            if (exception == null)
                listingInterface.performCallback(callback, json, null);
        } catch (JSONException e) {
            exception = e;
        }
        if (exception != null)
            listingInterface.performCallback(callback, null, exception.getMessage());
    }
}

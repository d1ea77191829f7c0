package com.pelvera.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.pelvera.R;
import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class ListingActivity extends Activity {
    private static final String TAG = "PopupActivity";

    /**
     * Context options defined by a PortalView to customize the way in which the listing is displayed.
     */
    private static final class ContentOptions {
        /**
         * Background color of the actual listing.  A hexadecimal string of the form #RRGGBB or #RRGGBBAA, following the
         * web-style syntax.
         */
        public static final String BACKGROUND_COLOR = "BackgroundColor";

        /**
         * Margin between the edge of the listing and the edge of the listing popup, in pixels.  Values that are not
         * positive are ignored.
         */
        public static final String LISTING_MARGIN = "ListingMargin";
    }

    /**
     * Extras accepted as part of the ListingActivity.  Other Intent parameters are currently not used.
     */
    private static final class Intents {
        /**
         * Identifier of the location context for which to show the listing.  If no context matches, the current
         * context is used.
         */
        public static final String CONTEXT_IDENTIFIER = "contextIdentifier";
    }

    private ListingWebViewWrapper mWebView;

    /**
     * Closes the activity.
     */
    public final void close() {
        finish();
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_popup);

        final String contextIdentifier = this.getIntent().getStringExtra(Intents.CONTEXT_IDENTIFIER);
        // A null or unknown identifier falls back to the current context; with neither, an error
        // is recorded and the activity closes.
        LocationContextImpl context = XoneService.getInstance().getLocationContext(contextIdentifier);
        if (context == null) {
            // An explicit context was not provided.  Try to use the current context
            context = XoneService.getInstance().getCurrentLocationContext();

            if (context == null) {
                // Errors and events are recorded on the service thread rather than the UI thread.
                XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        new TrackedError(new RuntimeException("ListingActivity loaded without an available context")).record();
                    }
                });

                finish();
                return;
            }
        }

        mWebView = context.getWebViewWrapper();

        // A preloaded webview can be attached to only one activity at a time, so a second listing
        // gets its own fresh instance.
        if (mWebView == null || mWebView.isAttachedToActivity()) {
            // No usable preloaded webview; create a new one for this activity.
            if (mWebView == null) {
                DebugLog.i(TAG, "No preloaded webView.  Will load in activity");
            } else {
                DebugLog.e(TAG, "WebView Already attached to another activity.  Will load new instance in activity to prevent crash");
            }

            try {
                mWebView = ListingWebViewWrapper.create(this, context);
            } catch (IOException e) {
                new TrackedError(e).record();
                finish();
                return;
            }
        }

        // Attach the webview to this activity
        mWebView.attachToActivity(this);

        // Add the webview to our layout, and set it to the size of our parent
        LinearLayout webViewContainer = (LinearLayout) findViewById(R.id.webViewContainer);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webViewContainer.addView(mWebView.getWebView(), layoutParams);

        // Apply the options set by the PortalView
        Map<String, String> contextOptions = context.getContentOptions();
        if (contextOptions != null) {
            String listingMarginString = contextOptions.get(ContentOptions.LISTING_MARGIN);

            if (listingMarginString != null) {
                try {
                    // The margin applies equally to all four sides; zero, negative or non-numeric
                    // values leave the layout unchanged, and parse errors are recorded.
                    int listingMargin = Integer.parseInt(listingMarginString);

                    // Invalid margins are simply ignored.
                    if (listingMargin > 0) {
                        ViewGroup.LayoutParams rawParams = mWebView.getWebView().getLayoutParams();

                        // The webview was added with LinearLayout parameters, which support margins
                        ViewGroup.MarginLayoutParams layoutParameters = (ViewGroup.MarginLayoutParams) rawParams;
                        layoutParameters.setMargins(listingMargin, listingMargin, listingMargin, listingMargin);
                    }
                } catch (NumberFormatException e) {
                    new TrackedError(e).record();
                }
            }

            // A missing or invalid BackgroundColor option gives a white background.
            mWebView.getWebView().setBackgroundColor(this.parseColor(contextOptions.get(ContentOptions.BACKGROUND_COLOR)));
        }

        // Let the xone service know that the listing has been shown
        final LocationContextImpl locationContext = context;
        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                new TrackedEvent("listingShown")
                        .addParam("venueId", contextIdentifier)
                        .addParam("url", locationContext.getContentUrl())
                        .record();
            }
        });
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        if (mWebView != null) {
            mWebView.detachFromActivity();
        }
    }

    /**
     * Hooks the back button and closes the Activity.
     */
    @Override
    public final void onBackPressed() {
        this.finish();
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWebView != null) {
            mWebView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
    * Parses a color string according to web formats. This method will try to nicely handle arbitrary web-style color
    * strings, invalid strings will return white.
    * @param colorString a color string in the form of #RRGGBB or #RRGGBBAA
    * @return the color, as an int, or white if the provided string is invalid
    */
    private int parseColor(String colorString) {
        /*
         * The Android Color class parses color strings differently than HTML. For instance, HTML supports
         * #RRGGBBAA color string formats. In order to keep users of this method agnostic to these
         * differences, this method is used to adjust any strings based on their specific requirements.
         */
        if (colorString != null && (colorString.length() == 7 || colorString.length() == 9)) {
            // For "#11223344" the result is "#44112233", the alpha-first form Color.parseColor
            // expects.
            if (colorString.length() == 9) {
                // Convert #RRGGBBAA to #AARRGGBB by moving AA to the front
                colorString = "#" + colorString.substring(7, 9) +  // AA
                        colorString.substring(1, 7);  // RRGGBB
            }

            // Length-7 strings are passed through unchanged; other lengths skip parsing and return
            // white without recording an error.
            try {
                return Color.parseColor(colorString);
            } catch (IllegalArgumentException e) {
                new TrackedError(e).record();
            }
        }

        // If the string is invalid or there was parsing difficulty, return white by default
        return Color.WHITE;
    }
}

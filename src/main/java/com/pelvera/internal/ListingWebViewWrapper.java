/*
 * Builds and owns a JavaScript-enabled WebView that renders a location's listing HTML together
 * with a bridge script, and tracks every such wrapper in a static registry. create builds the
 * WebView, links wrapper and location context to each other and registers the wrapper.
 * attachToActivity and detachFromActivity hand the current activity to the JavaScript interface
 * and the WebView client. Context and activity are both held weakly, and a wrapper is destroyed
 * and dropped from the registry once it has neither, either in cleanUpWrappers (run from create
 * and releaseFromContext) or at the end of detachFromActivity.
 */
package com.pelvera.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvera.R;
import com.pelvera.internal.js.ListingJavascriptInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Wraps a WebView with a listing.
 */
@TargetApi(19)
class ListingWebViewWrapper {
    private static final String JAVASCRIPT_INTERFACE_NAME = "android";
    /**
     * Marker in the raw bridge script that loadContent replaces with the capability-dependent
     * assignments and the constants block.
     */
    private static final String JS_INJECT_STRING = "// INJECT";

    /**
     * Strong references that keep wrappers alive after their weak links to context and activity
     * are cleared; entries leave only through cleanUpWrappers or detachFromActivity.
     */
    private static final Set<ListingWebViewWrapper> ALL_WRAPPERS = new HashSet<ListingWebViewWrapper>();

    private WebView mWebView;
    private WeakReference<LocationContextImpl> mContext;
    private WeakReference<ListingActivity> mActivity;
    private ListingJavascriptInterface mListingJavascriptInterface;
    private ListingWebViewClient mListingWebViewClient;

    public static ListingWebViewWrapper create(Context context, LocationContextImpl locationContext) throws IOException {
        // Passing true unlinks every registered wrapper from its context, so the previous WebView
        // of any location is released before a new one is built. Wrappers not attached to an
        // activity are destroyed now; attached ones are destroyed when they detach.
        cleanUpWrappers(true);

        final ListingWebViewWrapper wrapper = new ListingWebViewWrapper(context, locationContext);
        wrapper.mContext = new WeakReference<LocationContextImpl>(locationContext);
        // The context holds the wrapper strongly, while the wrapper holds the context only weakly.
        locationContext.setWebViewWrapper(wrapper);
        ALL_WRAPPERS.add(wrapper);

        return wrapper;
    }

    public void releaseFromContext() {
        if (mContext != null) {
            final LocationContextImpl locationContext = mContext.get();
            if (locationContext != null) {
                locationContext.setWebViewWrapper(null);
            }
        }
        mContext = null;

        // With false, only wrappers that have lost both context and activity are destroyed, and
        // that includes this one when no activity holds it.
        cleanUpWrappers(false);
    }

    private static void cleanUpWrappers(boolean mightBeAllForContext) {
        final Iterator<ListingWebViewWrapper> iterator = ALL_WRAPPERS.iterator();
        while (iterator.hasNext()) {
            final ListingWebViewWrapper wrapper = iterator.next();
            if (wrapper == null) {
                iterator.remove();
                continue;
            }

            // Weak references may already be cleared, so a collected context or activity counts
            // the same as none.
            LocationContextImpl context = wrapper.mContext != null ? wrapper.mContext.get() : null;
            final ListingActivity activity = wrapper.mActivity != null ? wrapper.mActivity.get() : null;

            // clean up any dangling webview references
            if (mightBeAllForContext && context != null) {
                // we're being asked to clean up wrappers for a context
                // and this one still references us, so we need to clean up
                wrapper.mContext = null;
                context.setWebViewWrapper(null);
                context = null;
            }

            // A wrapper still attached to an activity survives even without a context;
            // detachFromActivity finishes it later.
            if (context == null && activity == null) {
                wrapper.cleanUp();
                iterator.remove();
            }
        }
    }

    private void cleanUp() {
        if (mWebView != null) {
            try {
                mWebView.clearHistory();
                // Loading about:blank replaces the listing page before the WebView is destroyed.
                // mWebView is nulled in finally, so a second cleanUp does nothing.
                mWebView.loadUrl("about:blank");
                mWebView.destroy();
            } catch (RuntimeException e) {
                new TrackedError(e).record();
            } finally {
                mWebView = null;
            }
        }
    }

    public void attachToActivity(ListingActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Cannot call attachToActivity with a null Activity");
        }

        // double-check the webview isn't already attached somewhere else
        if (mWebView.getParent() != null) {
            // The problem is only recorded; the attach still proceeds.
            new TrackedError(new RuntimeException("ListingWebViewWrapper.attachToActivity() was called with a WebView that was still part of a view hierarchy")).record();
        }

        // The client cancels every navigation while it has no activity, so both it and the
        // interface must receive this one.
        mListingJavascriptInterface.setActivity(activity);
        mListingWebViewClient.setActivity(activity);
        mActivity = new WeakReference<ListingActivity>(activity);
    }

    public void detachFromActivity() {
        try {
            if (mWebView.getParent() != null) {
                // remove from view
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mListingJavascriptInterface.setActivity(null);
            mListingWebViewClient.setActivity(null);
        } catch (RuntimeException e) {
            new TrackedError(e).record();
        } finally {
            mActivity = null;
        }

        if (mContext == null || mContext.get() == null) {
            // the context is gone, so clean up now as cleanUpWrappers
            // may never be called for us again
            cleanUp();
            ALL_WRAPPERS.remove(this);
        }
    }

    public boolean isAttachedToActivity() {
        // Counts as attached while an activity reference object is held, even if that activity has
        // been collected, or while the WebView still has a parent view.
        return mActivity != null || (mWebView.getParent() != null);
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void handleActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The result is passed straight to the JavaScript interface; the wrapper itself does not
        // inspect the request code.
        mListingJavascriptInterface.handleActivityResult(requestCode, resultCode, intent);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private ListingWebViewWrapper(Context context, LocationContextImpl locationContext) throws IOException {
        // init webview stuff here
        mWebView = new WebView(context);

        String html = loadContent(locationContext);
        if (html.length() == 0) {
            throw new RuntimeException("Error loading and injecting html, total length is 0");
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mListingJavascriptInterface = ListingWebViewWrapper.buildJavascriptInterface(mWebView);
        // Page scripts reach the interface as window.android, the name held in
        // JAVASCRIPT_INTERFACE_NAME.
        mWebView.addJavascriptInterface(mListingJavascriptInterface, ListingWebViewWrapper.JAVASCRIPT_INTERFACE_NAME);
        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        if (CapabilitiesManager.getDebugMode()) {
            // This setting is static and applies to every WebView in the process, not just this
            // one.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The whitelist is empty, so isWhitelisted is false for every URL. Each navigation the
        // client does not rewrite is therefore sent to an external app instead of loading in this
        // WebView.
        mListingWebViewClient = new ListingWebViewClient(new String[] {});
        mWebView.setWebViewClient(mListingWebViewClient);

        // The content URL is the base URL, so relative links and resources in the listing resolve
        // against it; the history URL is empty.
        mWebView.loadDataWithBaseURL(locationContext.getContentUrl(), html, "text/html", "UTF-8", "");
    }

    /**
     * Load javascript, inject what's supported and wrap in some lightweight HTML
     * @param locationContext
     */
    private static String loadContent(LocationContextImpl locationContext) throws IOException {
        final InputStream inputStream = XoneService.getInstance().getResources().openRawResource(R.raw.javascriptbridge);
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        final BufferedReader reader = new BufferedReader(inputStreamReader);

        // read the file
        String line;
        final StringBuilder text = new StringBuilder();
        // readLine drops line endings, so each line gets '\n' appended to keep the script's line
        // structure, including any // comments.
        while ((line = reader.readLine()) != null) {
            text.append(line);
            text.append('\n');
        }

        // do our injection
        final StringBuilder jsFunctions = new StringBuilder();
        // Each assignment is added only when its capability check passes, so functions the device
        // cannot support stay unassigned on module.
        if (CapabilitiesManager.canTakePhoto(XoneService.getInstance())) {
            jsFunctions.append("module.takePhoto = takePhoto;");
            jsFunctions.append("module.postPhoto = postPhoto;");
        }

        if (CapabilitiesManager.canMakePhoneCall(XoneService.getInstance())) {
            // Separators go only between entries. With only phone calls supported, the text is
            // module.phoneCall = phoneCall; followed by a newline, two spaces and the constants
            // block.
            if (jsFunctions.length() > 0) {
                jsFunctions.append("\n  ");
            }
            jsFunctions.append("module.phoneCall = phoneCall;");
        }

        if (CapabilitiesManager.hasContactsPermission(XoneService.getInstance())) {
            if (jsFunctions.length() > 0) {
                jsFunctions.append("\n  ");
            }
            jsFunctions.append("module.addToContactsInBackground = addToContactsInBackground;");
        }

        if (CapabilitiesManager.canSendTextMessage(XoneService.getInstance())) {
            if (jsFunctions.length() > 0) {
                jsFunctions.append("\n  ");
            }
            jsFunctions.append("module.sendTextMessage = sendTextMessage;");
        }

        if (CapabilitiesManager.hasContactsPermission(XoneService.getInstance())) {
            jsFunctions.append("module.addToContactsInBackground = addToContactsInBackground;");
            jsFunctions.append("\n  ");
        }

        if (CapabilitiesManager.canConsumePkPass(XoneService.getInstance())) {
            jsFunctions.append("module.passbook = passbook;");
        }

        if (jsFunctions.length() > 0) {
            jsFunctions.append("\n  ");
        }
        jsFunctions.append(generateConstantsJavascriptString());

        // String.replace substitutes every occurrence of the marker; if the raw script lacks the
        // marker, the script is used unchanged.
        final String js = text.toString().replace(JS_INJECT_STRING, jsFunctions.toString());

        // The listing HTML comes first, and the bridge script is appended after it in a single
        // script element.
        return locationContext.getHtml() + "<script>" + js + "</script>";
    }

    /**
     * Jam Java constant values into our Javascript so things play nice
     */
    private static String generateConstantsJavascriptString() {
        // Contact phone and email types are emitted inside quotes, so JavaScript sees them as
        // strings. The passbook and duplicate-handling values are plain numbers.
        return "  module.constants = {};\n" +
            "  module.constants.passbookResult = {\n" +
            String.format("    UNKNOWN: %d,\n", 0) +
            String.format("    ADDED: %d,\n", 1) +
            String.format("    CANCELLED: %d,\n", 2) +
            String.format("    DUPE: %d,\n", 3) +
            "  };\n" +
            "  module.constants.contact = {\n" +
            String.format("    DUPE_REPORT: %d,\n", 0) +
            String.format("    DUPE_OVERWRITE: %d,\n", 1) +
            String.format("    DUPE_NEW: %d,\n", 2) +
            "    phone: {\n" +
            String.format("      MAIN: '%d',\n", ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) +
            String.format("      MOBILE: '%d',\n", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) +
            String.format("      WORK: '%d',\n", ContactsContract.CommonDataKinds.Phone.TYPE_WORK) +
            String.format("      OTHER: '%d'\n", ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) +
            "    },\n" +
            "    email: {\n" +
            String.format("      MAIN: '%d',\n", 2) +
            String.format("      MOBILE: '%d',\n", ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) +
            String.format("      OTHER: '%d'\n", ContactsContract.CommonDataKinds.Email.TYPE_OTHER) +
            "    }\n" +
            "  };\n";
    }

    private static ListingJavascriptInterface buildJavascriptInterface(WebView webView) {
        ListingJavascriptInterface javascriptInterface;
        // Each callback captures its arguments in final variables and posts the recording to the
        // service thread, so the interface's calling thread never records anything directly.
        final ListingJavascriptInterface.EventLogger logger = new ListingJavascriptInterface.EventLogger() {
            @Override
            public final void log(final String event, final JSONObject args) {
                XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        new TrackedEvent(event, args).record();
                    }
                });
            }

            @Override
            public final void error(final Exception e) {
                XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        new TrackedError(e).record();
                    }
                });
            }

            @Override
            public final void error(final String message,
                                    final String kind,
                                    final String fileName,
                                    final Integer lineNumber,
                                    final Integer columnNumber,
                                    final String stacktrace,
                                    final Date datetime) {
                XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        new TrackedError(message, kind, fileName, lineNumber, columnNumber, stacktrace, datetime).record();
                    }
                });
            }
        };

        javascriptInterface = new ListingJavascriptInterface(webView, logger);

        return javascriptInterface;
    }
}

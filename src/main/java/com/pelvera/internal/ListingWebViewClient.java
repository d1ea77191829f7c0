/*
 * Decides, for each navigation inside a listing WebView, whether the WebView loads the page itself
 * or hands it to another app. Custom schemes (external, fb, twitter, instagram) are rewritten into
 * http or configured profile or browser links and opened with an ACTION_VIEW intent. Other URLs
 * stay in the WebView only when they begin with a whitelist prefix. The activity is supplied later
 * through setActivity, and while none is set every navigation is blocked and recorded as an error.
 */
package com.pelvera.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ListingWebViewClient extends WebViewClient {
    /**
     * Prefixes of URLs allowed to load inside the WebView; null means no URL is allowed.
     */
    private String[] mWhitelistUrls;
    private Activity mActivity;

    public ListingWebViewClient(String[] whitelistUrls) {
        mWhitelistUrls = whitelistUrls;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true cancels the load, so with no activity attached nothing is navigated or
        // launched.
        if (mActivity == null) {
            XoneService.runOnServiceThread(new Runnable() {
                @Override
                public void run() {
                    new TrackedError(new RuntimeException("No valid activity attached to ListingJavascriptInterface")).record();
                }
            });
            return true;
        }
        else {
            Uri builtUri = null;
            final Uri uri = Uri.parse(url);
            if (uri.getScheme().equals("external")) {
                builtUri = uri.buildUpon().scheme("http").build();
            } else if (uri.getScheme().equals("fb")) {
                Integer userId = null;
                try {
                    userId = Integer.parseInt(uri.getHost());
                } catch (Exception e) {
                }

                if (userId != null && CapabilitiesManager.hasFacebook(mActivity)) {
                    builtUri = Uri.parse(String.format(ConfigManager.getInstance().facebookProfileLinkFormatString, Integer.toString(userId)));
                }
                else {
                    builtUri = Uri.parse(String.format(ConfigManager.getInstance().facebookBrowserLinkFormatString, uri.getHost()));
                }
            }
            else if (uri.getScheme().equals("twitter")) {
                if (CapabilitiesManager.hasTwitter(mActivity)) {
                    builtUri = Uri.parse(String.format(ConfigManager.getInstance().twitterProfileLinkFormatString, uri.getHost()));
                }
                else {
                    builtUri = Uri.parse(String.format(ConfigManager.getInstance().twitterBrowserLinkFormatString, uri.getHost()));
                }
            }
            else if (uri.getScheme().equals("instagram")) {
                if (CapabilitiesManager.hasInstagram(mActivity)) {
                    builtUri = Uri.parse(String.format(ConfigManager.getInstance().instagramProfileLinkFormatString, uri.getHost()));
                }
                else {
                    builtUri = Uri.parse(String.format(ConfigManager.getInstance().instagramBrowserLinkFormatString, uri.getHost()));
                }
            }

            if (builtUri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, builtUri);
                mActivity.startActivity(intent);
                return true;
            }

            // Whitelisted URLs fall through to return false, so the WebView loads them. Any other
            // URL is offered to an external app; a missing handler is ignored, but the load is
            // still cancelled.
            if (!isWhitelisted(url)) {
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
        }

        return false;
    }

    private boolean isWhitelisted(String url) {
        if (mWhitelistUrls == null) {
            return false;
        }
        for (String allowed : mWhitelistUrls) {
            if (allowed != null && !allowed.isEmpty() && url.startsWith(allowed)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}

/*
 * Shows a non-cancelable dialog that loads a web page, with up to two buttons and an optional
 * checkbox. newInstance unpacks an eight-element array and a type number into the argument Bundle,
 * and onCreateView reads them back to build the view. A button without an action asks the callback
 * to dismiss all popups. A button with an action starts an Intent built from its "type" and
 * "category" extras and dismisses only this popup. Either button also clears the preference flag
 * tied to the popup type via dismissWithResult. Without setCallback, only the preference changes
 * and the dialog closes.
 */
package se.pridatra.android.client.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.push.NotificationHelper;
import se.pridatra.android.client.util.ObjectIntPair;
import se.pridatra.android.client.util.PopupCallback;
import se.pridatra.android.client.widget.CustomWebView;
import se.pridatra.gps.Core;

public final class PopupDialog extends DialogFragment {
    /**
     * Kept across view recreation so the page is not reloaded; it is moved into each new
     * container.
     */
    private WebView webView;
    /**
     * Hidden by the web view client once the loaded page has a suitable title.
     */
    ProgressBar progressBar;
    private PopupCallback callback;
    private int popupType;

    public static PopupDialog newInstance(ObjectIntPair arguments) {
        // Expected layout: url, checkbox flag (a Boolean that is unboxed), then text, action and
        // action data for the negative button, then the same three for the positive button.
        final Object[] o = (Object[]) arguments.value;

        String url = (String) o[0];
        boolean haveDontShowAgainCheckbox = (Boolean) o[1];
        String negativeButtonText = (String) o[2];
        String negativeButtonAction = (String) o[3];
        String negativeButtonActionData = (String) o[4];
        String positiveButtonText = (String) o[5];
        String positiveButtonAction = (String) o[6];
        String positiveButtonActionData = (String) o[7];
        int popupMessageType = arguments.number;

        final PopupDialog f = new PopupDialog();

        // Supply the popup settings as arguments.
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("haveDontShowAgainCheckbox", haveDontShowAgainCheckbox);
        args.putString("negativeButtonText", negativeButtonText);
        args.putString("negativeButtonAction", negativeButtonAction);
        args.putString("negativeButtonActionData", negativeButtonActionData);
        args.putString("positiveButtonText", positiveButtonText);
        args.putString("positiveButtonAction", positiveButtonAction);
        args.putString("positiveButtonActionData", positiveButtonActionData);
        args.putInt("popupMessageType", popupMessageType);

        // popupType is kept in a field as well as in the Bundle, and the field is read back from
        // the Bundle in onCreateView, so it also holds after the fragment is recreated.
        f.popupType = popupMessageType;

        f.setArguments(args);
        // Back presses and outside touches cannot close it; only the buttons do.
        f.setCancelable(false);

        return f;
    }

    public final void setCallback(PopupCallback callback) {
        this.callback = callback;
    }

    public final void dismissWithResult(boolean dismissAll) {
        // Type 1 turns off enabledByDefaultOption and type 2 turns off optInOption, saving either
        // change later. Any other type changes no preference.
        if (popupType == 1) {
            Core.getInstance().preferences.enabledByDefaultOption = false;
            Core.getInstance().preferences.scheduleSave();
        } else if (popupType == 2) {
            Core.getInstance().preferences.optInOption = false;
            Core.getInstance().preferences.scheduleSave();
        }

        // With no callback set, the buttons still call dismiss, so only this dialog closes.
        if (callback != null) {
            if (dismissAll) {
                callback.dismissAll();
            } else {
                callback.dismissCurrent();
            }
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load Bundle data.
        Bundle args = getArguments();
        // Read back from the Bundle because a recreated fragment starts with the field at 0.
        popupType = args.getInt("popupMessageType");

        String url = args.getString("url");
        boolean haveDontShowAgainCheckbox = args.getBoolean("haveDontShowAgainCheckbox");
        String negativeButtonText = args.getString("negativeButtonText");
        final String negativeButtonAction = args.getString("negativeButtonAction");
        final String negativeButtonActionData = args.getString("negativeButtonActionData");
        String positiveButtonText = args.getString("positiveButtonText");
        final String positiveButtonAction = args.getString("positiveButtonAction");
        final String positiveButtonActionData = args.getString("positiveButtonActionData");

        View v = inflater.inflate(R.layout.fragment_popup_dialog, container);

        // No title bar, a transparent background and wrap-content sizing, so only the inflated
        // layout is drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        LinearLayout webViewContainer = (LinearLayout) v.findViewById(R.id.webViewContainer);

        // The web view is built on the first call only; later calls reuse it and do not reload the
        // URL.
        if (webView == null) {
            Context context = getActivity();

            CustomWebView customWebView = new CustomWebView(context);
            // No cache, plus a cache clear, so each showing fetches the page fresh.
            customWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            customWebView.getSettings().setJavaScriptEnabled(true);
            customWebView.setHeightLimit(150);
            customWebView.clearCache(true);

            customWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
                    boolean loaded = false;

                    // http and https links open in an outside app through ACTION_VIEW, and
                    // returning true stops the web view loading them. Other links return false and
                    // load inside the web view.
                    if (webView != null && webView.getContext() != null && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        Context context = webView.getContext();

                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        loaded = true;
                    }

                    return loaded;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    try {
                        CustomWebView cwv = null;

                        if (view instanceof CustomWebView) {
                            cwv = (CustomWebView) view;
                        }

                        // The spinner is hidden only when the title is non-null and differs from
                        // this fixed string, so a page with that title keeps the spinner. Any
                        // exception here is swallowed.
                        if (cwv != null && cwv.getTitle() != null && !"Contoso".equals(cwv.getTitle())) {
                            view.clearCache(true);
                            progressBar.setVisibility(ProgressBar.GONE);
                        }
                    } catch (final Exception e) {
                        // Ignored
                    }
                }
            });

            webView = customWebView;
            webView.loadUrl(url);
        }

        // A view can have only one parent, and addView would throw if the reused web view were
        // still attached to the old layout.
        if (webView.getParent() != null) {
            // remove from any previous container
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        webViewContainer.addView(webView);

        final View checkboxContainer = v.findViewById(R.id.checkboxView);

        if (haveDontShowAgainCheckbox) {
            checkboxContainer.setVisibility(View.VISIBLE);

            CheckBox checkBox = (CheckBox) checkboxContainer.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Each toggle stores laterOptInOption to match the box and schedules a save,
                    // so unchecking undoes a check.
                    if (checked) {
                        Core.getInstance().preferences.laterOptInOption = true;
                    } else {
                        Core.getInstance().preferences.laterOptInOption = false;
                    }

                    Core.getInstance().preferences.scheduleSave();
                }
            });
        } else {
            checkboxContainer.setVisibility(View.GONE);
        }

        Button negative = (Button) v.findViewById(R.id.negativeButton);
        // A null text hides the button; a dialog with neither text has no way to be closed.
        if (negativeButtonText != null) {
            negative.setVisibility(Button.VISIBLE);
            negative.setText(negativeButtonText);

            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no action, the callback dismisses all popups rather than just this one.
                    if (negativeButtonAction == null) {
                        dismissWithResult(true);
                        dismiss();
                    } else {
                        // The action becomes the "type" extra and its data the optional "category"
                        // extra of the Intent that NotificationHelper builds.
                        final Bundle extras = new Bundle();
                        extras.putString("type", negativeButtonAction);

                        if (negativeButtonActionData != null) {
                            extras.putString("category", negativeButtonActionData);
                        }

                        startActivity(NotificationHelper.buildIntent(getActivity().getApplicationContext(), extras));
                        dismissWithResult(false);
                        dismiss();
                    }
                }
            });
        } else {
            negative.setVisibility(Button.GONE);
        }

        Button positive = (Button) v.findViewById(R.id.positiveButton);
        if (positiveButtonText != null) {
            positive.setVisibility(Button.VISIBLE);
            positive.setText(positiveButtonText);

            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveButtonAction == null) {
                        dismissWithResult(true);
                        dismiss();
                    } else {
                        final Bundle extras = new Bundle();
                        extras.putString("type", positiveButtonAction);

                        if (positiveButtonActionData != null) {
                            extras.putString("category", positiveButtonActionData);
                        }

                        startActivity(NotificationHelper.buildIntent(getActivity().getApplicationContext(), extras));
                        dismissWithResult(false);
                        dismiss();
                    }
                }
            });
        } else {
            positive.setVisibility(Button.GONE);
        }

        // Measures the tree without size limits so child sizes come from content, matching the
        // wrap-content window.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return v;
    }

    /**
     * Holds the type given to newInstance, or after onCreateView the type read back from the
     * Bundle.
     */
    public final int getPopupType() {
        return popupType;
    }
}

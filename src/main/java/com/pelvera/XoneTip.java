package com.pelvera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.internal.BaseXoneTip;

/**
 * XoneTip displays a Tip for a LocationContext within an activity, either inside
 * a given view group or added to the activity's content view.
 *
 * Tapping the Tip opens the listing activity for the LocationContext; the close
 * button dismisses it.
 */
@TargetApi(19)
public final class XoneTip extends BaseXoneTip {
    // ===============================================================
    // Public class methods
    // ===============================================================
    /**
     * Create an XoneTip for the given LocationContext. This uses the default display options.
     * @param location the LocationContext
     * @param activity the activity in which to display the tip
     */
    public XoneTip(Activity activity, LocationContext location) {
        this(activity, location, null, null);
    }

    /**
     * Create an XoneTip for the given LocationContext with the given style.
     * @param location the LocationContext
     * @param activity the activity in which to display the tip
     * @param style the style of the tip
     */
    public XoneTip(Activity activity, LocationContext location, XoneTipStyle style) {
        this(activity, location, null, style);
    }

    /**
     * Create an XoneTip for the given context using the given view.
     * @param subject the LocationContext
     * @param activity the activity in which to display the tip
     * @param viewGroupResId the resource ID the viewGroup for the Tip
     */
    public XoneTip(Activity activity, LocationContext subject, int viewGroupResId) {
        this(activity, subject, (ViewGroup) activity.findViewById(viewGroupResId), null);
    }

    /**
     * Create an XoneTip for the given context using the given view.
     * @param location the LocationContext
     * @param activity the activity in which to display the tip
     * @param viewGroupResId the resource ID the viewGroup for the Tip
     * @param style the style of the tip
     */
    public XoneTip(Activity activity, LocationContext location, int viewGroupResId, XoneTipStyle style) {
        this(activity, location, (ViewGroup) activity.findViewById(viewGroupResId), style);
    }

    /**
     * Create an XoneTip for the given context using the given view.
     * @param location the LocationContext
     * @param activity the activity in which to display the tip
     * @param viewGroup the view group for the Tip
     */
    public XoneTip(Activity activity, LocationContext location, ViewGroup viewGroup) {
        this(activity, location, viewGroup, null);
    }

    /**
     * Create an XoneTip for the given context using the given view.
     * @param location the LocationContext
     * @param activity the activity in which to display the tip
     * @param viewGroup the view group for the Tip
     * @param style the style of the tip
     */
    public XoneTip(Activity activity, LocationContext location, ViewGroup viewGroup, XoneTipStyle style) {
        super(location);
        this.mActivity = activity;
        this.mViewGroup = viewGroup;
        // A null style falls back to one built with the builder's defaults, so mStyle is never
        // null.
        this.mStyle = style != null ? style : XoneTipStyle.newBuilder().build();
    }

    // ===============================================================
    // Public instance methods
    // ===============================================================
    public void show(boolean animate) {
        show(animate, null);
    }

    /**
     * Show the Tip on the screen. The Tip is shown on the main thread.
     * @param animate whether to animate the showing of the Tip
     * @param listener an XoneTipListener to handle the tip 'will show' and 'did hide' callbacks
     */
    public void show(final boolean animate, final XoneTipListener listener) {
        // Runs directly when already on the main thread so the view is added at once; other
        // threads post to the main looper.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            showInternal(animate, listener);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showInternal(animate, listener);
                }
            });
        }
    }

    /**
     * Dismiss the Tip from the screen. The Tip is dismissed on the main thread.
     * @param animate whether or not to animate the dismissal of the Tip
     */
    public void dismiss(final boolean animate) {
        // Same threading rule as show: view removal must happen on the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            dismissInternal(animate);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismissInternal(animate);
                }
            });
        }
    }

    /**
     * Get the location context for this Tip
     * @return the location context provided when the Tip was first created.
     */
    public LocationContext getContext() {
        return mLocationContext;
    }

    // ===============================================================
    // Public interfaces
    // ===============================================================
    /**
     * Interface definition for a callback to be invoked when a XoneTip is shown or
     * dismissed
     */
    public interface XoneTipListener {
        void willShow(XoneTip location);
        void didHide(XoneTip location);
    }

    // ===============================================================
    // Protected and Private instance methods
    // ===============================================================
    final void showInternal(final boolean animate, final XoneTipListener listener) {
        if (listener != null) {
            listener.willShow(this);
        }
        // The view is rebuilt on each show, so every call creates a new tip view and replaces
        // mTipView.
        recordShown();
        if (mTipView != null && mTipView.getParent() != null) {
            ((ViewGroup) mTipView.getParent()).removeView(mTipView);
        }
        mTipView = buildView();
        // Updates of the location name refresh the text and refit its size while the tip is shown;
        // dismissInternal clears this listener.
        mLocationContext.setUpdateListener(new Runnable() {
            @Override
            public void run() {
                if (mLocationNameView != null) {
                    mLocationNameView.setText(mLocationContext.getLocationName());
                    autoSizeLocationName(true);
                }
            }
        });
        // Kept so dismissInternal can send didHide to the listener given at show time.
        mListener = listener;
        final View view = mTipView.findViewById(R.id.relativeLayoutViewGroup);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are blocked for 500 ms so repeated taps do not open the listing activity
                // several times; clickability comes back only if the tip is still attached.
                view.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mTipView != null && mTipView.getParent() != null) {
                            view.setClickable(true);
                        }
                    }
                }, 500);
                XoneManager.showListingActivity(mLocationContext, mActivity);
            }
        });
        Button closeButton = (Button) mTipView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is marked as dismissed by the user before the tip is hidden.
                mLocationContext.setDismissedByUser(true);
                recordDismissedByUser();
                dismiss(true);
            }
        });
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // FrameLayout, AdapterView and RelativeLayout stack children, so the tip is appended to
        // draw on top; in other groups it is inserted first so it comes before the existing
        // children.
        if (mViewGroup == null) {
            // Fall back to adding the tip to the activity's content
            mActivity.addContentView(mTipView, params);
        } else if ((mViewGroup instanceof android.widget.FrameLayout) ||
                (mViewGroup instanceof android.widget.AdapterView) ||
                (mViewGroup instanceof android.widget.RelativeLayout)) {
            // add this to the end
            mViewGroup.addView(mTipView, params);
        } else {
            // insert at the beginning
            mViewGroup.addView(mTipView, 0, params);
        }
        if (animate) {
            Animation animation;
            // 0 selects the slide animation
            if (mStyle.animationStyle == 0) {
                if (mStyle.showFromBottom) {
                    animation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), R.anim.xone_slide_in_bottom);
                } else {
                    animation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), R.anim.xone_slide_in_top);
                }
            } else {
                // Fade in
                animation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), R.anim.xone_fade_in);
            }
            animation.setStartOffset(0);
            view.startAnimation(animation);
        }
    }

    final void dismissInternal(boolean animate) {
        // Cleared first so a name update arriving after dismissal no longer touches the view.
        mLocationContext.setUpdateListener(null);
        // A tip already removed, or never shown, is skipped, so didHide and recordHidden happen at
        // most once per show.
        if (mTipView != null && mTipView.getParent() != null) {
            if (animate) {
                Animation animation;
                // 0 selects the slide animation
                if (mStyle.animationStyle == 0) {
                    if (mStyle.showFromBottom) {
                        animation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), R.anim.xone_slide_out_bottom);
                    } else {
                        animation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), R.anim.xone_slide_out_top);
                    }
                } else {
                    // Fade out
                    animation = AnimationUtils.loadAnimation(mActivity.getBaseContext(), R.anim.xone_fade_out);
                }
                animation.setStartOffset(0);
                // The view is removed only after the animation ends, and via post so removal is
                // not done inside the animation callback.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Now that the animation is finished get rid of the view
                        ((ViewGroup) mTipView.getParent()).post(new Runnable() {
                            @Override
                            public void run() {
                                ((ViewGroup) mTipView.getParent()).removeView(mTipView);
                                if (mListener != null) {
                                    mListener.didHide(XoneTip.this);
                                }
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                final View view = mTipView.findViewById(R.id.relativeLayoutViewGroup);
                view.startAnimation(animation);
            } else {
                ((ViewGroup) mTipView.getParent()).removeView(mTipView);
                if (mListener != null) {
                    mListener.didHide(this);
                }
            }
            // Recorded right away, even when the animated removal finishes later.
            recordHidden();
        }
    }

    private View buildView() {
        int height = dpToPixels(VIEW_HEIGHT);
        int margin = dpToPixels(SUBVIEW_MARGIN);
        View view = mActivity.getLayoutInflater().inflate(R.layout.xone_tip, mViewGroup, false);
        View frame = view.findViewById(R.id.frameLayoutViewGroup);
        view.findViewById(R.id.relativeLayoutViewGroup).setBackgroundColor(mStyle.backgroundColor);
        // Keep a top tip below an action bar that overlays the content
        int newTop = mStyle.offset;
        // A top tip is pushed down to the action bar height only when that bar overlays the
        // content, is showing, and the configured offset is smaller than the bar.
        if (!mStyle.showFromBottom && !mStyle.ignoreActionBar &&
                mActivity.getActionBar() != null && mActivity.getActionBar().isShowing() &&
                mActivity.getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY) &&
                newTop < mActivity.getActionBar().getHeight()) {
            newTop = mActivity.getActionBar().getHeight();
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frame.getLayoutParams();
        // The same offset is applied to the top and bottom margins.
        layoutParams.setMargins(0, newTop, 0, newTop);
        layoutParams.height = height;
        if (mStyle.showFromBottom) {
            ((LinearLayout.LayoutParams) frame.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else {
            ((LinearLayout.LayoutParams) frame.getLayoutParams()).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        TextView prompt = (TextView) view.findViewById(R.id.promptTextView);
        prompt.setTextColor(mStyle.promptColor);
        prompt.setTextSize(mStyle.promptTextSize);
        setTextViewFont(prompt, mStyle.promptFontName, mStyle.promptFontNameResId);
        RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams) prompt.getLayoutParams();
        // The prompt takes the lower half of the height: with a 90 dp height at density 2.0 (180
        // px) and a 32 px margin, floor(90 - 32) gives 58 px; height / 2 is integer division.
        rLayoutParams.height = (int) Math.floor((height / 2) - margin);
        rLayoutParams.setMargins(margin, margin, margin, 0);
        mLocationNameView = (TextView) view.findViewById(R.id.locationNameTextView);
        mLocationNameView.setTextColor(mStyle.locationNameColor);
        mLocationNameView.setText(mLocationContext.getLocationName());
        setTextViewFont(mLocationNameView, mStyle.locationNameFontName, mStyle.locationNameFontNameResId);
        rLayoutParams = (RelativeLayout.LayoutParams) mLocationNameView.getLayoutParams();
        // The location name takes the other half, so the two rows plus their margins fill the tip
        // height.
        rLayoutParams.height = (int)Math.ceil((height / 2) - margin);
        rLayoutParams.setMargins(margin, 0, margin, margin);
        autoSizeLocationName(true);

        Button closeButton = (Button) view.findViewById(R.id.closeButton);
        // A null drawable gets no color filter and is set as a null background.
        Drawable dr = mActivity.getResources().getDrawable(R.drawable.xone_ic_clear_mtrl_alpha);
        if (dr != null) {
            dr.setColorFilter(mStyle.closeButtonColor, PorterDuff.Mode.MULTIPLY);
        }
        closeButton.setBackground(dr);
        rLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        rLayoutParams.width = dpToPixels(mStyle.closeButtonLength);
        rLayoutParams.height = dpToPixels(mStyle.closeButtonLength);
        rLayoutParams.rightMargin = margin;
        return view;
    }

    private void setTextViewFont(TextView textView, String fontName, int fontNameResId) {
        Typeface font = null;
        // An explicit font name wins over the resource id; an id of 0 means no resource.
        if (fontName == null && fontNameResId != 0) {
            try {
                fontName = mActivity.getResources().getString(fontNameResId);
            } catch (Resources.NotFoundException nfe) {
                Log.e(TAG, "Font not found for resourceId: " + fontNameResId);
            }
        }
        if (fontName != null) {
            font = Typeface.createFromAsset(mActivity.getAssets(), fontName);
        } else {
            // Used when no font name is given or the resource lookup failed.
            font = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        textView.setTypeface(font);
    }
    private int calculateViewWidth() {
        // The width of the given view group, or of the window's decor view when the tip is added
        // to the content.
        return (mViewGroup != null) ? mViewGroup.getWidth() : mActivity.getWindow().getDecorView().getWidth();
    }

    final void autoSizeLocationName(boolean retry) {
        // A zero width means there is no layout yet; one retry is posted, and a second zero width
        // gives up and leaves the size as set.
        if (calculateViewWidth() == 0) {
            // The view has not been laid out yet
            if (retry) {
                // Wait and try again
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        autoSizeLocationName(false);
                    }
                });
            }
            return;
        }
        // Text size measurement
        final float MIN_TEXT_SIZE = mStyle.locationNameMinTextSize;
        final float MAX_TEXT_SIZE = mStyle.locationNameTextSize;
        mLocationNameView.setTextSize(MAX_TEXT_SIZE);
        // the left and right margins (2) PLUS the gap between locationName and the close button (1)
        int maxBoxWidth = calculateViewWidth() - dpToPixels(mStyle.closeButtonLength) - (dpToPixels(SUBVIEW_MARGIN) * 3);
        float size = MAX_TEXT_SIZE;
        boolean overflow = resizeAndGetWidth(mLocationNameView, size) > maxBoxWidth;
        // Try to set size based on current location name
        while (overflow && size > MIN_TEXT_SIZE) {
            size = smaller(size);
            float measuredTextWidth = resizeAndGetWidth(mLocationNameView, size);
            overflow = measuredTextWidth > maxBoxWidth;
        }
        // When the minimum size still overflows, words are cut from the end, then the size grows
        // again as far as the shorter text fits.
        if (overflow) {
            // Try to truncate location name
            while (overflow) {
                float measuredTextWidth = truncateAndGetWidth(mLocationNameView);
                overflow = measuredTextWidth > maxBoxWidth;
            }
            // Try to grow size based on truncated location name
            while (size < MAX_TEXT_SIZE) {
                float bigger = larger(size);
                float measuredTextWidth = resizeAndGetWidth(mLocationNameView, bigger);
                if (measuredTextWidth <= maxBoxWidth) {
                    size = bigger;
                } else {
                    break;
                }
            }
            // Reapplied because the last failed grow attempt left the view at the larger size.
            mLocationNameView.setTextSize(size);
        }
    }

    private float resizeAndGetWidth(TextView view, float size) {
        view.setTextSize(size);
        return getWidth(view);
    }

    private float truncateAndGetWidth(TextView view) {
        String text = view.getText().toString();
        // A previous "..." is removed first so the ellipsis is not repeated on each pass.
        if (text.endsWith("...")) {
            text = text.substring(0, text.length() - 3);
        }
        // Cuts at the last space after the first character; text without such a space loses one
        // character; empty text stays empty.
        if (text.lastIndexOf(' ') > 0) {
            text = text.substring(0, text.lastIndexOf(' '));
        } else if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }
        view.setText(text + "...");
        return getWidth(view);
    }

    private float getWidth(TextView view) {
        // The width is measured without a limit so the text's natural width is returned; the
        // height limit is VIEW_HEIGHT as a raw pixel value.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.AT_MOST));
        return view.getMeasuredWidth();
    }

    private int dpToPixels(float dp) {
        float scale = mActivity.getResources().getDisplayMetrics().density;
        // Rounded down, so 16 dp at density 1.5 gives 24 px and 15 dp gives 22 px.
        return (int) Math.floor(dp * scale);
    }

    private float smaller(float size) {
        // Never goes below the style minimum, so the shrink loop ends.
        return Math.max(size - 1, mStyle.locationNameMinTextSize);
    }

    private float larger(float size) {
        // Never goes above the style maximum, so the grow loop ends.
        return Math.min(size + 1, mStyle.locationNameTextSize);
    }

    private static final int VIEW_HEIGHT = 90;
    private static final int SUBVIEW_MARGIN = 16;
    private static final String TAG = "XoneTip";

    /**
     * Tip Listener
     */
    XoneTipListener mListener;
    /**
     * Activity in which the Tip is shown
     */
    Activity mActivity;
    private ViewGroup mViewGroup;
    TextView mLocationNameView;
    View mTipView;
    private XoneTipStyle mStyle;
}

package com.pelvera.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.LocationContext;
import com.pelvera.XoneListener;
import com.pelvera.XoneManager;
import com.pelvera.XoneTip;
import com.pelvera.XoneTip.XoneTipListener;
import com.pelvera.XoneTipStyle;
import com.pelvera.annotations.DisableTips;
import com.pelvera.annotations.TipBackgroundColor;
import com.pelvera.annotations.TipLocationNameColor;
import com.pelvera.annotations.TipOffset;
import com.pelvera.annotations.TipShowFromBottom;
import com.pelvera.internal.utilities.DebugLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The goal of this class is to handle automatically showing and hiding tips as the
 * user navigates around the app.
 * To do this, it listens to Activity lifecycle events (Resumed, Paused)
 * and Xone location events, then automatically shows the tips when needed.
 * 
 * This class also has configuration to let you set custom tip settings for different activities,
 * or disable tipping on certain activities.
 * 
 *
 */
class AutoTipper implements XoneListener {
    private static final String TAG = "AutoTipper";

    private XoneTipStyle mGlobalStyle = null;
    private Map<Class<? extends Activity>, XoneTipStyle> mActivityTipStyles
            = new HashMap<Class<? extends Activity>, XoneTipStyle>();
    private Set<Class<? extends Activity>> mDisabledActivities = new HashSet<Class<? extends Activity>>();
    private Set<String> mDisabledPackages = new HashSet<String>();
    private XoneTipListener mTipListener = null;

    Activity mCurrentActivity = null;
    private XoneTip mCurrentTip = null;

    public AutoTipper(final Activity initialActivity, XoneTipStyle globalTipStyle, XoneTipListener tipListener) {
        // This activity never shows tips, whatever the configuration says.
        mDisabledActivities.add(ListingActivity.class);
        
        // Activities of these ad SDK packages (and their sub-packages) never show tips.
        mDisabledPackages.add("com.airpush");
        mDisabledPackages.add("com.apptracker");
        mDisabledPackages.add("com.appsflyer");
        mDisabledPackages.add("com.facebook.ads");
        mDisabledPackages.add("com.fiksu");
        mDisabledPackages.add("com.flurry");
        mDisabledPackages.add("com.google.android.gms.ads");
        mDisabledPackages.add("com.greystripe");
        mDisabledPackages.add("com.inmobi");
        mDisabledPackages.add("com.jirbo.adcolony");
        mDisabledPackages.add("com.millennialmedia");
        mDisabledPackages.add("com.moolah");
        mDisabledPackages.add("com.mopub");
        mDisabledPackages.add("com.nativex");
        mDisabledPackages.add("com.phunware");
        mDisabledPackages.add("com.tapjoy");
        mDisabledPackages.add("com.vervewireless.advert");
        mDisabledPackages.add("com.vungle");

        mCurrentActivity = initialActivity;
        configure(globalTipStyle, tipListener);

        ActivityLifecycleManager.getInstance().addListener(new ActivityLifecycleManager.Listener() {
            @Override
            public void onResume(Activity activity) {
                DebugLog.i(TAG, "Resuming activity " + activity.getLocalClassName());
                activityResumed(activity);
            }

            @Override
            public void onPause(Activity activity) {
                DebugLog.i(TAG, "Pausing activity " + activity.getLocalClassName());
                activityPaused(activity);
            }

            @Override
            public void didEnterForeground() {

            }

            @Override
            public void didEnterBackground() {

            }
        });

        // The first time we're loaded, we won't get a callback that the activity was resumed.
        // So, we have to manually call it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                XoneService.runOnServiceThread(new Runnable() {
                    @Override
                    public void run() {
                        activityResumed(initialActivity);
                    }
                });
            }
        });
    }

    /**
     * The style settings and tip listener to use by default when displaying tips.
     */
    public void configure(XoneTipStyle globalStyle, XoneTipListener listener) {
        mGlobalStyle = globalStyle;
        mTipListener = listener;
    }

    public XoneTipStyle getGlobalStyle() {
        // When no global style is set, this builds a fresh default style on every call.
        return (mGlobalStyle == null ? XoneTipStyle.newBuilder().build() : mGlobalStyle);
    }

    /**
     * Customize the tip style we show when inside a particular activity, or set to NULL to remove a custom style.
     */
    public void configureActivity(Class<? extends Activity> clazz, XoneTipStyle style) {
        if (style == null) {
            mActivityTipStyles.remove(clazz);
        } else {
            mActivityTipStyles.put(clazz, style);
        }
    }

    /**
     * Disable tipping on a specific activity.
     */
    public void disableActivity(Class<? extends Activity> clazz) {
        mDisabledActivities.add(clazz);
    }
    
    /**
     * Disable tipping on an entire package (including sub-packages)
     */
    public void disablePackage(String packageName) {
        mDisabledPackages.add(packageName);
    }

    private boolean isDisabled(Class<? extends Activity> clazz) {
        if (mDisabledActivities.contains(clazz)) {
            return true;
        }
        
        String packageName = clazz.getPackage().getName();
        if (mDisabledPackages.contains(packageName)) {
            return true;
        }
        
        // Appending '.' matches only real sub-packages. For example, "com.flurry" matches
        // "com.flurry.x" but not "com.flurryx".
        for (String disabledPackageName : mDisabledPackages) {
            if (packageName.startsWith(disabledPackageName + '.')) {
                return true;
            }
        }
        
        // Checked only after the class and package lists, so @DisableTips(false) cannot re-enable
        // an activity that a list has disabled.
        DisableTips disableAnnotation = clazz.getAnnotation(DisableTips.class);
        return disableAnnotation != null && disableAnnotation.value();
    }

    /**
     * Returns null exactly when tipping is disabled for the class. showTip relies on this.
     */
    private XoneTipStyle getStyle(Class<? extends Activity> clazz) {
        if (isDisabled(clazz)) {
            return null;
        }
        
        // An explicitly configured activity style is used as is. Annotations are applied only when
        // no such style exists.
        XoneTipStyle result = mActivityTipStyles.get(clazz);
        if (result == null) {
            // Default to the global style if no particular activity style is set.
            XoneTipStyle.Builder builder = getGlobalStyle().toBuilder();
            
            // Apply annotations from this activity, if present.
            TipOffset offsetAnn = clazz.getAnnotation(TipOffset.class);
            if (offsetAnn != null) builder.setOffset(offsetAnn.value());
            
            TipLocationNameColor locationNameColorAnn = clazz.getAnnotation(TipLocationNameColor.class);
            if (locationNameColorAnn != null) builder.setLocationNameColor(locationNameColorAnn.value());
            
            TipShowFromBottom showFromBottomAnn = clazz.getAnnotation(TipShowFromBottom.class);
            if (showFromBottomAnn != null) builder.setShowFromBottom(showFromBottomAnn.value());
            
            TipBackgroundColor bgColorAnn = clazz.getAnnotation(TipBackgroundColor.class);
            if (bgColorAnn != null) builder.setBackgroundColor(bgColorAnn.value());
            
            result = builder.build();
        }
        
        return result;
    }

    final void activityResumed(Activity resumedActivity) {
        mCurrentActivity = resumedActivity;

        // Dismisses any tip left over from the previous activity, without animation, before one is
        // shown for the new activity.
        hideTip(false);

        LocationContext currentContext = XoneManager.getCurrentContext();
        // A tip is shown on resume only if the user is currently inside a location.
        if (mCurrentTip == null && currentContext != null) {
            showTip(false, currentContext);
        }
    }

    private void activityPaused(Activity pausedActivity) {
        // While this is null, showTip and hideTip do nothing until the next resume.
        mCurrentActivity = null;
    }

    private void showTip(boolean animate, LocationContext context) {
        // A location the user has dismissed stays hidden when later activities resume.
        if (mCurrentActivity == null || context == null || context.getDismissedByUser()) {
            // No activity to show the tip in, or nothing to show.
            return;
        }
        
        XoneTipStyle style = getStyle(mCurrentActivity.getClass());
        if (style == null) {
            // No style means this activity is disabled.
            return;
        }
        
        mCurrentTip = new XoneTip(mCurrentActivity, context, style);
        mCurrentTip.show(animate, mTipListener);
    }

    private void hideTip(boolean animate) {
        if (mCurrentActivity == null || mCurrentTip == null) {
            return;
        }

        // The reference is cleared after dismissing, so the next resume or location entry can
        // create a new tip.
        mCurrentTip.dismiss(animate);
        mCurrentTip = null;
    }

    /**
     * Called when the user is in a location, which will automatically show a tip.
     * 
     * You should not call this publicly. The tip is automatically displayed when
     * the user enters a store location.
     */
    @Override
    public void onEnteredXoneLocation(LocationContext context) {
        DebugLog.i(TAG, "Entered Xone location " + (context == null ? "(null)" : context.getLocationName()));
        // Animated, because the user is already looking at the activity. Resume shows tips without
        // animation.
        showTip(true, context);
    }

    /**
     * This is called when the user leaves a store location, which dismisses the tip.
     * 
     * You should not call this publicly. The tip is automatically hidden when
     * the user leaves a store location.
     */
    @Override
    public void onExitedXoneLocation(LocationContext context) {
        DebugLog.i(TAG, "Exited Xone location " + (context == null ? "(null)" : context.getLocationName()));
        hideTip(true);
    }
}

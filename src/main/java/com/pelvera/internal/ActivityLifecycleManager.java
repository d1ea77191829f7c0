/*
 * Turns activity resume and pause events into per-activity callbacks plus app-level foreground and
 * background transitions for registered listeners. Callbacks arrive on the main thread. Resume
 * dispatches onResume and, if the app was not in the foreground, didEnterForeground. Pause
 * dispatches onPause and posts a delayed check on a main-looper handler that reports background
 * only if no resume cleared it first. Listener calls run on the service thread under this
 * instance's lock. init must be called with an Application before any events arrive.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.internal.utilities.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class lets us be notified when the app enters the foreground or background
 * automatically.
 *
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ActivityLifecycleManager implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "ActivityLifecycleMgr";

    /**
     * Guards init so callbacks are registered once; a later init call is ignored, even one with a
     * different startInForeground.
     */
    private boolean mInitialized = false;
    boolean mForeground;
    /**
     * False from a pause until the next resume; the delayed background check reads it to tell a
     * brief switch between activities from a real exit.
     */
    boolean mReceivedForeground;

    /**
     * Guarded by this instance's lock in addListener, removeListener and every dispatch loop.
     */
    List<Listener> mListeners = new ArrayList<Listener>();

    /**
     * Holds only the delayed background checks, so clearing all of its pending items in
     * onActivityResumed drops nothing else.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface Listener {
        public void onResume(Activity activity);
        public void onPause(Activity activity);
        public void didEnterForeground();
        public void didEnterBackground();
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this class.
     */
    private static class SingletonHolder {
        static ActivityLifecycleManager INSTANCE = new ActivityLifecycleManager();

        private SingletonHolder() {

        }
    }

    public static ActivityLifecycleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A null application leaves the manager unregistered and mForeground unset.
     */
    public void init(Application application, boolean startInForeground) {
        if (application != null && !mInitialized) {
            application.registerActivityLifecycleCallbacks(this);
            mInitialized = true;

            mForeground = startInForeground;
        }
    }

    public synchronized void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    ActivityLifecycleManager() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Set before the pending checks are cancelled, so a check that still runs also sees a
        // resume and stays in the foreground.
        mReceivedForeground = true;

        // The order of events during 'onResume' is not guaranteed, and especially not in
        // multi-window environments. So cancel all of the queued up callbacks to 'didEnterBackground',
        // and only enter background if the app stays in the background.
        mHandler.removeCallbacksAndMessages(null);

        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                // Holding the lock keeps add and remove on other threads from changing the list
                // mid-iteration.
                synchronized (ActivityLifecycleManager.this) {
                    for (Listener listener : mListeners) {
                        listener.onResume(activity);
                    }
                }
            }
        });

        // Only a transition reports foreground. When activity A pauses and B resumes within the
        // wait, mForeground is still true, so nothing is sent and A's pending check is cancelled.
        boolean didEnterForeground = !mForeground;
        mForeground = true;

        if (didEnterForeground) {
            XoneService.runOnServiceThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ActivityLifecycleManager.this) {
                        for (Listener listener : mListeners) {
                            listener.didEnterForeground();
                        }
                    }
                    DebugLog.i(TAG, "Entered Foreground");
                }
            });
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        // Cleared so that the delayed check reports background unless some activity resumes before
        // it runs.
        mReceivedForeground = false;

        XoneService.runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                synchronized (ActivityLifecycleManager.this) {
                    for (Listener listener : mListeners) {
                        listener.onPause(activity);
                    }
                }

            }
        });

        // The order of events during 'onResume' is not guaranteed, so wait just a moment before entering background.
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     // Runs after ConfigManager's
                                     // activityLifecycleDebounceWaitMilliseconds; a resume in that
                                     // window either cancels this or sets the flag to true.
                                     if (!mReceivedForeground) {
                                         boolean willEnterBackground = mForeground;
                                         mForeground = false;

                                         // Repeated pauses with no resume between them send
                                         // didEnterBackground once, because mForeground is already
                                         // false after the first.
                                         if (willEnterBackground) {
                                             XoneService.runOnServiceThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     synchronized (ActivityLifecycleManager.this) {
                                                         for (Listener listener : mListeners) {
                                                             listener.didEnterBackground();
                                                         }
                                                     }
                                                     DebugLog.i(TAG, "Entered Background");
                                                 }
                                             });
                                         }
                                     }
                                 }
                             }
                , ConfigManager.getInstance().activityLifecycleDebounceWaitMilliseconds);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}

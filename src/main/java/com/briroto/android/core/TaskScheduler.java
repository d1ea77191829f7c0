/*
 * Runs Runnables now or after a delay; AuthSession posts its timeout task with postDelayed and
 * later passes that same object to cancel.
 */
package com.briroto.android.core;

public interface TaskScheduler extends GCommon
{
    /**
     * @param target
     */
    public void post(Runnable target);

    /**
     * @param target
     * @param delayMills
     */
    public void postDelayed(Runnable target, long delayMills);

    /**
     * @param target
     */
    public void cancel(Runnable target);

    public boolean isActive();
}

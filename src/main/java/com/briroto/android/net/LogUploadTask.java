/*
 * Task that lets Logger.scheduleUpload hand uploadLogs to StackTraces.runInBackground.
 */
package com.briroto.android.net;

class LogUploadTask implements Runnable
{
    @Override
    public void run() { Logger.uploadLogs(); }
}

/*
 * Installs itself as the process-wide default uncaught exception handler when it is constructed,
 * and remembers whichever handler was there before. On a crash it renders the exception and its
 * stack trace to text and hands that text to the subclass's report(). It then passes the crash on
 * to the earlier handler, so any crash handling already in place keeps running.
 */
package com.briroto.android.hal;

/**
 * Reporter for application crashes. Subclasses decide how a crash gets reported.
 */
public abstract class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Constructs reporter instance.
     */
    public CrashReporter() {
        // save the default uncaught exception handler
        m_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // register this handler as the default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Handles all uncaught exceptions for the application. Builds the exception text, passes
     * it to report() and then forwards the exception to the previous default handler.
     *
     * @param thread  Thread where the error occurred.
     * @param ex      Uncaught exception.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Starts with room for 2048 characters so a typical trace fits without the buffer having
        // to grow.
        StringBuilder buf = new StringBuilder(2048);
        StackTraces.appendStackTrace(ex, buf);
        String msg = buf.toString();

        // report the crash
        report(msg);

        // pass along to any default handler
        if (m_defaultHandler != null) {
            // Forwarded only after report() has run, so the earlier handler, which may end the
            // process, runs last.
            m_defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Reports the exception text.
     *
     * @param str  Text describing the exception.
     */
    public abstract void report(String str);
    
    /** Default crash reporter */
    private Thread.UncaughtExceptionHandler m_defaultHandler;
}

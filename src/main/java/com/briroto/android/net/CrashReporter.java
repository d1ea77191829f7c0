/*
 * Routes crash reports to the log and, when a sink is registered, to Analytics. init() creates the
 * single shared instance, and register/unregister swap its Analytics reference while holding
 * _gate, so init() must run before either of them. report() writes the report to the log and then
 * records a crash message through the sink.
 */
package com.briroto.android.net;

import com.briroto.android.hal.Lock;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;

class CrashReporter extends com.briroto.android.hal.CrashReporter
{
    //  --------------------------------------------------------------------------------
    //  Static methods.
    //  --------------------------------------------------------------------------------

    /** Global initialization code */
    public static void init()
    {
        if (null == _instance)
        {
            _instance = new CrashReporter();
        }
    }

    /**
     * Only the first registration takes effect, and later ones are ignored until the current sink
     * is unregistered. If init() has not run, _instance is null and the resulting exception is
     * only logged.
     */
    public static void register(Analytics analytics)
    {
        _gate.block();
        try
        {
            if (_instance._analytics == null)
            {
                _instance._analytics = analytics;
            }
        }
        catch (Exception e)
        {
            Logger.logThrowable(e, false);
        }
        _gate.release();
    }

    /**
     * Clears the sink only when the caller passes the instance that is currently registered, so
     * unregistering an old sink cannot remove a newer one.
     */
    public static void unregister(Analytics analytics)
    {
        _gate.block();
        try
        {
            if (_instance._analytics == analytics)
            {
                _instance._analytics = null;
            }
        }
        catch (Exception e)
        {
            Logger.logThrowable(e, false);
        }
        _gate.release();
    }

    private static CrashReporter _instance;
    private static Lock _gate = PlatformFactory.createLock();  // guards _instance._analytics


    //  --------------------------------------------------------------------------------
    //  Crash report processing.
    //  --------------------------------------------------------------------------------

    /** Constructs a crash report object */
    public CrashReporter()
    {
        _inReport = false;
    }

    @Override
    public void report(String report)
    {
        // Avoid re-entrant reporting while a crash report is being processed.
        if (!_inReport)
        {
            // Set before any logging so that a report raised while this one is being written is
            // dropped instead of nesting. It is cleared afterwards even when logging throws,
            // because the catch swallows the exception.
            _inReport = true;
            try
            {
                Logger.logSeparated(report, false);
                Logger.writeEntry(report, PhoneUtil.getString("err"), true);
                if (_analytics != null)
                {
                    _analytics.logMessage(PhoneUtil.getString("crash"));
                }
            }
            catch (Exception e)
            {
                Logger.logThrowable(e, true);
            }
            _inReport = false;
        }
    }

    private Analytics _analytics;
    private boolean _inReport;
}

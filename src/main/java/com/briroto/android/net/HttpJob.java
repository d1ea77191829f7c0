/*
 * Runs one HTTP request per complete() call, and begin() decides whether to retry it. complete()
 * makes a fresh connection, lets onStart() prepare it, arms a 60-second TimeoutTimer on the
 * dispatcher and connects. It then reads the status and length, and calls onResult() before
 * closing. The cancelled and succeeded flags are shared by these steps, cancel() and the timer,
 * and each stage returns early once either flag or the abort flag is set. On failure, begin()
 * requeues the same job after a RetryBackoff delay; success or cancellation resets the counter and
 * the backoff.
 */
package com.briroto.android.net;

import com.briroto.android.hal.HttpConnection;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;

public class HttpJob extends BaseTask
{
    //  CONSTANTS

    public static final int STOP = -1;


    //  MEMBERS

    protected HttpConnection connection     = null;
    protected int            responseCode   = 0;
    protected boolean        closeOnFailure = false;

    /**
     * Set by cancel(), which the timeout timer or abort() can call while connect() is running;
     * complete() clears it at the start of each attempt.
     */
    protected boolean        cancelled      = false;
    protected boolean        succeeded      = false;
    /**
     * Counts consecutive failed attempts; it survives requeueing because the same object is added
     * again.
     */
    protected int            failureCount   = 0;
    protected RetryBackoff   backoff        = new RetryBackoff();

    private Runnable         timeoutTimer;


    //  BaseTask OVERRIDES

    @Override
    public boolean isDone()
    {
        return true;
    }

    @Override
    public void complete()
    {
        cancelled = false;
        succeeded = false;

        // create connection
        connection = PlatformFactory.createConnection();

        // let subclasses prepare the request
        onStart();

        // check if should stop immediately
        if (cancelled || m_aborted)
        {
            return;
        }

        // start timeout timer if available
        if (null != m_dispatcher)
        {
            timeoutTimer = new TimeoutTimer(PhoneUtil.wrapThis(this));
            // Fires cancel() if connect() has not returned within 60000 ms; without a dispatcher
            // there is no timeout.
            m_dispatcher.postDelayed(timeoutTimer, 60000L);
        }

        // execute connection
        try
        {
            // Connection errors are only logged; the flag checks and isResponseOk() below decide
            // the outcome.
            connection.connect();
        }
        catch (Exception ex)
        {
            Logger.logThrowable(ex, false);
        }

        // cancel timeout timer if necessary
        if (null != timeoutTimer)
        {
            m_dispatcher.cancel(timeoutTimer);
            timeoutTimer = null;
        }

        // check if should stop immediately
        if (cancelled || m_aborted)
        {
            return;
        }

        // check status code
        responseCode = connection.getResponseCode();
        int responseLength = connection.getContentLength();
        if (cancelled || m_aborted)
        {
            return;
        }

        // see if we succeeded
        succeeded = isResponseOk(responseCode, responseLength);

        // handle result data if necessary
        if (succeeded || closeOnFailure)
        {
            // onResult() runs only on success unless closeOnFailure is set.
            onResult();

            // close connection
            connection.close();
        }
        else
        {
            // close connection
            connection.close();
        }
    }

    public void onStart()
    {
    }

    public void onResult()
    {
    }

    @Override
    public void begin()
    {
        super.begin();

        // nothing else to do if we succeeded
        if (cancelled || isSucceeded())
        {
            // reset failure counter
            failureCount = 0;
            backoff.reset();
        }
        else
        {
            // we failed
            Logger.log(4, PhoneUtil.literal("HttpJob.onComplete request failed with code:") + PhoneUtil.toString(responseCode));

            // Retries are scheduled only when a dispatcher exists; otherwise a failure is logged
            // and dropped.
            if (null != m_dispatcher)
            {
                // increase failure counter
                ++failureCount;

                // schedule retry
                int delay = nextRetryDelay(failureCount);
                // A delay of -1 (STOP) from an override of nextRetryDelay() ends the retries.
                if (-1 != delay)
                {
                    Logger.log(4, PhoneUtil.literal("HttpJob.onComplete retry scheduled after failures: ") + PhoneUtil.toString(failureCount));
                    m_owner.addTicketDelayed(PhoneUtil.wrapThis(this), delay);
                }
            }
        }
    }

    @Override
    public void end()
    {
        super.end();
    }

    @Override
    public void abort()
    {
        super.abort();
        cancel();
    }


    //  PUBLIC METHODS

    public boolean isSucceeded()
    {
        return succeeded;
    }

    public void cancel()
    {
        cancelled = true;
        succeeded = false;
        if (null != connection)
        {
            connection.close();
        }
    }

    public boolean isResponseOk(int responseCode, int responseLength)
    {
        // Any nonzero pair passes: code 200 with length -1 succeeds, while code 0 fails.
        return (0 != responseCode && 0 != responseLength);
    }

    public int nextRetryDelay(int failureCount)
    {
        return backoff.nextDelay();
    }
}

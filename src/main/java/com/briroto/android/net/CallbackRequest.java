package com.briroto.android.net;

import com.briroto.android.api.StatusChecker;
import com.briroto.android.api.StatusCallback;
import com.briroto.android.core.TaskScheduler;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.hal.PlatformFactory;

/**
 *
 *  @private
 */
class CallbackRequest implements StatusChecker
{
    /**
     *  Construct an object with the specified callback URL.
     *  @param url Callback URL.
     */
    public CallbackRequest(String url)
    {
        // record URL
        _url = CommandParser.normalizeUrl(url);

        TaskScheduler taskQueue = PlatformFactory.createDispatcher();
        _taskQueue = taskQueue;
    }

    /**
     *  Starts a status request.  If a request is already pending,
     *  returns <code>false</code>.
     *  @param pending Callback object.
     *  @return <code>true</code> if the status request is started.
     *          Otherwise, <code>false</code>.
     */
    @Override
    public boolean requestStatus(StatusCallback pending)
    {
        boolean pushed = false;

        // A new request starts only with a URL and nothing already pending; the repeated _url
        // check is redundant.
        if ((null != _url) && (null == _listener) && (null != _url))
        {
            // create the request and track it locally (cleared in onComplete)
            _request = new TaskQueue(_taskQueue);
            _request.hasCapability(1);
            // The callback refers back to this object through a reference made by
            // PhoneUtil.toReference, and onComplete clears _listener so a later request can start.
            _listener = new StatusRequest(PhoneUtil.toReference(this), pending);
            _request.addTicket(_listener);

            pushed = true;
        }

        return pushed;
    }

    final void onComplete(boolean result, StatusCallback pending)
    {
        // dispose of the request
        _listener = null;
        // The request is paused and released before the callback runs, so the callback can start a
        // new request.
        _request.setPaused(true);
        _request = null;

        // report the result
        if (null != pending)
        {
            pending.onResult(result);
        }
    }

    String _url;
    private TaskScheduler _taskQueue;
    private TicketTracker _request;
    private Task _listener;
}

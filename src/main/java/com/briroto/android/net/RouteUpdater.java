/*
 * Keeps a ticket's route window current while the session is in mode 2. Event code 16 or a
 * tracking update leads to requestDirections(), which queues a DirectionsRequest when the device
 * has moved far enough. The request answers through onPositionUpdate(), which updates the window
 * and arms a 60-second RouteTimerTask whose firing requests directions again. Every method does
 * nothing until start() has stored a context, and nothing after stop().
 */
package com.briroto.android.net;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.Stats;
import com.briroto.android.core.LocationFix;
import com.briroto.android.hal.PhoneUtil;

class RouteUpdater implements Dispatcher
{
    // Dispatcher methods
    public void start(Session context, PrivateTicket ticket)
    {
        // For any other mode, _context stays null and every other method returns without acting.
        if (2 == context.getMode())
        {
            _context = context;
            _ticket = ticket;
        }
    }
    public void stop()
    {
        if (null != _context)
        {
            cancelTimer();
            _context = null;
            _ticket = null;
        }
    }
    public void onEvent(int code)
    {
        if (null != _context)
        {
            // Code 16 triggers a directions request; any other code only stops the timer.
            if (16 == code)
            {
                requestDirections();
            }
            else
            {
                cancelTimer();
            }
        }
    }
    public void onTrackingUpdate()
    {
        // May need to update directions after this update.
        if (null != _context && _ticket.isActive())
        {
            // No destination: chuck out the route to the previous destination.
            if (null == _ticket.getDestination())
            {
                _ticket.updateWindow(0, 0, null);
            }
            // Request fresh directions to the destination.
            else
            {
                // Clearing _lastOrigin forces a new request even if the device has not moved.
                _lastOrigin = null;
                requestDirections();
            }
        }
    }
    public void onPositionUpdate(long start, long end, Stats path)
    {
        if (null != _context && _ticket.isActive())
        {
            // Update the window to the new path.
            if (0 != start && 0 != end)
            {
                _ticket.updateWindow(start, end, path);
            }

            // Schedule a new directions request.
            scheduleTimer();
        }
    }
    
    private void scheduleTimer()
    {
        // Cancelling first keeps at most one timer pending.
        cancelTimer();
        _timerTask = new RouteTimerTask(PhoneUtil.identityOf(this));
        _context.getScheduler().postDelayed(_timerTask, 60 * 1000);
    }
    private void cancelTimer()
    {
        if (null != _timerTask)
        {
            // Needs _context, which is why stop() cancels the timer before clearing it.
            _context.getScheduler().cancel(_timerTask);
            _timerTask = null;
        }
    }
    private void requestDirections()
    {
        if (null != _context)
        {
            cancelTimer();
            if (_ticket.isActive())
            {
                // Does the destination exist?
                GPlace destination = _ticket.getDestination();
                if (null != destination)
                {
                    final LocationFix origin = _context.getSessionSettings().getLocation();
                    if (null == origin)
                    {
                        // No location yet: try again after the timer interval.
                        scheduleTimer();
                    }
                    // Have we significantly moved since the last route update?
                    else if (null == _lastOrigin || !(origin.distanceTo(_lastOrigin) < MIN_DISTANCE))
                    {
                        _lastOrigin = origin;
                        DirectionsRequest request = new DirectionsRequest(_context,
                                                                          origin,
                                                                          destination,
                                                                          DirectionsRequest.MODE_DEFAULT,
                                                                          PhoneUtil.identityOf(this));
                        _context.getTicketTracker().addTicket(request);
                    }
                    // Schedule a new request for the next interval.
                    else
                    {
                        onPositionUpdate(_context.getTime(), _ticket.getCreatedAt(), null);
                        scheduleTimer();
                    }
                }
            }
        }
    }
    
    final void onTimerFired()
    {
        // Cleared first so that the cancelTimer() inside requestDirections does not try to cancel
        // the task that is running now.
        _timerTask = null;
        requestDirections();
    }


    private Session         _context;
    private PrivateTicket   _ticket;
    private LocationFix     _lastOrigin;
    private Runnable        _timerTask;
    
    /**
     * Compared against LocationFix.distanceTo, in whatever unit it returns.
     */
    private static final double  MIN_DISTANCE = 150.0;
}

package com.briroto.android.net;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.hal.Task;
import com.briroto.android.lite.GTicketLite;

class TicketCancelCallback implements Task
{
    public TicketCancelCallback(GTicketLite ticket, BrirotoClient listener)
    {
        _ticket = ticket;
        _listener = listener;
    }

    @Override
    public void execute()
    {
        _ticket = null;
        _listener = null;
    }

    @Override
    public void onCancelled()
    {
        // This call was cancelled, so notify listeners immediately.
        TicketEventTask.fireTicketEvent(_ticket, _listener);
        _ticket = null;
        _listener = null;
    }

    private GTicketLite                  _ticket;                // PrivateTicket that triggered event
    private BrirotoClient                   _listener;              // Listener to notify when done
}

/*
 * Listens to client, member and ticket events and turns them into send requests of type 1 or 2.
 * onEvent tests bits of the event code, and sendIfReady forwards a request only once the local
 * member has an id. send, setActive, onAttach and onDetach are empty hooks for subclasses. attach
 * must run before events arrive, because it sets briroto and user; stop removes the same
 * listeners.
 */
package com.briroto.android.hal;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Member;
import com.briroto.android.api.Ticket;

class EventHandlerBase implements EventListener
{
    @Override
    public void onEvent(BrirotoClient briroto, int eventId, int code, Object extra)
    {
        switch (eventId)
        {
            case 1:
            {
                // Each case tests single bits of code, so several flags can arrive in one event.
                if ((code & 0x20000) != 0)
                {
                    Ticket ticket = (Ticket)extra;
                    // 0x12 tests two bits at once: the send happens if either 0x10 or 0x02 is set
                    // in the ticket state.
                    if (ticket.isOutgoing() && ((ticket.getState() & 0x12) != 0))
                    {
                        sendIfReady(2);
                    }
                    // The handler also starts listening to the ticket itself, and stops when the
                    // 0x40000 bit arrives for that ticket.
                    ticket.addListener(PhoneUtil.toListener(this));
                }
                else if ((code & 0x40000) != 0)
                {
                    Ticket ticket = (Ticket)extra;
                    sendIfReady(2);
                    ticket.removeListener(PhoneUtil.toListener(this));
                }
                break;
            }

            case 3:
            {
                if ((code & 1) != 0)
                {
                    sendIfReady(1);
                }
                break;
            }

            case 4:
            {
                Ticket ticket = (Ticket)extra;
                if (((code & 0x10) != 0) && ticket.isOutgoing())
                {
                    sendIfReady(2);
                }
                // The two checks are independent, so an outgoing ticket whose code has both 0x10
                // and 0x1000000 set sends type 2 twice.
                if (((code & 0x1000000) != 0) && ticket.isOutgoing())
                {
                    sendIfReady(2);
                }
                break;
            }

            case 7:
            {
                if ((code & 1) != 0)
                {
                    sendIfReady(1);
                }
                break;
            }
        }
    }

    public void setActive(boolean active)
    {
    }

    public void onAttach()
    {
    }

    public void onDetach()
    {
    }

    public void send(int sendType)
    {
    }

    protected void sendIfReady(int sendType)
    {
        // Sends are held back until the member has an id. Nothing is queued, so a skipped request
        // is simply dropped.
        if (user.getId() != null)
        {
            send(sendType);
        }
    }

    public void attach(BrirotoClient briroto)
    {
        this.briroto = briroto;
        EventListener listener = PhoneUtil.toListener(this);
        this.briroto.addListener(listener);
        // user is read from the client's members here, and sendIfReady later checks its id.
        user = this.briroto.getMembers().getSelf();
        user.addListener(listener);
        user.getImage().addListener(listener);

        onAttach();
    }

    public void stop()
    {
        // The hook runs before the listeners are removed, while briroto and user are still set.
        onDetach();

        EventListener listener = PhoneUtil.toListener(this);
        briroto.removeListener(listener);
        user.removeListener(listener);
        user.getImage().removeListener(listener);
        briroto = null;
    }

    protected BrirotoClient briroto;
    protected Member user;
}

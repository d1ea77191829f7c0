/*
 * A Runnable that, when run, logs that it fired and calls markComplete on the ticket given to its
 * constructor.
 */
package com.briroto.android.net;

class ExpireTimerTask implements Runnable
{
    public ExpireTimerTask(TicketImpl owner, PrivateTicket ticket) {
        m_owner  = owner;
        m_ticket = ticket;
    }

    @Override
    public void run() {
        Logger.log(1, "[Ticket.ExpireTimer.run] Fired");
        m_ticket.markComplete();
    }

    final TicketImpl m_owner;
    private PrivateTicket m_ticket;
}

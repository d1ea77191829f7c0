/*
 * Turns session events into broadcasts that only the app's own package receives, all sent under
 * GcmReceiver.INVITE_ACTION. It is attached to a store that is created when a push arrives with no
 * service running. For event type 65543 it sends either an invite code as the code extra, or a
 * sharing's details as the uid, pid, name and value extras.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.TicketEntry;
import com.briroto.android.json.JsonUtil;
import com.briroto.android.net.Sharing;

/**
 * Event listener that hands off invites from a new session to the application through broadcasts.
 */
/*pp*/ class InviteBroadcaster implements EventListener
{
    /**
     * Constructor.
     * @param context  Context used to send broadcasts.
     */
    public InviteBroadcaster(Context context)
    {
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    public void onEvent(BrirotoClient session, int type, int code, Object details)
    {
        // Every other event type is ignored.
        if((type == 65543))
        {
            // process the event
            if((code & 1) != 0)
            {
                // broadcast the invite code
                String invite = (String)details;
                // Bit 1 is tested before bit 8, so a code with both bits set, such as 9, only
                // sends the invite code.
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction(GcmReceiver.INVITE_ACTION);
                intent.putExtra(GcmReceiver.CODE_KEY, invite);
                context.sendBroadcast(intent);
            }
            else if((code & 8) != 0)
            {
                // broadcast the property details
                Sharing sharing = (Sharing) details;
                TicketEntry ticket = sharing.getHistory();
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction(GcmReceiver.INVITE_ACTION);
                intent.putExtra(GcmReceiver.UID_KEY, sharing.getSharing().getId());
                // The pid extra carries the ticket's sent time, and the value extra is the
                // ticket's values serialized to a JSON string.
                intent.putExtra(GcmReceiver.PID_KEY, ticket.getSentTime());
                intent.putExtra(GcmReceiver.NAME_KEY, ticket.getName());
                intent.putExtra(GcmReceiver.VALUE_KEY, JsonUtil.toJsonString(ticket.getValues()));
                context.sendBroadcast(intent);
            }
        }
    }

    private Context context;

}

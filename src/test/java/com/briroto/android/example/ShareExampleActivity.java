package com.briroto.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.Ticket;
import com.briroto.android.hal.SendLauncher;
import com.briroto.android.hal.Task;
import com.briroto.android.net.Session;

/**
 * A program using the location-sharing kit: it creates a session and opens the send wizard on a
 * new 15-minute share, which it hands to the session to send once the wizard is done with it.
 * BrirotoSendWizardTest runs it (see the README).
 */
public class ShareExampleActivity extends Activity
{
    BrirotoClient session;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        session = BrirotoFactory.createSession(this, "example-user", "example-key");
        session.start();

        final Ticket ticket = BrirotoFactory.createInviteTicket(15 * 60 * 1000, null, null);
        SendLauncher.launchSend((Session)session, ticket, false, 0, new Task() {
            @Override
            public void execute() {
                ((Session)session).addTicket(ticket);
            }

            @Override
            public void onCancelled() {
            }
        });
    }
}

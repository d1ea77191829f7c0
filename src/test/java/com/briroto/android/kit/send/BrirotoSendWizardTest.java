package com.briroto.android.kit.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.briroto.android.api.Invite;
import com.briroto.android.api.R;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketStore;
import com.briroto.android.controls.ClearableEditText;
import com.briroto.android.example.ShareExampleActivity;
import com.briroto.android.hal.BrirotoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.briroto.KitServer;

/**
 * Opens the send wizard as the example does, walks it with typed input and sends the share
 * through the kit's server (the stand-in, on a free port of this machine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BrirotoSendWizardTest {
    private KitServer server;
    private SSLSocketFactory systemSockets;

    @Before
    public void startTheKitsServer() throws Exception {
        server = KitServer.start(0);
        System.setProperty("briroto.server", server.getAddress());
        systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSocketFactory());
    }

    @After
    public void stopTheSession() {
        // The started session registers itself with the service; stopping it clears that again.
        if (BrirotoService.session != null) {
            BrirotoService.session.stop();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
        System.clearProperty("briroto.server");
        server.stop();
    }

    /** Runs the main looper while the kit's workers talk to the server, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theExampleSendsAShareTypedIntoTheWizard() throws Exception {
        ShareExampleActivity host = Robolectric.buildActivity(ShareExampleActivity.class).setup().get();
        Intent started = Shadows.shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(BrirotoSendWizard.class.getName(), started.getComponent().getClassName());

        ActivityController<BrirotoSendWizard> controller = Robolectric.buildActivity(BrirotoSendWizard.class, started).setup();
        BrirotoSendWizard wizard = controller.get();
        assertTrue(wizard.getSupportFragmentManager().findFragmentById(R.id.briroto_layout_fragment) instanceof ConfiguratorFragment);

        // Recipients: type an address and go back.
        wizard.findViewById(R.id.briroto_layout_recipients).performClick();
        ShadowLooper.idleMainLooper();
        ClearableEditText address = (ClearableEditText) wizard.findViewById(R.id.briroto_cet);
        address.setText("friend@example.com");
        wizard.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, wizard.getG().getTicketBuilder().invites.size());

        // Message: type one and go back.
        wizard.findViewById(R.id.briroto_layout_message).performClick();
        ShadowLooper.idleMainLooper();
        ((ClearableEditText) wizard.findViewById(R.id.briroto_cet)).setText("On my way");
        wizard.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("On my way", wizard.getG().getTicketBuilder().message);
        assertEquals("On my way", ((TextView) wizard.findViewById(R.id.briroto_text_message)).getText().toString());

        // The send step: the send item shows, named for a new share.
        TextView send = (TextView) wizard.findViewById(R.id.briroto_text_menuitem_send);
        assertNotNull(send);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(15 * 60 * 1000, wizard.getG().getTicketBuilder().duration);

        // Once the kit has its ticket list from the server, the send item takes the share.
        waitFor("the ticket list from the server", send::isEnabled);
        assertEquals(wizard.getString(R.string.briroto_configurator_menuitem_send), send.getText().toString());
        send.performClick();
        ShadowLooper.idleMainLooper();

        // The kit asks for the sender's name first.
        NicknameDialog nickname = (NicknameDialog) wizard.getSupportFragmentManager().findFragmentByTag("DialogSetNickname");
        ((TextView) nickname.findContentView(R.id.briroto_edit_name)).setText("Alex");
        nickname.getButton(ButtonId.Button_1).performClick();
        ShadowLooper.idleMainLooper();

        // The wizard closes and hands the share to the example, which gives it to the session.
        assertTrue(wizard.isFinishing());
        controller.pause().stop().destroy();

        // The session sends it; the kit records the invite as sent (state 4) from the server's answer.
        TicketStore tickets = BrirotoService.session.getTicketStore();
        waitFor("the invite sent", () -> tickets.getTickets().length() == 1
                && tickets.getTickets().at(0).getInvites().length() == 1
                && tickets.getTickets().at(0).getInvites().at(0).getState() == 4);
        Ticket sent = tickets.getTickets().at(0);
        Invite invite = sent.getInvites().at(0);

        // On the server: one 15-minute ticket with the typed message, and the invite to the typed address.
        assertEquals(1, server.getTickets().size());
        KitServer.Ticket shared = server.getTickets().get(0);
        assertEquals(shared.id, sent.getId());
        assertEquals(15 * 60 * 1000, shared.endTime - shared.startTime);
        assertEquals("On my way", shared.property("message"));
        assertEquals(1, shared.invites.length());
        assertEquals("friend@example.com", shared.invites.getJSONObject(0).getJSONObject("recipient").getString("address"));
        assertEquals("On my way", shared.invites.getJSONObject(0).getString("text"));
        assertEquals(shared.invites.getJSONObject(0).getString("url"), invite.getUrl());
        assertEquals("Alex", server.getName(shared.owner));
    }
}

package com.briroto.android.kit.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.controls.ClearableEditText;
import com.briroto.android.example.ShareExampleActivity;
import com.briroto.android.hal.BrirotoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Opens the send wizard as the example does and walks it to the send step with typed input. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrirotoSendWizardTest {

    @After
    public void stopTheSession() {
        // The started session registers itself with the service; stopping it clears that again.
        if (BrirotoService.session != null) {
            BrirotoService.session.stop();
        }
    }

    @Test
    public void theExampleOpensTheWizardAndTypedInputReachesTheSendStep() {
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
    }
}

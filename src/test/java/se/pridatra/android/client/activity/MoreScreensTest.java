package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.activity.SettingsScreensTest.open;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.WisepilotSE.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.Application;

/** The more menu's help, the invite channels, the CPU info screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Before
    public void startCore() {
        app.initCore();
    }

    @Test
    public void moreMenuHelpRowOpensTheHelpScreen() {
        MoreActivity more = open(MoreActivity.class).get();
        ListView rows = more.findViewById(R.id.moreMenuListView);
        int help = 0;
        while (!app.getString(R.string.BUTTON_HELP).equals(((ServiceItem) rows.getAdapter().getItem(help)).getTitle())) {
            help++;
        }
        rows.performItemClick(null, help, help);
        Intent faq = shadowOf(more).getNextStartedActivity();
        assertEquals(FaqActivity.class.getName(), faq.getComponent().getClassName());
    }

    @Test
    public void inviteListsItsChannelsAndTheCpuScreenItsInfo() {
        ListView channels = open(InviteActivity.class).get().findViewById(android.R.id.list);
        assertEquals(4 + channels.getHeaderViewsCount(), channels.getCount());

        TextView cpu = open(DebugCpuActivity.class).get().findViewById(R.id.cpu_info_display);
        assertTrue(cpu.getText().length() > 0);
    }
}

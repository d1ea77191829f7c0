/*
 * Returns the report panel to its menu state. The drawer moves to the open offset and the menu
 * list shows, while any detail view is hidden. The type becomes MENU, the header shows the menu
 * title and the text fields are cleared.
 */
package se.pridatra.android.client.report;

import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.widget.VoidCallback;

final class ShowMenuCallback implements VoidCallback
{
    final ReportComponent owner;

    ShowMenuCallback(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void run()
    {
        owner.drawer.setOffset(owner.openOffset);
        owner.menuList.setVisibility(View.VISIBLE);

        if (owner.currentView != null)
        {
            owner.currentView.setVisibility(View.INVISIBLE);
        }

        owner.currentType = ReportType.MENU;
        owner.headerSwitcher.setText(owner.activity.getString(R.string.REPORT_MENU_HEADER));

        owner.clearTextFields();
    }
}

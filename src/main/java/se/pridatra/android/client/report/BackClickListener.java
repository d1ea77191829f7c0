/*
 * Forwards a click on its view to the owning report component as a back request, always passing
 * true to handleBack.
 */
package se.pridatra.android.client.report;

import android.view.View;

final class BackClickListener implements android.view.View.OnClickListener
{
    final ReportComponent owner;

    BackClickListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onClick(View view)
    {
        owner.handleBack(true);
    }
}

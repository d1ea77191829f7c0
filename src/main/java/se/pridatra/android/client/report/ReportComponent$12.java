package se.pridatra.android.client.report;

import android.view.View;

/**
 * Routes clicks to handleBack with true.
 */
final class ReportComponent$12 implements android.view.View.OnClickListener
{
    final ReportComponent owner;

    ReportComponent$12(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onClick(View view)
    {
        owner.handleBack(true);
    }
}

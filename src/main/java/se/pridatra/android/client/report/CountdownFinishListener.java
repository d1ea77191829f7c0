/*
 * When a countdown finishes, acts as if the owner's later button were clicked, passing a null view
 * to that listener.
 */
package se.pridatra.android.client.report;

import se.pridatra.android.client.widget.FinishListener;

final class CountdownFinishListener implements FinishListener
{
    final ReportComponent owner;

    CountdownFinishListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onFinish()
    {
        owner.laterClickListener.onClick(null);
    }
}

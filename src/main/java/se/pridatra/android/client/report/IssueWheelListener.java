/*
 * When a wheel on the map issue form moves, fades out that form's countdown text with the owner's
 * menuFadeOut animation. This happens only while the text is still visible.
 */
package se.pridatra.android.client.report;

import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.widget.CountdownText;

final class IssueWheelListener implements kankan.wheel.widget.OnWheelEventListener
{
    final ReportComponent owner;

    IssueWheelListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onWheelEvent()
    {
        CountdownText slide = (CountdownText)owner.activity.findViewById(ReportType.MAP_ISSUE.getLayoutId()).findViewById(R.id.countdown_text);
        if (slide.getVisibility() == View.VISIBLE)
        {
            slide.startAnimation(owner.menuFadeOut);
        }
    }
}

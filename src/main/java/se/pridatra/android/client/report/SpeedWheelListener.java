/*
 * When the speed limit wheel moves, starts the owner's menuFadeOut animation on the speed form's
 * countdown text. This happens only if that text is still visible, so a hidden countdown is not
 * animated again.
 */
package se.pridatra.android.client.report;

import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.widget.CountdownText;

final class SpeedWheelListener implements kankan.wheel.widget.OnWheelEventListener
{
    final ReportComponent owner;

    SpeedWheelListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onWheelEvent()
    {
        CountdownText slide = (CountdownText)owner.activity.findViewById(ReportType.SPEED_LIMIT.getLayoutId()).findViewById(R.id.countdown_text);
        if (slide.getVisibility() == View.VISIBLE)
        {
            slide.startAnimation(owner.menuFadeOut);
        }
    }
}

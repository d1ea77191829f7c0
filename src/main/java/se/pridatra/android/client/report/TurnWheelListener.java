/*
 * When a wheel on the turn restriction form moves, starts the owner's menuFadeOut animation on
 * that form's countdown text, provided the text is still visible. It matches the speed and issue
 * wheel listeners except for the layout it searches.
 */
package se.pridatra.android.client.report;

import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.widget.CountdownText;

final class TurnWheelListener implements kankan.wheel.widget.OnWheelEventListener
{
    final ReportComponent owner;

    TurnWheelListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onWheelEvent()
    {
        CountdownText slide = (CountdownText)owner.activity.findViewById(ReportType.TURN_RESTRICTION.getLayoutId()).findViewById(R.id.countdown_text);
        if (slide.getVisibility() == View.VISIBLE)
        {
            slide.startAnimation(owner.menuFadeOut);
        }
    }
}

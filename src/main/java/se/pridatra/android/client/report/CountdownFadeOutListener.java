/*
 * When a fade-out animation ends, hides and resets the countdown text inside the layout of the
 * report type being shown. The repeat and start callbacks are empty and exist only for the
 * listener interface.
 */
package se.pridatra.android.client.report;

import android.view.View;
import android.view.animation.Animation;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.widget.CountdownText;

final class CountdownFadeOutListener implements Animation.AnimationListener
{
    final ReportComponent owner;

    CountdownFadeOutListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        // Skipped while the menu is shown, because the lookup below goes through the current
        // type's form layout.
        if (owner.currentType != ReportType.MENU)
        {
            CountdownText text = (CountdownText)owner.activity.findViewById(
                owner.currentType.getLayoutId()).findViewById(
                    R.id.countdown_text);
            text.setVisibility(View.GONE);
            text.reset();
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {

    }

    @Override
    public final void onAnimationStart(Animation animation)
    {

    }
}

/*
 * Hides the owner's current detail view once its fade-out animation has ended.
 */
package se.pridatra.android.client.report;

import android.view.View;
import android.view.animation.Animation;

final class DetailFadeOutListener implements Animation.AnimationListener
{
    final ReportComponent owner;

    DetailFadeOutListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        // INVISIBLE rather than GONE keeps the view's space in the layout while it is hidden.
        owner.currentView.setVisibility(View.INVISIBLE);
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

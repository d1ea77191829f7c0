/*
 * Hides the owner's menu list once its fade-out animation ends. Hiding it at the start would cut
 * the visible fade short.
 */
package se.pridatra.android.client.report;

import android.view.View;
import android.view.animation.Animation;

final class MenuFadeOutListener implements Animation.AnimationListener
{
    final ReportComponent owner;

    MenuFadeOutListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        // INVISIBLE keeps the list's space in the layout.
        owner.menuList.setVisibility(View.INVISIBLE);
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

/*
 * Makes the owner's menu list visible as soon as its fade-in animation starts, so the list is seen
 * fading in rather than appearing afterwards. The end and repeat callbacks are empty.
 */
package se.pridatra.android.client.report;

import android.view.View;
import android.view.animation.Animation;

final class MenuFadeInListener implements Animation.AnimationListener
{
    final ReportComponent owner;

    MenuFadeInListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {

    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {

    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
        owner.menuList.setVisibility(View.VISIBLE);
    }
}

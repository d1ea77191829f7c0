/*
 * Handles a detail form's fade-in. The form is made visible when the animation starts, and for the
 * map issue form only, a comment hint follows when it ends.
 */
package se.pridatra.android.client.report;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

final class DetailFadeInListener implements Animation.AnimationListener
{
    final ReportComponent owner;

    DetailFadeInListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        // The hint is set as an error on the message field to ask for text before sending.
        if (owner.currentType == ReportType.MAP_ISSUE)
        {
            ((TextView)owner.activity.findViewById(R.id.issue_text_message)).setError(
                owner.activity.getString(R.string.NO_COMMENT_INFO));
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {

    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
        owner.currentView.setVisibility(View.VISIBLE);
    }
}

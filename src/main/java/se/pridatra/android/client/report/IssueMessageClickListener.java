/*
 * On a click, shows the no-comment hint as an error on the map issue message field.
 * DetailFadeInListener sets the same hint after the issue form fades in.
 */
package se.pridatra.android.client.report;

import android.view.View;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

final class IssueMessageClickListener implements android.view.View.OnClickListener
{
    final ReportComponent owner;

    IssueMessageClickListener(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void onClick(View v)
    {
        ((TextView)owner.activity.findViewById(R.id.issue_text_message)).setError(
            owner.activity.getString(R.string.NO_COMMENT_INFO));
    }
}

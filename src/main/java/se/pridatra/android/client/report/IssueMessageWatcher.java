/*
 * Watches the map issue message as it is edited. Once the message holds text, that form's
 * countdown text fades out if it is still visible. Each change clears any error hint on the field,
 * and the send button stays enabled only while the message is non-empty. Only onTextChanged does
 * any work.
 */
package se.pridatra.android.client.report;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.widget.CountdownText;

final class IssueMessageWatcher implements TextWatcher
{
    final ReportComponent owner;

    IssueMessageWatcher(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void afterTextChanged(Editable s)
    {

    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count,
        int after)
    {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before,
        int count)
    {
        CountdownText slide = ((CountdownText)owner.activity.findViewById(
            ReportType.MAP_ISSUE.getLayoutId()).findViewById(
                R.id.countdown_text));
        // Checks the length of the whole text, so deleting the last remaining character gives
        // false.
        boolean textEntered = s.length() != 0;

        if (slide.getVisibility() == View.VISIBLE && textEntered)
        {
            slide.startAnimation(owner.menuFadeOut);
        }

        ((TextView)owner.activity.findViewById(R.id.issue_text_message)).setError(
            null);

        // Sending is only possible while the message has text
        if (textEntered)
        {
            owner.activity.findViewById(ReportType.MAP_ISSUE.getLayoutId())
                .findViewById(R.id.send_button).setEnabled(true);
        }
        else
        {
            // An empty message, for example after all text is deleted, disables sending again.
            owner.activity.findViewById(ReportType.MAP_ISSUE.getLayoutId())
                .findViewById(R.id.send_button).setEnabled(false);
        }
    }

}

/*
 * Watches the turn restriction message. Once it holds text, fades out that form's countdown text
 * with the owner's menuFadeOut animation. Unlike the issue watcher, it touches neither error hints
 * nor a send button.
 */
package se.pridatra.android.client.report;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.widget.CountdownText;

final class TurnMessageWatcher implements TextWatcher
{
    final ReportComponent owner;

    TurnMessageWatcher(ReportComponent value)
    {
        owner = value;
    }

    @Override
    public final void afterTextChanged(Editable s)
    {

    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        CountdownText slide = ((CountdownText)owner.activity.findViewById(ReportType.TURN_RESTRICTION.getLayoutId()).findViewById(R.id.countdown_text));
        // Clearing the field gives length 0, so deleting text never starts the fade.
        boolean textEntered = s.length() != 0;
        if (slide.getVisibility() == View.VISIBLE && textEntered)
        {
            slide.startAnimation(owner.menuFadeOut);
        }
    }
}

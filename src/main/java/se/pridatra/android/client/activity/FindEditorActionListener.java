package se.pridatra.android.client.activity;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Handles the keyboard action key on a search field. It clears the field's focus and moves focus
 * to the find button of the holder's activity. It returns true for every action id, so each action
 * counts as handled.
 */
final class FindEditorActionListener implements TextView.OnEditorActionListener {
    final FindFieldHolder holder;
    final FindGeneralActivity activity;

    FindEditorActionListener(FindFieldHolder holder, FindGeneralActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (view != null) {
            view.clearFocus();
        }
        holder.activity.focusFindButton();
        return true;
    }
}

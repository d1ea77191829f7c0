/*
 * When a suggestion is picked from a search field's drop-down, this closes the drop-down and asks
 * the find screen to clear focus and hide the keyboard. It also clears focus from the tapped row
 * view when there is one.
 */
package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.AdapterView;

final class FindSuggestionClickListener implements AdapterView.OnItemClickListener {
    final FindFieldHolder holder;
    final FindGeneralActivity activity;

    FindSuggestionClickListener(FindFieldHolder holder, FindGeneralActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        holder.searchView.dismissDropDown();
        holder.activity.clearFocusAndHideKeyboard();
        if (view != null) {
            view.clearFocus();
        }
    }
}

/*
 * Groups one search field's title label with either an autocomplete text box or a spinner, found
 * by id in the find screen. The constructor picks the kind from the view's class, and for text
 * boxes it wires the suggestion-click and keyboard-action listeners. Each later method checks for
 * null views, so the same calls work for either kind or when an id finds nothing.
 */
package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import se.pridatra.android.client.widget.AutoCompleteTextView;
import se.pridatra.model.Catalog;

final class FindFieldHolder {
    final FindGeneralActivity activity;
    public TextView titleView;
    public AutoCompleteTextView searchView;
    public Spinner spinner;

    public FindFieldHolder(FindGeneralActivity activity, int titleId, int searchId) {
        this.activity = activity;
        titleView = (TextView) activity.findViewById(titleId);
        View v = activity.findViewById(searchId);
        // Any EditText found here is cast to the app's AutoCompleteTextView, so an id pointing at
        // a different EditText type throws ClassCastException.
        if (v instanceof EditText) {
            searchView = (AutoCompleteTextView) v;
            searchView.setOnItemClickListener(new FindSuggestionClickListener(this, activity));
            searchView.setOnEditorActionListener(new FindEditorActionListener(this, activity));
        } else if (v instanceof Spinner) {
            spinner = (Spinner) v;
        }
        // A new holder always starts with its views visible.
        setVisibility(View.VISIBLE);
    }

    public final boolean isShown() {
        // A title detached from any parent counts as hidden even if it is VISIBLE, and without a
        // title the field never counts as shown.
        if (titleView != null && titleView.getParent() == null) {
            return false;
        }
        return titleView != null && titleView.getVisibility() == View.VISIBLE;
    }

    public final void setVisibility(int visibility) {
        if (titleView != null) {
            titleView.setVisibility(visibility);
        }
        if (searchView != null) {
            searchView.setVisibility(visibility);
        }
        if (spinner != null) {
            spinner.setVisibility(visibility);
        }
    }

    public final void setSuggestionState(int x) {
        if (searchView != null) {
            searchView.setCategory(x);
        }
    }

    public final void setSuggestions(Catalog locationGroup) {
        if (searchView != null) {
            searchView.setLocationGroup(locationGroup);
        }
    }

    public final void dismissSuggestions() {
        // updateItems runs only while the text box is visible.
        if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
            searchView.updateItems();
        }
    }

    @Override
    public String toString() {
        if (searchView != null) {
            // The text is trimmed, which getTextLength relies on.
            return searchView.getText().toString().trim();
        }
        return "";
    }

    public final void setLabels(String title, String hint) {
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
        if (searchView != null && hint != null) {
            searchView.setHint(hint);
        }
        if (spinner != null && title != null) {
            spinner.setPrompt(title);
        }
    }

    public final int getTextLength() {
        if (searchView != null) {
            // Counts trimmed characters, so "  ab " gives 2; a spinner field always gives 0.
            return toString().length();
        }
        return 0;
    }
}

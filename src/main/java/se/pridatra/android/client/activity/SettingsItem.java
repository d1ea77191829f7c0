/*
 * A settings row whose icon is looked up by resource name each time it is bound. If a drawable
 * named iconName plus "_selected" exists, the row gets a state list that shows it while pressed or
 * focused and shows the plain icon otherwise. Without one, the plain icon is set directly.
 */
package se.pridatra.android.client.activity;

import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import se.pridatra.android.client.util.RowItem;

public final class SettingsItem extends RowItem {
    public SettingsItem(SettingsActivity activity, String icon, String title, long id) {
        this.title = null;
        this.id = -1L;
        this.settingsActivity = activity;
        this.iconName = icon;
        this.title = title;
        this.id = id;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final void bindImage(ImageView image) {
        // getIdentifier returns 0 when the package has no drawable of that name. For example,
        // iconName "gps" looks up "gps" and "gps_selected".
        int resid = settingsActivity.getResources()
                .getIdentifier(
                        iconName,
                        "drawable",
                        settingsActivity
                                .getApplicationContext()
                                .getPackageName());

        int hitid = settingsActivity
                .getResources()
                .getIdentifier(
                        iconName + "_selected",
                        "drawable",
                        settingsActivity
                                .getApplicationContext()
                                .getPackageName());

        if (hitid != 0) {
            // A StateListDrawable uses the first state that matches, in the order they were added.
            // The empty state set must come last as the fallback; placed first, it would match
            // everything and the selected icon would never show.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(
                    new int[] { android.R.attr.state_pressed },
                    settingsActivity.getResources().getDrawable(hitid));
            drawable.addState(
                    new int[] { android.R.attr.state_focused },
                    settingsActivity.getResources().getDrawable(hitid));
            drawable.addState(
                    new int[] {},
                    settingsActivity.getResources().getDrawable(resid));

            image.setImageDrawable(drawable);
        } else {
            image.setImageResource(resid);
        }
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality is identity, so two rows with the same id and title are still not equal.
        return obj == this;
    }

    String title;
    long id;
    final SettingsActivity settingsActivity;
    String iconName;
}

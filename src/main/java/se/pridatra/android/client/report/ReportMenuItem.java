/*
 * Holds one report menu entry's id, label and icon. The icon is resolved by drawable name so the
 * adapter can bind it, with a pressed and focused variant when one exists.
 */
package se.pridatra.android.client.report;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

/** the menu item for report list */
public final class ReportMenuItem extends AbstractReportMenuItem
{
    private int itemId;
    private String label;
    private int iconResId = 0;
    final ReportComponent component;
    private StateListDrawable iconDrawable = null;

    public ReportMenuItem(final ReportComponent component, final int itemId, final int labelId, final String iconName)
    {
        this.component = component;
        this.itemId = itemId;
        // The label string is resolved once, here at construction.
        this.label = component.activity.getString(labelId);
        if (iconName != null)
        {
            // getIdentifier returns 0 when no drawable has that name, and bindIcon treats 0 as
            // having no icon.
            this.iconResId = component.activity.getResources().getIdentifier(iconName, "drawable",
                    component.activity.getApplicationContext().getPackageName());
            // create state drawable if given a selected icon
            int selectedIcon = component.activity.getResources().getIdentifier(iconName + "_selected", "drawable",
                    component.activity.getApplicationContext().getPackageName());
            // A drawable named iconName plus _selected, such as icon_report_map_issues_selected,
            // supplies the pressed and focused look.
            if (selectedIcon != 0)
            {
                this.iconDrawable = new StateListDrawable();
                iconDrawable.addState(new int[]{android.R.attr.state_pressed}, component.activity.getResources().getDrawable(selectedIcon));
                iconDrawable.addState(new int[]{android.R.attr.state_focused}, component.activity.getResources().getDrawable(selectedIcon));
                // The empty state set matches any state, and StateListDrawable uses the first
                // match, so the default must be added last.
                iconDrawable.addState(new int[]{}, component.activity.getResources().getDrawable(iconResId));
            }
        }
    }

    @Override
    public final int getId()
    {
        return this.itemId;
    }

    @Override
    public final String getLabel()
    {
        return this.label;
    }

    // state specific image
    @Override
    public final void bindIcon(ImageView imageView)
    {
        // Uses the state drawable first, then the plain icon, and hides the image when neither was
        // found.
        if (iconDrawable != null)
            imageView.setImageDrawable(iconDrawable);
        else if (iconResId != 0)
            imageView.setImageResource(iconResId);
        else
            imageView.setVisibility(View.GONE);
    }
}

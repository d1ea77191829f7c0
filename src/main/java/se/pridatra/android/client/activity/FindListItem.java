/*
 * A row in the find screen whose icon is looked up by drawable name at bind time and whose id is
 * its sort key. If a drawable with the same name plus "_selected" exists, the icon becomes a state
 * list. It shows that drawable while pressed or focused and the plain one otherwise.
 */
package se.pridatra.android.client.activity;

import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import se.pridatra.android.client.util.RowItem;

public final class FindListItem extends RowItem
{
	final FindActivity activity;
	
	String title = null;
	/**
	 * Returned as the row id; -1 unless the constructor sets another value.
	 */
	long sortKey = -1;

	String iconName;

	public FindListItem(FindActivity activity, String iconName, String title, long sortKey)
	{
		this.activity = activity;
		this.iconName = iconName;
		this.title = title;
		this.sortKey = sortKey;
	}
	
	@Override
	public final String getTitle()
	{
		return title;
	}

	@Override
	public final void bindImage(ImageView imageView)
	{
		// getIdentifier returns 0 when no drawable has that name.
		int identifier = activity.getResources().getIdentifier(iconName, "drawable", activity.getApplicationContext().getPackageName());
		int identifierPressed = activity.getResources().getIdentifier(iconName + "_selected", "drawable", activity.getApplicationContext().getPackageName());

		if (identifierPressed != 0)
		{
			StateListDrawable states = new StateListDrawable();

			states.addState(new int[] { android.R.attr.state_pressed }, activity.getResources().getDrawable(identifierPressed));
			states.addState(new int[] { android.R.attr.state_focused }, activity.getResources().getDrawable(identifierPressed));
			// The empty state set goes last because a StateListDrawable picks the first matching
			// entry, and an empty set matches any state.
			states.addState(new int[] {}, activity.getResources().getDrawable(identifier));

			imageView.setImageDrawable(states);
		}
		else
		{
			imageView.setImageResource(identifier);
		}

	}

	@Override
	public final long getId()
	{
		return sortKey;
	}

}

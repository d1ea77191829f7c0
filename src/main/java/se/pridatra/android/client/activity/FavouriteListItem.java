/*
 * A favourites row for one saved place. Title, subtitle and detail come from the Place's name,
 * display text and distance text, and the icon from ClientUtils.getMessageIcon. When selected, the
 * third text is hidden and a button is shown whose click asks the activity to remove this
 * favourite.
 */
package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.ImageView;

import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.model.Place;

public final class FavouriteListItem extends RowItem
{
	final FavouritesActivity activity;
	
	private Place favourite;
	
	public FavouriteListItem(FavouritesActivity activity, Place dest)
	{
		this.activity = activity;
		this.favourite = dest;
	}
	
    public final Place getFavourite()
	{
		return favourite;
	}
	
	@Override
	public final String getTitle()
	{
		return favourite.toString();
	}
	
	@Override public final String getSubtitle()
	{
		return favourite.getDisplayText();
	}

	@Override public final String getDetail()
	{
		return favourite.getDistanceText();
	}
	
	@Override
	public void bindImage(ImageView iconView)
	{
		iconView.setImageBitmap(ClientUtils.getMessageIcon(favourite).getBitmap());
	}
	
	private boolean selected = false;

	@Override
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	@Override
	public void bindViewHolder(ViewHolder vh)
	{
		if (selected)
		{
			vh.text3.setVisibility(View.GONE);
			vh.buttonLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			vh.text3.setVisibility(View.VISIBLE);
			vh.buttonLayout.setVisibility(View.GONE);
		}
		// The listener captures this item, so a reused row view always removes the item it was
		// last bound to.
		vh.buttonLayout.setOnClickListener(new FavouriteListItemClickListener(this));
	}
}

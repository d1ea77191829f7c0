/*
 * Delete-button handler for a favourite row; a click passes the row to its FavouritesActivity's
 * removeFavourite.
 */
package se.pridatra.android.client.activity;

import android.view.View;

final class FavouriteListItemClickListener implements View.OnClickListener
{
	final FavouriteListItem item;
	
	FavouriteListItemClickListener(FavouriteListItem item)
	{
		this.item = item;
	}

	@Override
	public final void onClick(View v)
	{
		item.activity.removeFavourite(item);
	}
}

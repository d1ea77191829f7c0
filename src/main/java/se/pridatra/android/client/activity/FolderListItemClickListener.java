/*
 * Button handler for a folder row; a click asks the row's FavouritesActivity to open that folder.
 */
package se.pridatra.android.client.activity;

import android.view.View;

final class FolderListItemClickListener implements View.OnClickListener
{
	final FavouriteFolderListItem item;
	
	FolderListItemClickListener(FavouriteFolderListItem item)
	{
		this.item = item;
	}

	@Override
	public final void onClick(View v)
	{
		item.activity.openFolder(item);
	}
}

/*
 * A favourites-screen row for a folder, either a built-in folder chosen by type or a named user
 * folder. The type picks the title, subtitle and icon, and for type 3 how the row looks and reacts
 * in edit mode. Equality and hashing go by folder name only. The selected flag swaps the third
 * text for a button that opens the folder through the owning activity.
 */
package se.pridatra.android.client.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.platform.ResourceTextProvider;
import se.pridatra.android.client.util.BitmapMemoryLog;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.android.client.util.cpu.AdUnits;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.util.Utils;

public final class FavouriteFolderListItem extends RowItem
{
	final FavouritesActivity activity;

	/**
	 * 0 means a named folder. Values 1 to 5 select the built-in texts and icons below, and only
	 * the name constructor can set 4.
	 */
	public int type = 0;
	public String folderName = null;
	public int count = 0;

	public FavouriteFolderListItem(FavouritesActivity activity, int type, int count)
	{
		this.activity = activity;

		this.type = type;
		this.count = count;
	}

	public FavouriteFolderListItem(FavouritesActivity activity, String folderName)
	{
		this.activity = activity;

		this.folderName = folderName;
		this.count = 1;

		// folderName must not be null, or this throws NullPointerException.
		if (folderName.equals("@@received"))
			type = 4;
	}

	@Override
	public final String getTitle()
	{
		// Types 1 to 5 read fixed strings by number. Type 0 and any other value show folderName,
		// which is null for items built with the type constructor.
		switch (type)
		{
		case 1:
			return Utils.getString(657);
		case 2:
			return Utils.getString(658);
		case 3:
			return Utils.getString(661);
		case 4:
			return Utils.getString(659);
		case 5:
			return Utils.getString(1031);
		default:
			return folderName;
		}
	}

	@Override
	public final String getSubtitle()
	{
		switch (type)
		{
		case 4:
			// Example: three new destinations give formatMessage(120, "3") and exactly one gives
			// string 119. Zero or less drops into the count text below.
			final int destinationCount = FavouritesManager.getInstance().getDestinationCount();
			if (destinationCount == 1)
				return Utils.getString(119);
			if (destinationCount > 0)
				return Utils.formatMessage(120, Integer.toString(destinationCount));
			// no new destinations: fall through to the plain count
		case 0:
			// Count 1 uses the singular string; every other count, 0 included, formats the plural
			// string, so 4 gives formatMessage(664, "4").
			return count == 1 ? Utils.getString(663) : Utils.formatMessage(664, Integer.toString(count));
		case 3:
			return count == 1 ? Utils.getString(665) : Utils.formatMessage(666, Integer.toString(count));
		case 5:
			return count == 1 ? Utils.getString(1029) : Utils.formatMessage(1030, Integer.toString(count));
		}
		// Types 1, 2 and any unlisted type have an empty subtitle.
		return "";
	}

	@Override
	public final void bindImage(ImageView imageView)
	{
		// A resource icon is set first and then replaced by the bitmap decoded below.
		imageView.setImageResource(R.drawable.favourites_sic);

		// AppServices.strings must be a ResourceTextProvider, or this cast throws.
		Resources res = ((ResourceTextProvider) AppServices.strings).getResources();

		Bitmap bm = null;
		// A bitmap is decoded anew on every bind. Type 4 switches to the unread icon while any new
		// destinations exist, and type 3 uses the search folder icon.
		switch (type)
		{
		case 1:
			bm = BitmapFactory.decodeResource(res, R.drawable.folder_ic);
			break;
		case 2:
			bm = BitmapFactory.decodeResource(res, R.drawable.folder_ic);
			break;
		case 4:
			if (FavouritesManager.getInstance().getDestinationCount() > 0)
			{
				bm = BitmapFactory.decodeResource(res, R.drawable.folder_received_unread_ic);
			}
			else
			{
				bm = BitmapFactory.decodeResource(res, R.drawable.folder_received_ic);
			}
			break;
		case 5:
			bm = BitmapFactory.decodeResource(res, R.drawable.folder_ic);
			break;
		case 3:
			bm = BitmapFactory.decodeResource(res, R.drawable.folder_search_ic);
			break;
		default:
			bm = BitmapFactory.decodeResource(res, R.drawable.folder_ic);
			break;
		}
		// Each decode is recorded in BitmapMemoryLog before the bitmap goes to the view.
		BitmapMemoryLog.markAllocated();
		imageView.setImageBitmap(bm);
	}

	@Override
	public int hashCode()
	{
		// Mixes the base hash with the folder name hash; equals below compares only class and
		// folder name.
		int hc = super.hashCode();
		hc *= 31;
		hc += folderName == null ? 0 : folderName.hashCode();
		return hc;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o != null)
		{
			if (this == o)
				return true;
			if (getClass() == o.getClass())
			{
				final FavouriteFolderListItem other = (FavouriteFolderListItem) o;
				// Items with the same folder name are equal whatever their type and count, so two
				// typed folders, both with a null name, compare equal.
				return folderName == null ? other.folderName == null : folderName.equals(other.folderName);
			}
		}
		return false;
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

		// A new listener on each bind ties the button to whichever item is bound to the reused
		// view.
		vh.buttonLayout.setOnClickListener(new FolderListItemClickListener(this));

		// Outside edit mode a type 3 row is not clickable and, while ads are enabled, fully
		// opaque. In edit mode it is clickable and, with ads enabled, dimmed to 0.4.
		if (activity.editing != true && type == 3)
		{
			if (AdUnits.adsEnabled)
				vh.root.setAlpha(1.0f);
			vh.root.setClickable(false);
		}

		if (activity.editing == true && type == 3)
		{
			if (AdUnits.adsEnabled)
				vh.root.setAlpha(0.4f);
			vh.root.setClickable(true);
		}
	}
}

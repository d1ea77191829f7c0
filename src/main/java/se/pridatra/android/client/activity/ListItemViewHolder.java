/*
 * Holds a row's icon and label views, so reused rows skip the findViewById lookups.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;
import android.widget.TextView;

final class ListItemViewHolder
{
	ImageView icon;
	TextView label;
}

package se.pridatra.android.client.activity;

import android.widget.ImageView;
import android.widget.TextView;

/** View holder for {@link SearchOptionsAdapter}s. */
final class SearchItemViewHolder
{
	TextView text;

	ImageView arrow;

    boolean isCategory;

}

/*
 * A list row whose title is a plain string set at construction and returned unchanged by getTitle.
 */
package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.RowItem;

final class GuidanceTextItem extends RowItem
{
	final GuidanceActivity activity;

	private String title;

	public GuidanceTextItem(GuidanceActivity activity, String title) {
		super();
		this.activity = activity;
		this.title = title;
	}

	@Override
	public final String getTitle()
	{
		return title;
	}

}

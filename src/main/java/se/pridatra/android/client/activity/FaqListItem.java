/*
 * A list row for one FAQ entry. It shows the fixed question icon, takes its title from the entry's
 * server field, and keeps the entry so the FAQ screen can read it back.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.Options;

final class FaqListItem extends RowItem
{
	final FaqActivity activity;
	
	private Options faq;
	
	public FaqListItem(FaqActivity activity, Options faq)
	{
		this.activity = activity;
		this.faq = faq;
	}
	
	public final Options getFaq()
	{
		return faq;
	}

	@Override
	public final void bindImage(ImageView imageView)
	{
		imageView.setImageResource(R.drawable.question_ic);
	}

	@Override
	public final String getTitle()
	{
		return faq.server;
	}	
}

/*
 * Holds the child views of one public-transport row, so a recycled row can be refilled without
 * repeating findViewById lookups.
 */
package se.pridatra.android.client.activity;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

final class PublicTransportViewHolder {

	ImageView 	icon;
	ViewGroup	pedestrianPanel;
	ViewGroup	nonPedestrianPanel;
	ImageView	arrow;
	TextView	titleText;
	TextView	detailText;
	TextView	nameText;
	TextView	stopText;
	TextView	timeText;
	TextView	dateText;
	TextView	summaryText;

}

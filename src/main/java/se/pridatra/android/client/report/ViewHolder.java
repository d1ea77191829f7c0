/*
 * Holds a row's icon and label views; it is stored as the row's tag so ReportMenuAdapter avoids
 * repeated findViewById lookups.
 */
package se.pridatra.android.client.report;

import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder {

	public ImageView icon;
	public TextView label;
}

/*
 * Defines a report menu entry by its icon binding, label and numeric id, which ReportMenuAdapter
 * uses for rows and item ids.
 */
package se.pridatra.android.client.report;

import android.widget.ImageView;

public abstract class AbstractReportMenuItem {

	public abstract void bindIcon(ImageView imageView);

	public abstract String getLabel();

	public abstract int getId();

}

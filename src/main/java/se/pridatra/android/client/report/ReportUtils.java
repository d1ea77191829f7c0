/*
 * Turns report categories and reports into display text using string resources and the static name
 * tables on Report.
 */
package se.pridatra.android.client.report;

import android.content.Context;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.model.Report;
import se.pridatra.android.client.util.ClientUtils;

public final class ReportUtils {

	/**
	 * Categories 0 to 2 map to string resources; any other value gives the literal "Unknown".
	 */
	public static String getCategoryName(int category, Context context) {
		String categoryName = "Unknown";
		switch (category) {
		case 0:
			categoryName = context.getString(R.string.MENU_CATEGORY1);
			break;
		case 1:
			categoryName = context.getString(R.string.MENU_CATEGORY2);
			break;
		case 2:
			categoryName = context.getString(R.string.MENU_CATEGORY3);
			break;
		}

		return categoryName;
	}

	public static String getReportText(Report report, Context context) {
		// Type 1 reads categoryNames and type 2 reads messageNames, both indexed by the message
		// index, so an index outside the array throws ArrayIndexOutOfBoundsException.
		if (report.getType() == 1) {
			return Report.categoryNames[report.getMessageIndex()];
		}
		if (report.getType() == 2) {
			return Report.messageNames[report.getMessageIndex()];
		}
		if (report.getType() == 0) {
			// Type 0 shows the stop index formatted as a speed.
			return ClientUtils.formatSpeedRounded(context, report.getStopIndex(), false, true, true);
		}

		return "";
	}
}

/*
 * Shows one report as a row on the report screen. The title joins the category name and the report
 * text, the subtitle is the timestamp as a date and a time, and the icon follows the report type.
 * The row's button asks the activity to confirm sending a complete report; otherwise it calls the
 * activity's showNoCommentMessage.
 */
package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.ImageView;

import java.util.Date;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.report.ReportUtils;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.model.Report;

public final class ReportItem extends RowItem {

	public ReportItem(ReportActivity activity, Report report) {
		this.activity = activity;
		this.report = report;
	}

    public final Report getReport() {
        return report;
    }

    @Override
    public final String getTitle() {
    	return ReportUtils.getCategoryName(report.getType(), activity)
			+ ": " + ReportUtils.getReportText(report, activity);
	}

	@Override
	public final String getSubtitle() {
        // The timestamp's milliseconds are put into a java.util.Date because the ClientUtils
        // formatters are called with a Date.
        Date date = new Date();
        date.setTime(report.getTimeStamp().getMillis());
		return ClientUtils.formatDate(activity, date) + " "
			+ ClientUtils.formatTime(activity, date);
    }

	@Override
	public final void bindImage(ImageView image) {

		int bitmapId;
		
		// Types 0 to 2 have their own icons. Any other type falls back to the my_trips_car_private
		// drawable.
		switch (report.getType()) {
        case 0:
            bitmapId = R.drawable.icon_report_speed_limit;
            break;
        case 1:
            bitmapId = R.drawable.icon_report_turn_not_allowed;
            break;
        case 2:
            bitmapId = R.drawable.icon_report_map_issues;
            break;
        default:
            bitmapId = R.drawable.my_trips_car_private;
            break;
		}
		
    	image.setImageResource(bitmapId);
	}

	@Override
	public final long getId() {
		// The row id is the report's own id, which equals below compares.
		return report.getId();
	}

	@Override
	public final boolean equals(Object obj) {
		// Two rows are equal when their report ids match, even if they wrap different Report
		// objects.
		if (obj instanceof ReportItem) {
			return ((ReportItem)obj).getId() == this.getId();
		}
		return false;
	}

	@Override
	public final void bindViewHolder(ViewHolder holder) {
		// Both branches set the image and the listener, because a reused holder may still carry
		// the other state's icon and listener.
		if (report.isComplete()) {
			holder.buttonImage.setImageResource(R.drawable.icon_send);
	        holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                activity.confirmSend(ReportItem.this);
	            }

	        });
		} else {
			holder.buttonImage.setImageResource(R.drawable.icon_alert);
	        holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                activity.showNoCommentMessage();
	            }
	        });
		}
	}
	
    private Report report;
	final ReportActivity activity;
}

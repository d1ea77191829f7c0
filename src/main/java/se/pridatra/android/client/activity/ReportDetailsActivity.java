package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.report.ReportDataSource;
import se.pridatra.android.client.report.ReportUtils;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.model.Report;

/**
 * One unsent report from the report list ("reportId" extra): its kind, text, time and place. The
 * delete button removes it; the list shows the change when it comes back.
 */
public class ReportDetailsActivity extends BaseActivity {

    private ReportDataSource dataSource = null;
    private Report report = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_report_details);
        dataSource = new ReportDataSource(this);
        dataSource.open();
        report = dataSource.getReport((int) getIntent().getLongExtra("reportId", -1L));
        if (report == null) {
            finish();
            return;
        }
        setTitle(ReportUtils.getCategoryName(report.getType(), this));
        ((TextView) findViewById(R.id.report_details_text)).setText(ReportUtils.getReportText(report, this));
        final Date date = new Date(report.getTimeStamp().getMillis());
        ((TextView) findViewById(R.id.report_details_time)).setText(
                ClientUtils.formatDate(this, date) + " " + ClientUtils.formatTime(this, date));
        ((TextView) findViewById(R.id.report_details_position)).setText(
                report.getPosition() != null ? report.getPosition().toString() : "");
        ((Button) findViewById(R.id.report_details_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataSource.deleteReport(report.getId());
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dataSource != null && dataSource.isOpen()) {
            dataSource.close();
        }
    }
}

/*
 * Loads one trip report by the id passed in the intent, then shows its transport icon, date,
 * transport type and comment, and lets the user change the type and comment. onCreate fills the
 * type spinner and starts the details request. onResultReceived stores the report and posts
 * message 1 to the handler, which calls showTripReport. Pressing save sends an update request; its
 * reply, id 63, sets RESULT_OK and ends the activity.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.model.TripReport;
import se.pridatra.android.client.tasks.Placeholder;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.ResultReceiverIntents;

public class EditTripActivity extends BaseActivity implements ResponseListener {
    /**
     * The report from the details reply; it is written in onResultReceived and read by the
     * handler.
     */
    TripReport tripReport;
    private int tripId;
    
    private Placeholder syncTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ensureStarted())
            return;

        setContentView(R.layout.activity_edit_tripreport);

        Resources res = getResources();
        String[] trips = res.getStringArray(R.array.mytrips_filter);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, trips);
        adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);

        Spinner tracksSpinner = (Spinner) findViewById(R.id.tripreport_change_type);
        tracksSpinner.setAdapter(adapter);

        Intent intent = getIntent();
        // Defaults to -1 when the caller gave no "TripId" extra; the request is still sent with
        // that value.
        tripId = intent.getIntExtra("TripId", -1);

        // The details come back as request 62 in onResultReceived and are shown on the UI thread
        // through the handler.
        ServerRequest request = ServerRequest.createTripReportDetailsRequest(this, tripId);
        // The progress popup shown here is dismissed in onResultReceived for every reply.
        runRequest(null, getString(R.string.PROGRESSPOPUP_GETTING_DATA), request);
    }

    /**
     * Created during construction on the main thread, so showTripReport runs on the UI thread
     * whatever thread delivered the reply.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    showTripReport(tripReport);
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void showTripReport(final TripReport tr) {
        // {type}
        ImageView typeIcon = (ImageView) findViewById(R.id.tripreport_details_icon);
        // The icon is picked from the transport value.
        typeIcon.setImageResource(ClientUtils.getTripTypeIconRes(tr.transport));

        // {date}
        TextView dateTextView = (TextView) findViewById(R.id.tripreport_details_date);
        Date date = new Date();
        // The report's start time in milliseconds is copied into a java.util.Date for
        // ClientUtils.formatDate.
        date.setTime(tr.startTime.getMillis());
        dateTextView.setText(ClientUtils.formatDate(getApplicationContext(), date));

        // {type}
        Spinner typeSpinner = (Spinner) findViewById(R.id.tripreport_change_type);
        // The transport value is used directly as a spinner position, so it indexes the
        // mytrips_filter array.
        typeSpinner.setSelection(tr.transport);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v, final int pos, final long id) {
                // Changing the type only updates the report in memory; it reaches the server only
                // when the comment is saved.
                tr.transport = pos;

                ImageView typeIcon = (ImageView) findViewById(R.id.tripreport_details_icon);
                typeIcon.setImageResource(ClientUtils.getTripTypeIconRes(tr.transport));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        // {description}
        if (tr.description != null && tr.description.length() > 0) {
            final EditText commentEdit = (EditText) findViewById(R.id.tripreport_edit_comment);
            commentEdit.setText(tr.description);
        }

        // {save comment}
        Button saveComment = (Button) findViewById(R.id.tripreport_save_comment);
        saveComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final EditText commentEdit = (EditText) findViewById(R.id.tripreport_edit_comment);
                // The box text replaces the description even when empty.
                tr.description = commentEdit.getText().toString();

                // One update request carries routeType, transport and description together; its
                // reply, id 63, closes the activity.
                ServerRequest request = ServerRequest.createUpdateTripReport(tr.routeType, tr.transport, tr.description, EditTripActivity.this);
                runRequest(null, getString(R.string.PROGRESSPOPUP_SAVING_TRIP_REPORT), request);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public final void onResultReceived(ServerRequest request, int requestId, Object data) {
		dismissProgress();
        
		switch (requestId) {
			case 62: {
				// The reply data is taken as a TripReport and handed to the UI thread through
				// message 1.
				tripReport = (TripReport) data;

	            handler.sendEmptyMessage(1);
	            break;
	        }
        	case 63: {
	            // After a successful update the activity ends with RESULT_OK through
	            // ResultReceiverIntents.
	            setResult(Activity.RESULT_OK);
	            ResultReceiverIntents.finishWithResults(this);
	            break;
	        }
        	default:
        		break;
        }
    }
}

/*
 * Lists the locally stored reports that have not been sent yet and lets the user open, delete,
 * send one or send all of them, above an account panel for logging in or out. onCreate wires the
 * views, adapter and listeners, creates the data source and fires a user-details request. onResume
 * then either opens the data source asynchronously or fills the list straight away. Server replies
 * reach onResultReceived, keyed by request type, and each branch changes views inside
 * runOnUiThread. The fields loginUsername, accountName, isPortrait and listLoaded are shared by
 * these callbacks and decide which buttons are visible.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.animation.ExpandAnimation;
import se.pridatra.android.client.report.ErrorListener;
import se.pridatra.android.client.report.ReportDataSource;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.model.NameAndCode;
import se.pridatra.model.Report;
import se.pridatra.util.Utils;

/**
 * Screen listing locally stored map reports that have not been sent yet. It shows the signed-in
 * account and lets the user open, delete, send one or send all reports. Server replies come in
 * through onResultReceived, and replies from opening the data source come in through onError.
 */
public class ReportActivity extends BaseActivity implements ResponseListener, ErrorListener {
    /**
     * Holds one ReportItem per unsent report; ids are enabled in onCreate, and the id the list
     * hands to the click listener is forwarded as the reportId extra.
     */
    CompositeAdapter<RowItem> reportAdapter;
    /**
     * Read once in onCreate; the submit-all button is only ever made visible when this is true.
     */
    boolean isPortrait = false;
    /**
     * Becomes true only after the user-details reply has been applied, and populateReports checks
     * it before showing the submit-all button.
     */
    boolean listLoaded = false;

    /**
     * Both are filled from data[2] and data[1] of the user-details and logout replies; the login
     * button passes loginUsername to ClientUtils.openUrl.
     */
    String loginUsername = null;
    String accountName = null;

    Button logInButton = null;
    Button submitAllButton = null;

    LinearLayout logOutButton = null;
    LinearLayout headerLayout = null;

    TextView accountText = null;
    TextView noReportsText = null;
    TextView signUpText = null;

    ListView reportList = null;

    /**
     * Created in onCreate, opened from onResume, and closed and set to null in onDestroy, but only
     * when it is open; confirmDelete checks it for null.
     */
    ReportDataSource dataSource = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureStarted fails, no view or data source is set up, which is why onResume
        // repeats the same check.
        if(!ensureStarted()) {
            return;
        }
        setContentView(R.layout.activity_report);
        setTitle(R.string.OPTIONS_MENU_NAME);
        isPortrait = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;

        reportList = (ListView) findViewById(R.id.report_list);
        headerLayout = (LinearLayout) findViewById(R.id.header1);

        noReportsText = (TextView) findViewById(R.id.no_reports_message);
        accountText = (TextView) findViewById(R.id.account_text);
        signUpText = (TextView) findViewById(R.id.sign_up_text);

        reportAdapter = new CompositeAdapter<RowItem>(this, R.layout.report_list_item);
        reportAdapter.setIdsEnabled(true);
        reportList.setAdapter(reportAdapter);

        reportList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because populateReports adds only ReportItem rows; returning true
                // consumes the long press so it does not also count as a click.
                ReportItem item = (ReportItem) reportAdapter.getItem(position);
                confirmDelete(item);
                return true;
            }
        });

        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The detail screen runs for result with request code 0; when the user comes back,
               // onResume runs again and reloads the unsent reports.
               Intent reportIntent = new Intent(ReportActivity.this, ReportDetailsActivity.class);
               reportIntent.putExtra("reportId", id);
               startActivityForResult(reportIntent, 0);
            }
        });


        logInButton = (Button)findViewById(R.id.log_in_button);
        logInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens a URL built from loginUsername, then finishes this screen.
                ClientUtils.openUrl(ReportActivity.this, loginUsername);
                FlurryAgent.logEvent("Logged in to OSM");
                finish();
            }});

        logOutButton = (LinearLayout)findViewById(R.id.log_out_button);
        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reply to this request arrives in onResultReceived as type 54.
                ServerRequest request = ServerRequest.createSocialResetRequest(ReportActivity.this, 4);
                runRequest(getString(R.string.GENERAL_LOADING), getString(R.string.OSM_LOGOUT), request);
            }});

        submitAllButton = (Button)findViewById(R.id.submit_all_button);
        submitAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scans for any incomplete report only to choose the dialog text; incomplete
                // reports are never sent by this button.
                boolean incomplete = false;
                List<Report> reports = dataSource.getUnsentReports(true);
                for(Report report : reports) {
                    if(!report.isComplete()) {
                        incomplete = true;
                        break;
                    }
                }
                // For example, three unsent reports with one incomplete show SUBMIT_POPUP3, while
                // three complete ones show SUBMIT_POPUP1.
                int msgId = incomplete ? R.string.SUBMIT_POPUP3 : R.string.SUBMIT_POPUP1;
                showChoiceDialog(null,
                                    getString(msgId),
                                    R.string.BUTTON_CANCEL,
                                    null,
                                    R.string.BUTTON_OK,
                                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is read again when OK is pressed and filtered to complete
                        // reports, so five unsent reports with two incomplete send an array of
                        // three.
                        List<Report> reports = dataSource.getUnsentReports(true);
                        List<Report> completeReports = new ArrayList<Report>();
                        for(Report report : reports) {
                            if(report.isComplete()) {
                                completeReports.add(report);
                            }
                        }
                        Report [] allReports = new Report[completeReports.size()];
                        completeReports.toArray(allReports);
                        // The reply comes back as type 90, whose index array points into this same
                        // array.
                        ServerRequest request = ServerRequest.createMapIssueReport(allReports, ReportActivity.this);
                        runRequest(getString(R.string.GENERAL_LOADING), getString(R.string.OSM_SEND_PROGRESS), request);
                        FlurryAgent.logEvent("All map reports sent");
                    }}).show();
            }
        });

        // Created after the listeners, which use it only once clicked; it is opened in onResume,
        // which runs after onCreate.
        dataSource = new ReportDataSource(this);

        // The reply arrives as type 91; it fills the account panel and sets listLoaded.
        ServerRequest request = ServerRequest.createUserDetailsRequest(this);
        runRequest(getString(R.string.GENERAL_LOADING), getString(R.string.GET_USER_INFO), request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The finishing flag and ensureStarted() both guard this method. If onCreate returned early
        // because ensureStarted() was false, the views and dataSource were never set up, so going on would
        // dereference nulls.
        if(finishing || !ensureStarted()) {
            return;
        }
        // openAsync reports back through onError, which fills the list when it gets a null
        // exception.
        if(!dataSource.isOpen()) {
            dataSource.openAsync(this);
        } else {
            populateReports(dataSource.getUnsentReports(true));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Close only an open source; a closed one is left as it is.
        if(dataSource != null && dataSource.isOpen()) {
            dataSource.close();
            dataSource = null;
        }
    }

    @Override
    public final void onRequestError(ServerRequest request, int requestType, byte progressCode, Object requestData) {
        super.onRequestError(request, requestType, progressCode, requestData);
        Log.e("ReportActivity", "request failed");
    }

    /**
     * Measures the view at the exact screen width with unspecified height, so it gets its natural
     * height while still hidden, before the expand animation runs.
     */
    public void measureView(View view) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int heightSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int screenSpecs = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY);

        view.measure(screenSpecs, heightSpecs);
    }


    @Override
    public final void onResultReceived(ServerRequest request, int requestType, final Object requestData) {
        // Every request type is cast to Object[], and each branch reads fixed positions of that
        // array.
        final Object [] data = (Object[])requestData;
        switch (requestType) {
        case 91: // user details
            // State 0 shows the logout button and the origin name from data[3], state 1 shows the
            // login button and sign-up text, and any other value shows the logout button with
            // accountName.
            final int state = (Integer)data[0];
            accountName = (String)data[1];
            loginUsername = (String)data[2];
            // All view changes for this reply happen inside runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(state == 0) {
                        logInButton.setVisibility(View.GONE);
                        logOutButton.setVisibility(View.VISIBLE);
                        // Submit-all appears only with more than one row and in portrait; the
                        // adapter null check covers a reply that arrives before it exists.
                        if(reportAdapter != null && reportAdapter.getCount() > 1 && isPortrait) {
                            submitAllButton.setVisibility(View.VISIBLE);
                        }
                        signUpText.setVisibility(View.GONE);
                        NameAndCode originInfo = (NameAndCode)data[3];
                        accountText.setText(Utils.formatMessage(1147, originInfo.getName()));
                    } else if(state == 1) {
                        logInButton.setVisibility(View.VISIBLE);
                        logOutButton.setVisibility(View.INVISIBLE);
                        submitAllButton.setVisibility(View.GONE);
                        signUpText.setVisibility(View.VISIBLE);
                        accountText.setText(accountName);
                        accountText.setVisibility(View.GONE);
                    } else {
                        logInButton.setVisibility(View.GONE);
                        logOutButton.setVisibility(View.VISIBLE);
                        accountText.setText(accountName);
                    }
                    View userInfoPanel = findViewById(R.id.user_info_panel);
                    measureView(userInfoPanel);
                    // The panel slides in only the first time; if it is already visible, only its
                    // contents change.
                    if(userInfoPanel.getVisibility() != View.VISIBLE) {
                        Animation slideDown = AnimationUtils.loadAnimation(ReportActivity.this, R.anim.slide_down);
                        slideDown.setDuration(400);
                        slideDown.setInterpolator(new DecelerateInterpolator());

                        Animation expand = new ExpandAnimation(userInfoPanel, 0);
                        expand.setDuration(400);

                        // With false, each child keeps its own interpolator, so only the slide
                        // decelerates; both run for 400 ms together.
                        AnimationSet set = new AnimationSet(false);
                        set.addAnimation(expand);
                        set.addAnimation(slideDown);

                        userInfoPanel.startAnimation(set);
                        // Made visible right after starting the set, so the animation plays over
                        // the visible panel.
                        userInfoPanel.setVisibility(View.VISIBLE);
                    }
                    dismissProgress();
                    // Set only after the panel is updated, which lets later populateReports calls
                    // show the submit-all button.
                    listLoaded = true;
                }
            });
            break;

        case 54: // social logout
            // Reads the same positions as the user-details reply, so the login button afterwards
            // uses the new loginUsername.
            accountName = (String)data[1];
            loginUsername = (String)data[2];
            FlurryAgent.logEvent("Logged out of OSM");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logInButton.setVisibility(View.VISIBLE);
                    logOutButton.setVisibility(View.INVISIBLE);
                    accountText.setText(accountName);
                    accountText.setVisibility(View.GONE);
                    signUpText.setVisibility(View.VISIBLE);
                    submitAllButton.setVisibility(View.GONE);
                    dismissProgress();
                }
            });
            break;

        case 90: // map reports sent
                final int status = (Integer)data[0];
                final String message = (String)data[1];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        // Only statuses 0 and 3 update the list; for any other status the rows
                        // stay, but message is still shown in the toast.
                        if(status == 0 || status == 3) {
                            // data[3] holds indices into the sent array data[5], and data[4] holds
                            // the matching ids; for example, indices {0,2} with ids {17,23} give
                            // all[0] priority 17 and all[2] priority 23, and both are deleted and
                            // removed.
                            int [] indices = (int[])data[3];
                            int [] ids = (int[])data[4];
                            Report[] all = (Report[])data[5];
                            for(int i = 0; i < indices.length; i++) {
                                Report report = all[indices[i]];
                                report.setPriority(ids[i]);
                                report.setSent(true);
                                dataSource.deleteReport(report.getId());
                                reportAdapter.removeItem(new ReportItem(ReportActivity.this, report));
                            }
                            reportAdapter.notifyDataSetChanged();
                        }
                        refreshView();
                        // With one row or none left, sending all no longer applies, so the button
                        // is hidden.
                        if(submitAllButton.getVisibility() == View.VISIBLE && reportAdapter.getCount() <= 1) {
                            submitAllButton.setVisibility(View.GONE);
                        }
                        // An empty list switches to the no-reports message and hides the header,
                        // list and button.
                        if(reportAdapter.getCount() == 0) {
                            noReportsText.setVisibility(View.VISIBLE);
                            headerLayout.setVisibility(View.GONE);
                            reportList.setVisibility(View.GONE);
                            submitAllButton.setVisibility(View.GONE);
                        }
                        Toast.makeText(ReportActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * Items are added on the caller's thread, while visibility and the adapter notify run on the
     * UI thread; a null or empty list clears the adapter and shows the empty state.
     */
    private void populateReports(List<Report> reports) {
        if(reports != null && reports.size() > 0) {
            reportAdapter.clearItems();
            for(Report report : reports) {
                reportAdapter.addItem(new ReportItem(this, report));
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    noReportsText.setVisibility(View.GONE);
                    reportAdapter.notifyDataSetChanged();
                    headerLayout.setVisibility(View.VISIBLE);
                    reportList.setVisibility(View.VISIBLE);
                    // Submit-all needs a null loginUsername, more than one row, a finished
                    // user-details reply and portrait; otherwise it is hidden.
                    if(loginUsername == null && reportAdapter.getCount() > 1 && listLoaded && isPortrait) {
                        submitAllButton.setVisibility(View.VISIBLE);
                    } else {
                        submitAllButton.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            reportAdapter.clearItems();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reportAdapter.notifyDataSetChanged();
                    noReportsText.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.GONE);
                    reportList.setVisibility(View.GONE);
                    submitAllButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shows a confirmation dialog before deleting.
     * Upon confirming, the report is deleted from the database and the list is updated.
     *
     * @param item the item to delete
     */
    public final void confirmDelete(final ReportItem item) {
        // On confirm the row leaves the adapter even when dataSource is null, in which case only a
        // warning is logged.
        showChoiceDialog(null, Utils.formatMessage(805, item.getTitle()), R.string.BUTTON_CANCEL, null, R.string.BUTTON_DELETE,
                            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if(dataSource != null) {
                    // The adapter id is a long and is cut to int for the data source.
                    dataSource.deleteReport((int)item.getId());
                } else {
                    Log.w("ReportActivity", "Failed to delete report " + item.getId());
                }
                reportAdapter.removeItem(item);
                reportAdapter.notifyDataSetChanged();
                // Types 0, 1 and 2 each log their own event; any other type logs nothing.
                switch(item.getReport().getType()) {
                case 0:
                    FlurryAgent.logEvent("Deleted speed limit map report");
                    break;
                case 1:
                    FlurryAgent.logEvent("Deleted turn not allowed map report");
                    break;
                case 2:
                    FlurryAgent.logEvent("Deleted general map report");
                    break;
                }
                refreshView();
                // Applies the same visibility rules as the sent-reports reply, so a delete down to
                // one row hides the submit-all button.
                if(submitAllButton.getVisibility() == View.VISIBLE && reportAdapter.getCount() <= 1) {
                    submitAllButton.setVisibility(View.GONE);
                }
                if(reportAdapter.getCount() == 0) {
                    noReportsText.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.GONE);
                    reportList.setVisibility(View.GONE);
                    submitAllButton.setVisibility(View.GONE);
                }
            }}).show();
    }

    /**
     * Shows a confirmation dialog before sending the report.
     * Upon confirming, the report is sent.
     *
     * @param item the item to send
     */
    public final void confirmSend(final ReportItem item) {
        showChoiceDialog(null, getString(R.string.CONFIRM_OSM_SEND), R.string.BUTTON_CANCEL, null, R.string.BUTTON_OK,
                            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends a one-element array, so a successful reply carries index 0 for this
                // report.
                ServerRequest request = ServerRequest.createMapIssueReport(new Report[] { item.getReport() }, ReportActivity.this);
                runRequest(getString(R.string.GENERAL_LOADING), getString(R.string.OSM_SEND_PROGRESS), request);
                switch(item.getReport().getType()) {
                case 0:
                    FlurryAgent.logEvent("Sent speed limit map report from menu");
                    break;
                case 1:
                    FlurryAgent.logEvent("Sent turn not allowed map report from menu");
                    break;
                case 2:
                    FlurryAgent.logEvent("Sent general map report from menu");
                    break;
                }
            }}).show();

    }

    /**
     * Shows the info message about commenting on a report.
     */
    public final void showNoCommentMessage() {
        // A long toast with the NO_COMMENT_INFO text.
        Toast.makeText(this, getString(R.string.NO_COMMENT_INFO), Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onError(Throwable ex) {
        // The progress bar is hidden whether opening succeeded or failed.
        View progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        // A non-null exception means the open failed; the list is left as it was, and the user
        // sees a toast.
        if(ex != null) {
            Toast.makeText(this, "Failed to get Reports", Toast.LENGTH_LONG).show();
            Log.e("ReportActivity", "Failed to open data source for reports", ex);
            return;
        }
        // A null exception means the data source is open, so the unsent reports can be read.
        populateReports(dataSource.getUnsentReports(true));
    }

}

package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.animation.SlideAnimation;
import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.ViewBase;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.Destinations;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Place;
import se.pridatra.model.Route;
import se.pridatra.palette.api.AppServices;
import se.pridatra.palette.api.CacheItem;
import se.pridatra.core.request.FavouritesManager;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.util.Utils;

/**
 * Screen where the user picks a from place, a to place and an optional departure or arrival time
 * before a public transport search is run. A null from or to place stands for the current
 * position, both when searching and in the list labels.
 */
public class PublicTransportFindActivity extends BaseActivity implements ResponseListener {

    GregorianCalendar calendar;
    Button dateButton;
    Button timeButton;
    Spinner whenSpinner;
    Button findButton;
    boolean optionsVisible;

    private boolean fromDestinationChosen = false;
    private boolean toDestinationChosen = false;

    private Place fromDestination;
    private Place toDestination;

    private SimpleAdapter routeAdapter;
    private ProgressDialog progressDialog;

    /**
     * Closes the wait on the UI thread, after the code that showed it: the answer comes on the
     * request's own thread, and can come before onClickFind shows the wait.
     */
    private final Runnable dismissWait = new Runnable() {
        public final void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    private boolean tooCloseDialogIsUp = false;
    private String tooCloseMessage;
    AlertDialog tooCloseDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ensureStarted()) {
            setContentView(R.layout.activity_publictransport_find);

            setTitle(getString(R.string.BUTTON_PUBLIC_TRANSPORT));

            // first initialize the calendar to the current time
            calendar = new GregorianCalendar();

            dateButton = (Button) findViewById(R.id.publictransport_find_date);
            timeButton = (Button) findViewById(R.id.publictransport_find_time);
            whenSpinner = (Spinner) findViewById(R.id.publictransport_find_when);
            findButton = (Button) findViewById(R.id.publictransport_find_find);

            // initialize the date and time buttons
            updateDateTimeButtons(dateButton, timeButton);

            String[] items = getResources().getStringArray(R.array.publictransport_find_when);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_spinner_item,
                    items);
            adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
            whenSpinner.setAdapter(adapter);

            // attach the selection listener only after the messages already queued have run
            whenSpinner.post(new Runnable() {
                @Override
                public final void run() {
                    whenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 is "now". Any other position (1 departing, 2 arriving)
                            // needs the date and time buttons shown.
                            boolean foo  = (position != 0);
                            if (foo && !optionsVisible) {
                                animateOptionsVisibility(true);
                            } else if (!foo && optionsVisible) {
                                animateOptionsVisibility(false);
                            }
                        }

                        @Override
                        public final void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });

            ListView list = (ListView) findViewById(android.R.id.list);

            List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("text1", getString(R.string.GENERAL_FROM) + ":");
            item.put("text2", "");
            data.add(item);

            item = new HashMap<String, String>();
            item.put("text1", getString(R.string.GENERAL_TO) + ":");
            item.put("text2", "");
            data.add(item);

            routeAdapter = new SimpleAdapter(this,
                    data,
                    R.layout.composite_list_item_find_public_transport_activity,
                    new String[] {
                    "text1",
                    "text2"
                    },
                    new int[] {
                    R.id.text1,
                    R.id.text2
                    });

            list.setAdapter(routeAdapter);

            // listen for clicks on the items
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // show another activity with the choices

                    // prepare the intent
                    Intent i = ResultReceiverIntents.createIntent(PublicTransportFindActivity.this, GetDestinationActivity.class);

                    // Row 1 is the to place. The row position is also the request code that
                    // onResultReceived uses to decide which place to replace.
                    GetDestinationActivity.putIsToDestination(i, position == 1);

                    // add our callback
                    ResultReceiverIntents.addResultReceiver(i, new ResultReceiver(PublicTransportFindActivity.this, Place.class, ViewBase.class));

                    // start
                    startActivityForResult(i, position);
                }
            });

            // Behaviour 8 is a "take me home" request. If no home place is stored,
            // GetDestinationActivity is opened in home mode with request code 1, so its result
            // fills the to place.
            int l = getBehaviour();
            switch (l) {
                case 8:
                    Place place = findHomeDestination();
                    if (place == null) {
                        // we have no "home", so request one
                        Intent i = ResultReceiverIntents.createIntent(this, GetDestinationActivity.class);
                        GetDestinationActivity.putHomeMode(i);
                        ResultReceiverIntents.addResultReceiver(i, new ResultReceiver(this, Place.class, ViewBase.class));
                        startActivityForResult(i, 1);
                    }
                    break;
                default:
            }

            // are we restoring
            if (savedInstanceState != null) {
                tooCloseDialogIsUp = savedInstanceState.getBoolean("TooCloseDialogIsUp");
                tooCloseMessage = savedInstanceState.getString("TooCloseMessage");
                if (tooCloseDialogIsUp) {
                    showTooCloseDialog();
                }
                fromDestination = ClientUtils.fromBase64(savedInstanceState.getString("fromDestination"));
                toDestination = ClientUtils.fromBase64(savedInstanceState.getString("toDestination"));

                int whenSpinnerSelectedItem = savedInstanceState.getInt("whenSpinnerPosition", 0);
                whenSpinner.setSelection(whenSpinnerSelectedItem);

                if (whenSpinnerSelectedItem != 0) {
                    this.calendar.setTimeInMillis(savedInstanceState.getLong("dateInMillis"));
                    updateDateTimeButtons(dateButton, timeButton);
                }
            } else {
                Intent localIntent = getIntent();
                // With no saved state, the places and departure time come from the intent as
                // ObjectStash ids, and "take me home" goes to the stored home. A missing time id
                // defaults to -1 and leaves the mode at "now".
                fromDestination = (Place) ObjectStash.fetch(localIntent.getIntExtra("fromDestinationId", -1));
                toDestination = getBehaviour() == 8 ? findHomeDestination()
                        : (Place) ObjectStash.fetch(localIntent.getIntExtra("toDestinationId", -1));
                CacheItem time = (CacheItem) ObjectStash.fetch(localIntent.getIntExtra("deptTimeId", -1));
                if (time != null) {
                    calendar.setTimeInMillis(time.getMillis());
                    whenSpinner.setSelection(1); // 1 = departing
                    updateDateTimeButtons(dateButton, timeButton);
                }

            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the reference so a response that arrives after the activity stops does not
        // dismiss a dialog of a stopped activity.
        progressDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Labels are refreshed on every resume, since a result from GetDestinationActivity may
        // have changed either place.
        if (!finishing) {
            if (ensureStarted()) {
                updateRouteLabel(fromDestination, 0);
                updateRouteLabel(toDestination, 1);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putBoolean("TooCloseDialogIsUp", tooCloseDialogIsUp);
        outState.putString("TooCloseMessage", tooCloseMessage);
        // The places are kept as Base64 strings so they survive the process being killed. A null
        // place is read back in onCreate as the current location.
        outState.putString("fromDestination", ClientUtils.toBase64(fromDestination));
        outState.putString("toDestination", ClientUtils.toBase64(toDestination));
        outState.putInt("whenSpinnerPosition", whenSpinner.getSelectedItemPosition());
        outState.putLong("dateInMillis", calendar.getTimeInMillis());

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // we got a new year/month/day, so update the GregorianCalendar
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        updateDateTimeButtons(dateButton, timeButton);

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case 2:
                dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // we got a new hour/minute, so update the GregorianCalendar
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);

                        updateDateTimeButtons(dateButton, timeButton);

                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getApplicationContext()));
                break;
        }
        return dialog;
    }

    /**
     * The dialogs are created once and then reused. Refreshing them from the calendar here makes
     * them show the time set from restored state or intent data, not the time at creation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 1:
                ((DatePickerDialog) dialog).updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                break;
            case 2:
                ((TimePickerDialog) dialog).updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                break;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Handler for the date button.
     *
     * Shows the date dialog.
     *
     * @param view View
     */
    public void onClickDate(View view) {
        // when not in any mode, we should not do anything
        if (whenSpinner.getSelectedItemPosition() != 0) {
            showDialog(1);
        }
    }

    /**
     * Handler for the time button.
     *
     * Shows the time dialog.
     *
     * @param view View
     */
    public void onClickTime(View view) {
        // when not in any mode, we should not do anything
        if (whenSpinner.getSelectedItemPosition() != 0) {
            showDialog(2);
        }
    }

    /**
     * Handler for the find button.
     *
     * Starts the search of route.
     *
     * @param view View
     */
    public void onClickFind(View view) {
        // start searching for routes

        // if no origin or destination is chosen, use current pos
        GeoPoint fromPos;
        GeoPoint toPos;
        // If a place is null, the current position is used instead. That position may itself be
        // null, which stops the search below.
        if (fromDestination != null) {
            fromPos = fromDestination.position;
        } else {
            fromPos = Core.getInstance().events.getLastPosition();
        }
        if (toDestination != null) {
            toPos = toDestination.position;
        } else {
            toPos = Core.getInstance().events.getLastPosition();
        }
        String fromName;
        if (fromDestination != null) {
            fromName = fromDestination.getName();
        } else {
            fromName = getString(R.string.GENERAL_MY_CURRENT_LOCATION);
        }
        String toName;
        if (toDestination != null) {
            toName = toDestination.getName();
        } else {
            toName = getString(R.string.GENERAL_MY_CURRENT_LOCATION);
        }
        CacheItem arrivalTime = null;
        CacheItem departureTime = null;
        // Only one of departure or arrival time is set. Both stay null for position 0, meaning
        // "now".
        switch (whenSpinner.getSelectedItemPosition()) {
            case 1:
                departureTime = AppServices.frames.frameAt(calendar.getTime().getTime());
                break;
            case 2:
                arrivalTime = AppServices.frames.frameAt(calendar.getTime().getTime());
                break;
        }

        // make sure to have both a from and to setting before we continue
        if (fromPos != null && toPos != null) {
            // create a search request with our from and to positions, arrival or departing time and perform it
            final ServerRequest request = ServerRequest.createSearchRequest(fromName, toName, fromPos, toPos, departureTime, arrivalTime, this);

            // make sure to wait for the request to complete or cancel
            progressDialog = showProgressDialog(this,
                    getString(R.string.PROGRESSPOPUP_SEARCHING),
                    Utils.replaceFirst(
                    getString(R.string.PROGRESSPOPUP_SEARCHING_FOR_PUBLIC_TRANSPORT_TO_X),
                    "%1$s",
                    toName + "..."),
                    true,
                    true,
                    new DialogInterface.OnCancelListener() {
                // Cancelling the progress dialog only marks the request as cancelled, and the
                // request is not dropped here. The callbacks still check progressDialog before
                // dismissing it.
                public final void onCancel(DialogInterface dialog) {
                    request.markCancelled(true);
                }
            });
        } else {
            showMessageDialog(null, getString(R.string.PUBLIC_TRANSPORT_NO_POSITION));
        }
    }

    @Override
    public final void onRequestError(ServerRequest request, int sequenceId, byte errorCode, Object root) {
        runOnUiThread(dismissWait);

        // Error code 70 carries the message text in root. It gets its own dialog, whose state is
        // saved and restored across recreation. All other errors of a request go to the core
        // callback, which hands them back here (request null) on the UI thread to be shown.
        if (errorCode == 70) {
            tooCloseMessage = (String) root;

            // The request may answer on a thread other than the UI thread, so the dialog is posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                public final void run() {
                    showTooCloseDialog();
                }
            });
        } else if (request != null) {
            Core.getInstance().sendToCallback(errorCode, root);
        } else {
            super.onRequestError(request, sequenceId, errorCode, root);
        }
    }

    /**
     * Callback when the search is done and route(s) were found.
     *
     * @param request ServerRequest
     * @param code result code
     * @param result returned data
     */
    @Override
    public final void onResultReceived(ServerRequest request, int code, Object result) {
        runOnUiThread(dismissWait);

        // compile the results into an array of Route objects
        Route[] routes = (Route[]) result;

        // save the results in an Intent
        Intent i = new Intent(this, PublicTransportResultsActivity.class);
        PublicTransportResultsActivity.putRoutes(i, routes);

        // start the new activity
        startActivity(i);
    }

    /**
     * This function will update the date and time button's text to the value of the internal GregorianCalendar object.
     *
     * @param dateButton Date button
     * @param timeButton Time button
     */
    private void updateDateTimeButtons(Button dateButton, Button timeButton) {
        // The calendar is null only if this runs before onCreate has initialised it.
        if (calendar != null) {
            // get a cache item from the GregorianCalendar and use this item for a friendly text
            CacheItem item = AppServices.frames.frameAt(calendar.getTime().getTime());

            if (dateButton != null) {
                dateButton.setText(Utils.formatDateText(item));
            }
            if (timeButton != null) {
                timeButton.setText(Utils.formatTime(item));
            }

            // if not in now mode, show the depart/arrive section
            if (whenSpinner.getSelectedItemPosition() != 0) {
                animateOptionsVisibility(true);
            }
        }
    }

    /**
     * Shows or hides the date and time buttons with a 300 ms slide. The find button is shifted by
     * its own height so it moves along with them. optionsVisible is set first, so the spinner
     * listener does not start the same transition twice.
     */
    private void animateOptionsVisibility(boolean showOptions) {
        final int height = findButton.getHeight();
        optionsVisible = showOptions;
        if (showOptions) {
            dateButton.setVisibility(View.VISIBLE);
            timeButton.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A negative top margin equal to the button height pulls the find button up over the
            // options. The slide animation then moves it down by that height while they slide in.
            lp.setMargins(0, -height, 0, 0);
            findButton.setLayoutParams(lp);

            Animation optionsInAnimation = AnimationUtils.makeInAnimation(this, true);
            Animation buttonsInAnimation = AnimationUtils.makeInAnimation(this, false);

            optionsInAnimation.setAnimationListener(new Animation.AnimationListener() {
                public final void onAnimationStart(Animation animation) {
                    SlideAnimation slideAnimation = new SlideAnimation(findButton, 0, height);
                    slideAnimation.setDuration(300);
                    findButton.startAnimation(slideAnimation);
                }

                public final void onAnimationRepeat(Animation animation) {
                }

                public final void onAnimationEnd(Animation animation) {
                }
            });

            optionsInAnimation.setDuration(300);
            optionsInAnimation.setFillAfter(true);

            buttonsInAnimation.setDuration(300);
            buttonsInAnimation.setFillAfter(true);

            dateButton.startAnimation(optionsInAnimation);
            timeButton.startAnimation(buttonsInAnimation);
        } else {
            Animation optionsOutAnimation = AnimationUtils.makeOutAnimation(this, false);
            Animation buttonsOutAnimation = AnimationUtils.makeOutAnimation(this, true);
            optionsOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                public final void onAnimationStart(Animation animation) {
                }

                public final void onAnimationRepeat(Animation animation) {
                }

                // When hiding, the find button slides back up only after the options have slid
                // out.
                public final void onAnimationEnd(Animation animation) {
                    SlideAnimation slideAnimation = new SlideAnimation(findButton, 0, -height);
                    slideAnimation.setDuration(300);
                    findButton.startAnimation(slideAnimation);
                }
            });

            optionsOutAnimation.setDuration(300);
            optionsOutAnimation.setFillAfter(true);
            buttonsOutAnimation.setDuration(300);
            buttonsOutAnimation.setFillAfter(true);

            dateButton.startAnimation(optionsOutAnimation);
            timeButton.startAnimation(buttonsOutAnimation);
        }
    }

    /**
     * Stores the object picked in GetDestinationActivity in the receiver's extras, so the instance
     * method can read it back once this activity has a result. A Place goes in as a stream under
     * "destination". A ViewBase only sets "currentLocation". Returns false for any other type, or
     * if the place could not be written.
     */
    protected static boolean onResultReceived(ResultReceiver client, Object object) {
        if (object instanceof Place) {
            // got a destination
            try {
                // store the destination
                BundleSerializer.putStreamable(client.getExtras(), "destination", (Place) object);

                return true;
            } catch (IOException e) {
                AppServices.logger.logError("Failed to store destination result", e);
            }
        } else if (object instanceof ViewBase) {
            client.getExtras().putBoolean("currentLocation", true);

            return true;
        }

        return false;
    }

    @Override
    protected boolean onResultReceived(ResultReceiver client, int requestCode, int resultCode, Intent data) {
        Place destination = null;
        Bundle extras = client.getExtras();
        // When the result came from a ViewBase, only "currentLocation" is in the extras and no
        // place is read, so destination stays null.
        if (!extras.containsKey("currentLocation")) {
            try {
                destination = BundleSerializer.getStreamable(extras, "destination", Place.class);
            } catch (Exception e) {
                AppServices.logger.logError("No data in result.", e);
                return super.onResultReceived(client, requestCode, resultCode, data);
            }
        }

        // These flags only ever turn from false to true, one per list row, keyed by the request
        // code, which is the row position (0 = from, 1 = to).
        fromDestinationChosen = (requestCode == 0 ? true : fromDestinationChosen);
        toDestinationChosen = (requestCode == 1 ? true : toDestinationChosen);

        // A null destination here means the user chose the current location, or the
        // "currentLocation" key was set. It clears the matching place so the label and the search
        // fall back to the current position.
        if (destination == null) {
            switch (requestCode) {
                case 0:
                    fromDestination = null;
                    break;
                case 1:
                    toDestination = null;
                    break;
            }
        } else {
            switch (requestCode) {
                case 0:
                    fromDestination = destination;
                    break;
                case 1:
                    toDestination = destination;
                    break;
            }

            // add this destination to the recent list
            UserSettings.getInstance().addRecentRoute(destination);
            UserSettings.getInstance().scheduleSave();
        }

        // Behaviour 8 is the same value onCreate checks before asking for a home place. If no to
        // place was chosen, the screen simply closes.
        int l = getBehaviour();
        if (l == 8) {
            if (toDestination == null) {
                finish();
            } else {
                try {
                    // this was a request for "take me home", so store the destination as home and quit
                    Destinations destinations = FavouritesManager.getStore();

                    // remove any old home destination
                    Place home = findHomeDestination();
                    if (home != null) {
                        destinations.removeActive(home);
                    }

                    // add this as home
                    toDestination.setName("Home");
                    destinations.addActive(toDestination);
                } catch (IOException e) {
                    AppServices.logger.logError("ACTIVITY_BEHAVIOUR_TAKE_ME_HOME", e);
                    setResult(Activity.RESULT_CANCELED, data);
                    finish();
                }
            }
        }

        return true;
    }

    /**
     * Index 0 is the from row and index 1 the to row, matching the order the rows were added in
     * onCreate.
     */
    private void updateRouteLabel(Place destination, int index) {
        if (destination == null) {
            ((HashMap) routeAdapter.getItem(index)).put("text2", getString(R.string.GENERAL_MY_CURRENT_LOCATION));
        } else {
            ((HashMap) routeAdapter.getItem(index)).put("text2", destination.getName());
        }
        routeAdapter.notifyDataSetChanged();
    }

    /** The behaviour the launching intent asks for: 8 is "take me home", from the home widget. */
    private int getBehaviour() {
        return getIntent().getIntExtra("activityBehaviour", 0);
    }

    private static Place findHomeDestination() {
        Destinations destinations = FavouritesManager.getStore();

        int count = destinations.activeCount();
        for (int i = 0; i < count; i++) {
            Place item = destinations.getActive(i);

            // is this an home destination?
            if (item.getName().equals("Home")) {
                return item;
            }
        }

        return null;
    }

    /**
     * Sets the flag before showing, so onSaveInstanceState records the dialog as up and onCreate
     * shows it again after a restart. Only the OK button clears the flag.
     */
    public final void showTooCloseDialog() {
        // the activity may no longer be running when this is called
        try {
            tooCloseDialogIsUp = true;

            tooCloseDialog = createAlertDialog(
                    null,
                    tooCloseMessage,
                    R.string.BUTTON_OK,
                    new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    tooCloseDialogIsUp = false;
                    tooCloseDialog.cancel();
                }
            });
            tooCloseDialog.show();
        } catch (Throwable t) {
            Log.w("PublicTransportFindActivity", "Failed to show custom error dialog, is the activity running?", t);
        }
    }
}

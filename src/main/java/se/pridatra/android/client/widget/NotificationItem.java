/*
 * Models one notification and renders it into an activity's front or expanded notification panel.
 * The payload in data matches the type: a SpeedWarning for types 0 to 2, a TrafficHeader for 3, a
 * TrafficMessage for 4 to 6, while type 7 builds its list from the navigator's route guidance.
 * Callers drive the item through applyState, which moves the stored state between not shown,
 * front, expanded, set aside and dismissed, and calls inflateView to rebuild the panel content for
 * the type. expandPanel and the collapse branch at the end of inflateView resize the panel.
 * isValid and compareWith give a validity test and an ordering by priority, position and creation
 * id. Button handlers start detours or avoid requests, and the ResponseListener callbacks finish
 * the avoid flow by closing the wait dialog and starting guidance.
 */
package se.pridatra.android.client.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.activity.SettingsSpeedAlertsActivity;
import se.pridatra.android.client.activity.TrafficDetailsActivity;
import se.pridatra.android.client.debug.DebugSettings;
import se.pridatra.android.client.platform.ResourceTextProvider;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.LinearRouteOverviewView;
import se.pridatra.android.client.util.NotificationQueue;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.gps.Core;
import se.pridatra.gps.Navigation;
import se.pridatra.gps.UserSettings;
import se.pridatra.palette.api.AppServices;
import se.pridatra.core.request.ResponseListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.route.guide.Route;
import se.pridatra.tiles.RoadSegment;
import se.pridatra.tiles.TileData;
import se.pridatra.tiles.TrafficHeader;
import se.pridatra.tiles.TrafficMessage;
import se.pridatra.util.SpeedWarning;
import se.pridatra.util.Utils;

/**
 * Natural ordering comes from compareWith; the ResponseListener side receives the answer to the
 * avoid request that a type 4 item sends with itself as listener.
 */
public class NotificationItem implements ResponseListener, Comparable
{
    /**
     * Set when the item is dismissed through applyState(3); from then on isValid returns false in
     * both debug and normal mode.
     */
    private boolean handled = false;
    /**
     * Chooses the layout, icon, expanded section, validity rule and ordering; data must hold the
     * matching payload or the casts throw ClassCastException.
     */
    private int type;
    /**
     * Taken from NotificationQueue.priorityFor at construction and set to -1 on dismissal;
     * compareWith puts larger values first.
     */
    private int priority;
    private String title;
    private String text;
    private Bitmap icon = null;
    /**
     * -1 while no display timer runs; inflateView and startTimer set it to now, and isValid
     * expires types 1 and 7 after 7000 ms and types 4 to 6 after 15000 ms from this moment.
     */
    private long shownAtMillis = -1;
    /**
     * Creation id from NotificationQueue.nextId; it is the last tie-breaker in compareWith and
     * copyFrom carries it over.
     */
    private long timestamp = -1;
    /**
     * Starts at 3, not shown. applyState stores 0 when the front panel shows the item, 1 when the
     * expanded panel does, 2 while an expanded item is set aside and -1 after dismissal;
     * inflateView reads it to decide between expanding and collapsing.
     */
    private int state = 3;
    /**
     * True from expandPanel until a collapse; applyState(1) toggles on it.
     */
    private boolean expanded;
    /**
     * Activity of the last inflateView call; click listeners, runOnUiThread calls, refreshes and
     * the ResponseListener callbacks all go through this field, so inflateView must have run
     * before any of them.
     */
    Context context;
    /**
     * Payload whose class depends on type; set through setData or copyFrom after construction, and
     * read by isValid, compareWith and every rendering path.
     */
    Object data;
    private boolean hasInflated; // Has the view been inflated and added to the context before.
    private ViewGroup contentView; // The view we are currently targeting, if any.

    /**
     * Wait dialog opened by the avoid button and closed by either ResponseListener callback.
     */
    ProgressDialog progressDialog;

    @Override
    public int compareTo(Object another)
    {
        // The cast means comparing with any object that is not a NotificationItem throws
        // ClassCastException.
        return compareWith((NotificationItem)another);
    }

    /**
     * Priority and creation id are fixed here from the type; data is not set yet, so nothing that
     * reads data may run before setData.
     */
    public NotificationItem(int type, String title, String text)
    {
        this.type = type;
        this.title = title;
        this.text = text;
        priority = NotificationQueue.priorityFor(type);
        timestamp = NotificationQueue.nextId();

    }

    public final byte getTypeCode()
    {
        // Maps item types to byte codes; type 2 and any type not listed give -1.
        switch(type)
        {
            case 0:
                return 50;
            case 1:
                return 47;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return 55;
        }
        return -1;
    }

    ///
    /// Apply state to the front panel of context
    ///
    public final void applyState(Context context, int state)
    {

        // The argument is an action code, not always the state that gets stored: 0 shows, 1
        // toggles expansion, 2 sets aside, 3 dismisses, 4 resets to not shown, 5 refreshes the
        // text in place and 6 forces the collapsed front view.
        switch (state)
        {
            case 0:
            {
                // Only a not-shown item (3) or one set aside while expanded (2) reacts; an item
                // already on screen keeps its current view.
                if (this.state == 3)
                {
                    // inflateView runs while the stored state is still 3, so its final switch
                    // takes the collapse branch and the item appears minimized.
                    inflateView(context, true);
                    this.state = 0;
                    ((Activity) context).findViewById(R.id.frontNotificationPanel).setVisibility(View.VISIBLE);
                }
                else if (this.state == 2)
                {
                    // The state becomes 1 before inflating, so inflateView's final switch calls
                    // expandPanel and the item returns fully expanded.
                    this.state = 1;
                    inflateView(context, false);
                    ((Activity) context).findViewById(R.id.expandedNotificationPanel).setVisibility(View.VISIBLE);
                }
                break;
            }
            case 3:
            {
                // Dismissal hands the camera position to NotificationQueue for types 0 and 2, and
                // for type 3 copies the header's maxValue into the current route's lastIndex when
                // a route exists; other types only get the flags below.
                switch (type)
                {
                    case 0:
                    {
                        ((NotificationQueue) Core.getInstance().adTracker).setDismissedWarningPosition(
                                ((SpeedWarning) data).cameraPosition);
                        break;
                    }
                    case 2:
                    {
                        ((NotificationQueue) Core.getInstance().adTracker).setDismissedDistancePosition(
                                ((SpeedWarning) data).cameraPosition);
                        break;
                    }
                    case 3:
                    {
                        Navigation nav = Core.getInstance().navigator;
                        TrafficHeader alternative = (TrafficHeader) data;

                        Route route = nav.getRoute();
                        if (route != null)
                        {
                            route.lastIndex = alternative.maxValue;
                        }
                        break;
                    }
                }
                handled = true; // Makes it not valid.
                expanded = false;

                // A null contentView makes a later refresh skip every view update; priority -1
                // places the item after any item with priority 0 or more in compareWith.
                contentView = null;
                priority = -1;
                this.state = -1;
                break;
            }
            case 4:
            {
                // Resets only the expansion flag and the stored state; the inflated view and the
                // display timer stay as they are.
                expanded = false;
                this.state = 3;
                break;
            }
            case 1:
            {
                // Toggle: a collapsed item grows into the expanded panel, an expanded one goes
                // back to the front panel.
                if (!expanded)
                {
                    // From the front view the content is first re-inflated into the expanded
                    // panel; from any other state expandPanel works on the existing contentView.
                    if ((this.state) == 0)
                    {
                        inflateView(context, false);
                    }

                    expandPanel();

                    this.state = 1;
                    ((Activity) context).findViewById(R.id.frontNotificationPanel).setVisibility(ViewGroup.GONE);
                    ((Activity) context).findViewById(R.id.expandedNotificationPanel).setVisibility(ViewGroup.VISIBLE);
                }
                else
                {
                    // Setting state 0 before inflating makes inflateView take its collapse branch,
                    // so the front panel shows the minimized layout.
                    this.state = 0;
                    inflateView(context, true);
                    // Was expanded previously
                    ((Activity) context).findViewById(R.id.frontNotificationPanel).setVisibility(ViewGroup.VISIBLE);
                    ((Activity) context).findViewById(R.id.expandedNotificationPanel).setVisibility(ViewGroup.GONE);

                    expanded = false;
                }


                break;
            }
            case 5:
            {
                // Only texts change here; moving items read their distance label from the payload
                // again, so each call shows the current distance.
                switch(type)
                {

                    case 5:
                    case 6:
                    case 4:
                    {
                        // Update the distance text in the notification
                        text = ((TrafficMessage)data).getDistanceText();
                        break;
                    }
                    case 0:
                    case 2:
                    {
                        text = ((SpeedWarning)data).getCameraDistanceLabel();
                        break;
                    }
                }

                // Skipped after dismissal, when contentView is null. text1 follows the same rules
                // as in inflateView: shown when text is non-null, GONE for types 1 and 7,
                // otherwise INVISIBLE so its space is kept.
                if (contentView != null)
                {

                    ((TextView)contentView.findViewById(R.id.header)).setText(title);

                    if (text != null)
                    {
                        ((TextView)contentView.findViewById(R.id.text1)).setText(text);
                    }
                    else if(type == 7 || type == 1)
                    {
                        contentView.findViewById(R.id.text1).setVisibility(View.GONE);
                    }
                    else
                    {
                        contentView.findViewById(R.id.text1).setVisibility(View.INVISIBLE);
                    }

                    View moreContent = contentView.findViewById(R.id.more_content);

                    switch(type)
                    {
                        case 3:
                        {
                            // Faster-route figures are recomputed from the navigator's current
                            // remaining time and route distance plus the header's extra amounts:
                            // with remaining time 1800 and sizeLimit 300, the new row shows 2100
                            // and the old row 1800.
                            Navigation nav = Core.getInstance().navigator;
                            final TrafficHeader detailed = (TrafficHeader) data;
                            if (detailed != null)
                            {
                                try
                                {

                                    int current = nav.getRemainingTime();

                                    ((TextView)moreContent.findViewById(R.id.new_eta)).setText(Utils.formatTimeFromNow(current + detailed.sizeLimit));
                                    ((TextView)moreContent.findViewById(R.id.new_time)).setText(Utils.formatDuration(current + detailed.sizeLimit, true,1));
                                    ((TextView)moreContent.findViewById(R.id.new_length)).setText(Utils.formatShortDistance(
                                            nav.getRouteDistance() + detailed.scale));

                                    ((TextView)moreContent.findViewById(R.id.old_eta)).setText(Utils.formatTimeFromNow(current));
                                    ((TextView)moreContent.findViewById(R.id.old_time)).setText(Utils.formatDuration(current, true,1));
                                    ((TextView)moreContent.findViewById(R.id.old_length)).setText(Utils.formatShortDistance(
                                            nav.getRouteDistance()));

                                    moreContent.findViewById(R.id.routeColorMarkerNew).setVisibility(View.GONE);
                                    moreContent.findViewById(R.id.routeColorMarkerCurrent).setVisibility(View.GONE);


                                }
                                catch(Exception ex)
                                {

                                    // A failure is only logged; the panel visibility check below
                                    // still runs.
                                    android.util.Log.w("Notification","Failed to refresh faster route notification",ex);
                                }
                            }

                        }
                    }
                }

                // Uses the stored context from the last inflation, not the argument, and makes
                // visible whichever panel matches the stored state if something hid it.
                if (this.state == 0 && ((Activity)this.context).findViewById(R.id.frontNotificationPanel).getVisibility() != View.VISIBLE)
                {
                    ((Activity)this.context).findViewById(R.id.frontNotificationPanel).setVisibility(View.VISIBLE);
                }
                else if (this.state == 1 && ((Activity)this.context).findViewById(R.id.expandedNotificationPanel).getVisibility() != View.VISIBLE)
                {
                    ((Activity)this.context).findViewById(R.id.expandedNotificationPanel).setVisibility(View.VISIBLE);
                }
                break;
            }
            case 6:
            {
                // Forces the collapsed front view from any state, re-inflating the content into
                // the front panel.
                this.state = 0;
                inflateView(context, true);

                ((Activity)context).findViewById(R.id.frontNotificationPanel).setVisibility(View.VISIBLE);

                expanded = false;

                break;
            }
            case 2:
            {
                // Sets the item aside without touching any view: an expanded item stores 2 so a
                // later applyState(0) restores it expanded, any other stores 3 so it comes back
                // collapsed.
                if (expanded)
                {
                    this.state = 2;
                }
                else
                {
                    this.state = 3;
                }
            }

        }

    }

    /**
     * Rebuilds the item's content inside the front (minimized) or expanded panel and returns that
     * container. It records the context and display time, clears the container, picks a layout by
     * type, fills header, text and icon, attaches the type's expanded section hidden, adds the
     * dismiss area, then expands or collapses according to the stored state.
     */
    private View inflateView(Context context, boolean minimized)
    {
        this.context = context;
        // Showing content restarts the validity timer that isValid checks for types 1 and 4 to 7.
        shownAtMillis = System.currentTimeMillis();
        hasInflated = true;

        if (minimized)
        {
            contentView = (ViewGroup) ((Activity) context).findViewById(R.id.frontNotificationPanel).findViewById(R.id.notificationContent);
        }
        else
        {
            contentView = (ViewGroup) ((Activity) context).findViewById(R.id.expandedNotificationPanel).findViewById(R.id.notificationContent);
        }
        // The container is found by id in the activity, so whatever an earlier inflation left in
        // it is removed first.
        contentView.removeAllViews();

        View content;

        // Types 5 and 6 share the flow layout with the route overview, type 7 gets the disruptions
        // layout and every other type the plain text layout.
        if (type == 5 || type == 6)
        {
            content = View.inflate(context,R.layout.composite_notification_traffic_flow,null);
        }
        else if (type == 7)
        {
            content = View.inflate(context,R.layout.composite_notification_traffic_disruptions,null);
        }
        else
        {
            content = View.inflate(context,R.layout.composite_notification_text,null);
        }

        TextView txt = (TextView) content.findViewById(R.id.header);
        txt.setText(title);

        // With no text, type 1 lets the header take two lines and hides text1, type 7 hides text1,
        // and other types keep its space with INVISIBLE.
        if (text != null)
        {
            ((TextView)content.findViewById(R.id.text1)).setText(text);
        }
        else if(type == 1)
        {
            // Let the header wrap over two lines
            txt.setHorizontallyScrolling(false);
            // Clearing the transformation method lifts any single-line transformation so the
            // two-line limit can take effect.
            txt.setTransformationMethod(null);
            txt.setMinLines(2);
            txt.setMaxLines(2);
            content.findViewById(R.id.text1).setVisibility(View.GONE);
        }
        else if(type == 7)
        {
            content.findViewById(R.id.text1).setVisibility(View.GONE);
        }
        else
        {
            content.findViewById(R.id.text1).setVisibility(View.INVISIBLE);
        }

        ImageView icon = ((ImageView)content.findViewById(R.id.notificationIcon));



        // The icon size comes from the notification_icon dimension; drawn speed signs use it as
        // both width and height.
        int size = contentView.getContext().getResources().getDimensionPixelSize(R.dimen.notification_icon);
        switch(type)
        {
            case 0:
            {
                // Types 0 and 1 draw the speed text on the warning frame, type 2 on the info
                // frame.
                SpeedWarning warning = (SpeedWarning)data;

                icon.setImageBitmap(drawSpeedSign(warning.getSpeedText(),true, size));
                break;
            }
            case 1:
            {

                SpeedWarning warning = (SpeedWarning)data;
                icon.setImageBitmap(drawSpeedSign(warning.getSpeedText(),true, size));
                break;

            }

            case 2:
            {
                SpeedWarning warning = (SpeedWarning)data;
                icon.setImageBitmap(drawSpeedSign(warning.getSpeedText(),false, size));
                break;
            }

            case 3:
            {
                icon.setImageResource(R.drawable.faster_route_available_no);
                break;
            }

            case 4:
            {
                icon.setImageBitmap(ClientUtils.getEventBitmap((TrafficMessage)data));

                break;
            }

            case 5:
            case 6:
            {
                // The overview scales the route so the message stays visible: the shown length is
                // the whole route unless the message ends well before the route does.
                TrafficMessage current = (TrafficMessage) data;

                LinearRouteOverviewView o =  (LinearRouteOverviewView)content.findViewById(R.id.linearRouteOverview);

                Navigation nav = Core.getInstance().navigator;
                Route route = nav.getRoute();


                float offset = nav.getRouteOffset();

                // Show total length of route and location of message on scaled route

                float totalLength = route.totalDistance;
                // Distances are measured from the navigator's current route offset.
                float currentLength = current.endPos - offset;


                // Example: totalDistance 10000, offset 2000, endPos 4000 gives currentLength 2000
                // and ratio 8000 / 2000 = 4, so the full route is not shown and showLength is 2000
                // * 1.1 + 2000 = 4200. With endPos 9000 the ratio is 8000 / 7000 ≈ 1.14, at most
                // 1.2, so the whole route is shown.
                float currentRatio  = (totalLength - offset) / currentLength;
                float showLength = totalLength;

                boolean showFull = (currentRatio <= 1.2f);

                if (!showFull)
                {
                    showLength = currentLength * 1.1f + offset;
                }

                o.setRoute(route,current, showLength, showFull);
                break;
            }
        }

        // Stays null for any type not listed below, and then no expanded section is attached.
        View moreContent = null; // Expanded content

        switch (type)
        {
            case 0:
            {
                moreContent = View.inflate(context,R.layout.composite_notification_speed_camera,null);

                SpeedWarning warning = (SpeedWarning)data;

                ((TextView)moreContent.findViewById(R.id.bodyHeader)).setText(Utils.formatMessage(1081,warning.getSpeedTextDetailed()));
                ((TextView)moreContent.findViewById(R.id.bodyText)).setText(Utils.getString(1082)) ;
                break;
            }
            case 2:
            {
                moreContent = View.inflate(context,R.layout.composite_notification_speed_camera,null);
                SpeedWarning warning = (SpeedWarning)data;

                ((TextView)moreContent.findViewById(R.id.bodyHeader)).setText(Utils.formatMessage(1081,warning.getSpeedTextDetailed()));
                ((TextView)moreContent.findViewById(R.id.bodyText)).setText(Utils.getString(1082)) ;

                break;
            }

            case 1:
            {
                // Entries are one fixed string at position 0, then one "+ value unit" line per
                // alert value, so position n of at least 1 shows units[n - 1]; with values {5,
                // 10}, position 2 shows "+ 10" and the unit text.
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter(context,android.R.layout.simple_spinner_item);

                spinnerAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);

                UserSettings settings = UserSettings.getInstance();
                spinnerAdapter.add(Utils.getString(701));

                int[] units;
                String currentUnits;

                // The imperial setting chooses both the value array and the unit label, so spinner
                // text and stored position follow the same unit system.
                if (settings.isImperialUnits())
                {
                    units = SettingsSpeedAlertsActivity.mphAlertValues;
                    currentUnits = Utils.getString(143);
                }
                else
                {
                    units = SettingsSpeedAlertsActivity.kmhAlertValues;
                    currentUnits = Utils.getString(144);
                }

                for(int value : units)
                {
                    spinnerAdapter.add("+ " + value + " " + currentUnits);
                }

                moreContent = View.inflate(context,R.layout.composite_notification_speed_limit,null);

                SpeedWarning warning = (SpeedWarning)data;

                ((TextView)moreContent.findViewById(R.id.speedInfoText)).setText(Utils.formatMessage(1081,warning.getSpeedTextDetailed()));

                ((Spinner)moreContent.findViewById(R.id.settings_speed_values)).setAdapter(spinnerAdapter);

                ((Spinner)moreContent.findViewById(R.id.settings_speed_values)).setSelection(UserSettings.getInstance().cacheMode);

                ((Spinner)moreContent.findViewById(R.id.settings_speed_values)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Any selection writes the position into cacheMode and schedules a save of
                        // the settings.
                        UserSettings.getInstance().cacheMode = position;
                        UserSettings.getInstance().scheduleSave();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                ((Button)moreContent.findViewById(R.id.settings_button)).setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Uses the stored context, which is the activity the content was inflated
                        // into.
                        NotificationItem.this.context.startActivity(new Intent(NotificationItem.this.context, SettingsSpeedAlertsActivity.class));
                    }
                });


                break;
            }
            case 3:
            {
                moreContent = View.inflate(context,R.layout.composite_notification_faster_route,null);

                Navigation nav = Core.getInstance().navigator;
                final TrafficHeader detailed = (TrafficHeader) data;
                int current = nav.getRemainingTime();

                ((TextView)moreContent.findViewById(R.id.new_eta)).setText(Utils.formatTimeFromNow(current + detailed.sizeLimit));
                ((TextView)moreContent.findViewById(R.id.new_time)).setText(Utils.formatDuration(current + detailed.sizeLimit, true,1));
                ((TextView)moreContent.findViewById(R.id.new_length)).setText(Utils.formatShortDistance(
                        nav.getRouteDistance() + detailed.scale));

                ((TextView)moreContent.findViewById(R.id.old_eta)).setText(Utils.formatTimeFromNow(current));
                ((TextView)moreContent.findViewById(R.id.old_time)).setText(Utils.formatDuration(current, true,1));
                ((TextView)moreContent.findViewById(R.id.old_length)).setText(Utils.formatShortDistance(
                        nav.getRouteDistance()));

                moreContent.findViewById(R.id.routeColorMarkerNew).setVisibility(View.GONE);
                moreContent.findViewById(R.id.routeColorMarkerCurrent).setVisibility(View.GONE);

                ((Button)moreContent.findViewById(R.id.button_show_on_map)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {

                        // Validity is checked at click time because the panel can stay open after
                        // the item has expired; an expired item only shows a toast.
                        if (NotificationItem.this.isValid())
                        {

                            TrafficHeader header = (TrafficHeader) NotificationItem.this.data;
                            startDetour(header);
                        }
                        else
                        {
                            ((Activity)NotificationItem.this.context).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {

                                    Toast.makeText(NotificationItem.this.context,
                                            Utils.getString(1092),
                                            Toast.LENGTH_LONG).show();

                                }
                            });

                        }

                    }
                });

                ((Button)moreContent.findViewById(R.id.button_accept_route)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (NotificationItem.this.isValid())
                        {
                            TrafficHeader header = (TrafficHeader) NotificationItem.this.data;

                            ((NotificationQueue) Core.getInstance().adTracker).collapseExpanded();
                            ((NotificationQueue) Core.getInstance().adTracker).clearNotifications();
                            ((NotificationQueue) Core.getInstance().adTracker).resetPriority();

                            // The wait dialog is kept in GuidanceActivity's static progressDialog
                            // field rather than in this item.
                            GuidanceActivity.progressDialog = BaseActivity.showProgressDialog(
                                    NotificationItem.this.context,
                                    null,
                                    NotificationItem.this.context.getString(R.string.PROGRESSPOPUP_CALCULATING_DETOUR));

                            // A named header requests a detour by its name; without a name the
                            // request is made with null and the second argument true.
                            if (header.name != null)
                            {
                                Core.getInstance().navigator.createDetourRequest(header.name, false, false);
                            }
                            else
                            {
                                Core.getInstance().navigator.createDetourRequest(null, true, false);
                            }

                            // The guidance extra is set to true before the activity starts.
                            Intent intent = new Intent(NotificationItem.this.context, GuidanceActivity.class);
                            intent.putExtra("guidance", true);
                            NotificationItem.this.context.startActivity(intent);
                        }
                        else
                        {
                            ((Activity)NotificationItem.this.context).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {

                                    Toast.makeText(NotificationItem.this.context,
                                            Utils.getString(1092),
                                            Toast.LENGTH_LONG).show();

                                }
                            });
                        }
                    }
                });

                break;
            }

            case 4:
            {
                moreContent = View.inflate(context, R.layout.composite_notification_traffic_info, null);

                final TrafficMessage message = (TrafficMessage) data;

                // Each detail row is filled when its value exists and hidden otherwise; an empty
                // longDescription counts as missing.
                if (message.detail != null)
                {
                    ((TextView)moreContent.findViewById(R.id.where_text)).setText(message.detail);
                }
                else
                {
                    moreContent.findViewById(R.id.where_text).setVisibility(View.GONE);
                }

                if (message.longDescription != null && message.longDescription.length() > 0)
                {
                    ((TextView)moreContent.findViewById(R.id.description_text)).setText(message.longDescription);
                }
                else
                {
                    moreContent.findViewById(R.id.description_text).setVisibility(View.GONE);
                }

                // -1 means no importance; other values are turned into text by
                // TrafficMessage.getLengthText after a label.
                if (message.importance != -1)
                {
                    ((TextView)moreContent.findViewById(R.id.severity_text)).setText(Utils.getString(850) + ": " + TrafficMessage.getLengthText(message.importance));
                }
                else
                {
                    moreContent.findViewById(R.id.severity_text).setVisibility(View.GONE);
                }

                // The avoid button is wired only for urgent messages and hidden for the rest.
                if (message.urgent)
                {
                    ((Button)moreContent.findViewById(R.id.avoid_button)).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (NotificationItem.this.isValid())
                            {

                                final TrafficMessage message = (TrafficMessage) NotificationItem.this.data;
                                // Each click toggles the repeating flag. Only a switch to on with
                                // an active route sends the avoid request, with this item as
                                // listener so onResultReceived or onRequestError finish the flow;
                                // a switch to off sends nothing.
                                message.repeating = !message.repeating;

                                if (message.repeating && Core.getInstance().navigator.getRoute() != null)
                                {
                                    Route route = Core.getInstance().navigator.getRoute();

                                    ServerRequest.createAvoidInfoRequest(
                                            message.location.joinEntryIds(route.message),
                                            Core.getInstance().events.getLastPosition(),
                                            route.getSegments(), route.getOffset(), route.getKind(),
                                            NotificationItem.this);

                                    ((NotificationQueue) Core.getInstance().adTracker).raisePriority(16);

                                    ((Activity)NotificationItem.this.context).runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {

                                            // The dialog is created on the UI thread and kept in
                                            // the field so either callback can close it.
                                            progressDialog = BaseActivity.showProgressDialog(NotificationItem.this.context, Utils.getString(338),
                                                    Utils.getString(338));
                                        }
                                    });

                                }
                            }
                            else
                            {
                                ((Activity) NotificationItem.this.context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {

                                        Toast.makeText(NotificationItem.this.context,
                                                Utils.getString(1092),
                                                Toast.LENGTH_LONG).show();

                                    }
                                });

                            }
                        }
                    });
                }
                else
                {
                    ((Button)moreContent.findViewById(R.id.avoid_button)).setVisibility(View.GONE);
                }



                break;

            }

            case 5:
            {

                // Types 5 and 6 build the same expanded section: a fixed header with the body text
                // hidden.
                moreContent = View.inflate(context,R.layout.composite_notification_flow_information,null);
                ((TextView)moreContent.findViewById(R.id.bodyHeader)).setText(Utils.getString(872)) ;
                ((TextView)moreContent.findViewById(R.id.bodyText)).setVisibility(View.INVISIBLE);

                break;
            }

            case 6:
            {
                moreContent = View.inflate(context,R.layout.composite_notification_flow_information,null);
                ((TextView)moreContent.findViewById(R.id.bodyHeader)).setText(Utils.getString(872)) ;
                ((TextView)moreContent.findViewById(R.id.bodyText)).setVisibility(View.INVISIBLE);

                break;
            }

            case 7:
            {
                moreContent = View.inflate(context, R.layout.composite_traffic_disruptions_list,null);

                // Type 7 expands into a list of the current route's traffic items.
                CompositeAdapter<TrafficFlowItem> adapter = new CompositeAdapter<TrafficFlowItem>(context, R.layout.composite_list_item_traffic_disruption);

                Navigation nav = Core.getInstance().navigator;
                TileData latest = nav.getRoute().getGuidance();

                ArrayList<TrafficFlowItem> items = new ArrayList<TrafficFlowItem>();
                if (latest != null)
                {

                    // The guidance entries are listed first, then road segments with priority
                    // above 1, each turned into a message for the current route.
                    for(int i = 0; i < latest.entryCount(); i++)
                    {
                        items.add(new TrafficFlowItem(latest.getEntry(i)));
                    }

                    // Append short slowdowns from line segments as well

                    for(RoadSegment segment : latest.shapes)
                    {
                        if (segment.priority > 1) // Only major slowdowns.
                        {
                            items.add(new TrafficFlowItem(segment.buildMessage(nav.getRoute(), true)));
                        }
                    }

                }

                // Sorting uses TrafficFlowItem's natural order, so the order of the two loops does
                // not reach the list.
                Collections.sort(items);
                adapter.addAllItems(items);

                TextView footerText = (TextView) View.inflate(context, R.layout.shop_product_footer_text, null);

                // The footer shows whole minutes since the guidance data was loaded, by integer
                // division: 150000 ms gives 150000 / 1000 / 60 = 2.
                footerText.setText(Utils.formatMessage(873,
                        Integer.toString((int) ((System.currentTimeMillis() - latest.getLoadedAt()) / 1000 / 60))));
                footerText.setGravity(Gravity.CENTER);
                footerText.setPadding(10, 10, 10, 10);


                // A zero-line view is added as a selectable footer ahead of the text footer, which
                // is added as not selectable.
                TextView paddingView = new TextView(context);
                paddingView.setLines(0);

                ((ListView) moreContent).addFooterView(paddingView, null, true);
                ((ListView) moreContent).addFooterView(footerText, null, false);

                ((ListView) moreContent).setAdapter(adapter);

                ((ListView) moreContent).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Each row opens the details activity for a result, passing the segment's
                        // message id and marking that the request comes from a route.
                        Intent intent = ResultReceiverIntents.createIntent((Activity) context, TrafficDetailsActivity.class);
                        TrafficFlowItem item = (TrafficFlowItem) parent.getItemAtPosition(position);
                        intent.putExtra("Id", (item).getSegment().messageId);
                        // Intent from a route
                        intent.putExtra("fromRoute",true);

                        // Segments of kind 9 also get delayIndex, set to the same message id.
                        if (item.getSegment().kind == 9)
                        {
                            intent.putExtra("delayIndex", item.getSegment().messageId);
                        }

                        ((Activity) context).startActivityForResult(intent, 0);
                    }
                });

                break;
            }

        }

        // The expanded section goes into more_content and starts hidden; a layout without
        // more_content drops it.
        if (moreContent != null)
        {
            ViewGroup parentOfMore;
            if ((parentOfMore = (ViewGroup) content.findViewById(R.id.more_content)) != null)
            {
                parentOfMore.addView(moreContent);
                parentOfMore.setVisibility(View.GONE);

            }
        }

        // Position the clickable/ dismissable button
        Resources r = context.getResources();

        // The dismiss area is sized by the click-area dimensions and pinned to the right edge of
        // the container.
        View dismissView = View.inflate(context,R.layout.composite_notification_dismiss_view,null);

        int x = r.getDimensionPixelSize(R.dimen.notification_click_area_width);
        int y = r.getDimensionPixelSize(R.dimen.notification_click_area_height);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                x,
                y);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dismissView.setLayoutParams(params);

        // It is added before the content and then brought to the front, so it is drawn above the
        // content and receives touches first.
        contentView.addView(dismissView);
        contentView.addView(content);
        // Keep the dismiss area on top of the content.
        dismissView.bringToFront();

        // The stored state decides the layout: 1 expands, every other value collapses, which is
        // why callers set the state before calling this method.
        switch (this.state)
        {
            case 1:
            {
                this.expandPanel();
                break;
            }
            default:
            {
                View arrowDown = contentView.findViewById(R.id.arrow_down);
                View arrowUp = contentView.findViewById(R.id.arrow_up);

                // Shrink the panel to its content again
                ViewGroup.LayoutParams parentParams = ((ViewGroup)contentView.getParent()).getLayoutParams();
                // Wrap-content undoes the fixed height that expandPanel sets.
                parentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((ViewGroup)contentView.getParent()).setLayoutParams(parentParams);

                contentView.findViewById(R.id.lower_drop_shadow).setVisibility(View.GONE);

                // Only arrow_down is checked, so a layout that holds arrow_down must also hold
                // arrow_up.
                if (arrowDown != null)
                {
                    arrowDown.setVisibility(View.INVISIBLE);
                    arrowUp.setVisibility(View.VISIBLE);
                }

                // Layouts without more_outer_content skip hiding the expanded parts.
                View moreOuterContent = contentView.findViewById(R.id.more_outer_content);
                if (moreOuterContent != null)
                {
                    moreOuterContent.setVisibility(View.GONE);
                    contentView.findViewById(R.id.more_content).setVisibility(View.GONE);
                }

                this.expanded = false;
                break;
            }
        }

        return contentView;
    }


    /**
     * Draws a square speed sign bitmap of the given size: the warning or info frame is scaled to
     * fill it, then the speed text is drawn in bold black on top.
     */
    private static Bitmap drawSpeedSign(String speedText, boolean warning, int size)
    {
        ResourceTextProvider provider = (ResourceTextProvider) AppServices.strings;
        Resources r = provider.getResources();

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Bitmap signFrame;

        if (warning)
        {
            signFrame = BitmapFactory.decodeResource(r, R.drawable.speed_camera_warning_no);
        }
        else
        {
            signFrame = BitmapFactory.decodeResource(r, R.drawable.speed_camera_info_no);
        }

        canvas.drawBitmap(signFrame, null, new Rect(0, 0, size, size), null);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        // Texts longer than two characters lose 6 sp of size: a three-character text is drawn at
        // speed_sign_text_size minus 6 sp converted to pixels, a two-character text at the full
        // size.
        paint.setTextSize(r.getDimensionPixelSize(R.dimen.speed_sign_text_size) - (speedText.length() > 2 ? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, r.getDisplayMetrics()) : 0));

        Rect bounds = new Rect();
        paint.getTextBounds(speedText, 0, speedText.length(), bounds);


        // The text is centred horizontally at 116/255 of the width, and its baseline sits half the
        // text height below the same fraction of the height, which centres it vertically there;
        // for size 255 that point is (116, 116).
        canvas.drawText(speedText, size * 116f / 255f, size * 116f / 255f + bounds.height() / 2, paint);

        return bitmap;
    }

    @Override
    public boolean equals(Object o)
    {

        // Types 0 to 3, 5 and 6 equal any other item of the same type whatever the payload; type 4
        // never equals anything, and type 7 or an unknown type fall through to false.
        if (o instanceof NotificationItem)
        {
            NotificationItem no = (NotificationItem) o;


            switch(type)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                {
                   return no.type == type;
                }
                case 4:
                {
                    return false;
                }
            }


        }

        return  false;
    }

    @Override
    public int hashCode()
    {
        assert false : "hashCode not designed";
        return 42;
    }

    /**
     * Grows the panel holding contentView to nearly the height of a distant ancestor, then shows
     * the shadow, down arrow and expanded section and hides the up arrow.
     */
    private void expandPanel()
    {
        // Grow the panel to fill the screen
        ViewGroup.LayoutParams params = ((ViewGroup)contentView.getParent()).getLayoutParams();

        // The reference height is the measured height of the ancestor six levels above
        // contentView, so the view hierarchy must have that depth and have been measured; an
        // ancestor of 1000 px gives a panel of 880 px.
        int parentHeight = ((ViewGroup) contentView.getParent().getParent().getParent().getParent().getParent().getParent()).getMeasuredHeight();

        params.height = parentHeight - 120;

        ((ViewGroup)contentView.getParent()).setLayoutParams(params);

        // These views are used without null checks, so only layouts with lower_drop_shadow, both
        // arrows, more_outer_content and more_content can be expanded.
        contentView.findViewById(R.id.lower_drop_shadow).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.arrow_down).setVisibility(View.VISIBLE);

        View moreOuterContent = contentView.findViewById(R.id.more_outer_content);
        moreOuterContent.setVisibility(View.VISIBLE);

        contentView.findViewById(R.id.more_content).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.arrow_up).setVisibility(View.INVISIBLE);

        expanded = true;
    }


    public final int getPriority()
    {
        return priority;
    }

    /**
     * Combines the type's rule with the handled flag using &=, so any failed check makes the
     * result false.
     */
    public final boolean isValid()
    {
        boolean valid = true;

        // In notification debug mode only the handled flag counts and the type rules are skipped.
        if (DebugSettings.getInstance(context).isNotificationDebug())
        {
            valid &= (!handled);

        }
        else
        {
            switch (type)
            {
                case 0:
                {

                    // Without a last position the speed counts as 0, so types 0 and 1 are invalid
                    // until a position exists.
                    float speed = Core.getInstance().events.getLastPosition() != null ? Core.getInstance().events.getLastPosition().speed : 0;
                    valid &= speed > ((SpeedWarning) data).speed;
                    valid &= ((SpeedWarning) data).getAllowedSpeed() > 0;
                    break;
                }
                case 1:
                {
                    float speed = Core.getInstance().events.getLastPosition() != null ? Core.getInstance().events.getLastPosition().speed : 0;
                    // A speed-limit item stays valid only while the navigator's limit status still
                    // equals the warning's speed, the driver is faster than that speed and the
                    // item has been shown for at most 7000 ms.
                    valid &=  Core.getInstance().navigator.getLimitStatus() == ((SpeedWarning) data).speed;
                    valid &= speed > ((SpeedWarning)data).speed;
                    // Example: shown at 10000 ms, it is still valid at 17000 ms and expires at
                    // 17001 ms; -1 means the timer is not running and never expires.
                    valid &= (shownAtMillis == -1  || (shownAtMillis + 7000 >= System.currentTimeMillis()));
                    break;

                }
                case 2:
                {
                    valid &= ((SpeedWarning) data).getAllowedSpeed() > 0;
                    break;
                }
                case 3:
                {
                    // Valid while the navigator's delay stays below the header's baseValue minus
                    // 2: with baseValue 10, a delay of 7 is valid and 8 is not.
                    valid &= Core.getInstance().navigator.getDelay() < ((TrafficHeader)data).baseValue - 2;
                    break;
                }
                case 4:
                {
                    float offset = Core.getInstance().navigator.getRouteOffset();

                    // A traffic event stays valid while its end lies ahead of the route offset,
                    // strictly greater, whereas flow items below only need their start at or ahead
                    // of it.
                    valid &= ((TrafficMessage) data).endPos - offset > 0;
                    valid &= (shownAtMillis == -1  || (shownAtMillis + 15000 >= System.currentTimeMillis()));

                    break;
                }
                case 6:
                case 5:
                {
                    valid &= ((TrafficMessage) data).startPos - Core.getInstance().navigator.getRouteOffset() >= 0;
                    valid &= (shownAtMillis == -1  || (shownAtMillis + 15000 >= System.currentTimeMillis()));
                    break;
                }
                case 7:
                {
                    // For type 7 the payload is read as the Navigation object, and the item needs
                    // a route with guidance data.
                    Navigation nav = (Navigation) data;
                    valid &= nav.getRoute() != null && nav.getRoute().getGuidance() != null;
                    valid &= (shownAtMillis == -1  || (shownAtMillis + 7000 >= System.currentTimeMillis()));
                }
            }

            valid &= !handled;
        }

        return valid;
    }

    public final boolean isExpanded()
    {
        return expanded;
    }

    /**
     * Restores -1, so the timed validity windows in isValid no longer apply until the timer starts
     * again.
     */
    public final void resetTimer()
    {
        shownAtMillis = -1;
    }

    /**
     * Starts the validity window in isValid without re-inflating the view.
     */
    public final void startTimer()
    {
        shownAtMillis = System.currentTimeMillis();
    }

    public final void setData(Object o)
    {
        data = o;
    }

    /**
     * Negative means this item sorts first. Higher priority wins: priorities 5 here and 3 there
     * give 3 - 5 = -2. On a tie, cameras sort by nearer distance, traffic items by smaller
     * startPos and then higher importance, and anything still tied by the later creation id.
     */
    public final int compareWith(NotificationItem no)
    {
        int data = no.priority - priority;

        if (data == 0)
        {
            switch (type)
            {
                case 2:
                case 0:
                {
                    // Distance increase order
                    data = ((SpeedWarning)this.data).camDistance - ((SpeedWarning)no.data).camDistance;
                    // Equal camera distances leave the case and fall back to the creation id.
                    if (data != 0)
                    {
                        return data;
                    }
                }
                break;

                case 4:
                case 5:
                case 6:
                {

                    TrafficMessage current = (TrafficMessage) this.data;
                    TrafficMessage other = (TrafficMessage) no.data;

                    // Positions are compared as floats and only the sign is returned, so
                    // fractional differences are not lost to int truncation.
                    float dataf = current.startPos - other.startPos;

                    if (dataf != 0)
                    {
                        return dataf > 0 ? 1 : -1;
                    }
                    // Then by importance
                    data = other.importance - current.importance;

                    if (data != 0)
                    {
                        return data;
                    }

                    break;
                }
            }

            // Ties go to the higher timestamp, which is the later id from
            // NotificationQueue.nextId. The cast to int truncates a difference that does not
            // fit in 32 bits.
            data = (int)(no.timestamp - timestamp);
        }

        return data;
    }

    public final int getState()
    {
        return state;
    }

    public final ViewGroup getContentView()
    {
        return contentView;
    }

    /**
     * Copies only title, text, creation id and payload; type, priority, state, timer and views
     * stay those of this item.
     */
    public final void copyFrom(NotificationItem other)
    {
        title= other.title;
        text = other.text;
        timestamp = other.timestamp;
        data = other.data;
    }


    @Override
    public String toString()
    {
        // Calls isValid, so the text depends on the current position, route and time.
        return "Type: "+type+" priority: "+priority+" state: "+state+" valid "+isValid();
    }

    @Override
    public final void onRequestError(ServerRequest request, int id, byte eventType, Object data)
    {
        // The avoid request failed: close the wait and clear the avoid flag again.
        ((TrafficMessage) this.data).repeating = false;
        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        });

        // The failure event and its data are passed on to Core's callback after the dialog close
        // has been scheduled.
        Core.getInstance().sendToCallback(eventType, data);
    }


    /**
     * Hides and dismisses this notification, then opens guidance in detour overview mode for the
     * given header; a null header does nothing.
     */
    private void startDetour(TrafficHeader header)
    {

        if ( header != null)
        {

            ((NotificationQueue) Core.getInstance().adTracker).raisePriority(16);

            // Hide the notification before intent is started.
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    ((Activity)context).findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
                    // For a type 3 item, the dismissal also copies the header's maxValue into the
                    // route's lastIndex.
                    applyState(context, 3);
                }
            });


            // runOnUiThread runs the hide at once on the UI thread, the button path, and posts it
            // from any other thread, the response path, where the activity can start before the
            // panel is hidden.
            Intent intent = new Intent((Activity) context, GuidanceActivity.class);
            // The header is passed through ObjectStash, and the intent carries only what store
            // returns.
            intent.putExtra("detourInfo", ObjectStash.store(header));
            intent.putExtra("detour", true);
            intent.putExtra("overview", true);


            ((Activity)context).startActivity(intent);
        }

    }

    @Override
    public final void onResultReceived(ServerRequest request, int id, Object object)
    {

        // The answer is an array of message, detailed message, alternative header and an int array
        // of entry ids, in that order.
        Object[] options = (Object[])object;

        final String message = (String)options[0];
        final String detailedMessage = (String)options[1];
        final TrafficHeader alternative = (TrafficHeader)options[2];

        final int[] selgaIds = (int[])options[3];

        // The answer on the request's own thread can come before the avoid button shows the wait:
        // the wait is closed on the UI thread, after the code that showed it.
        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        });

        // A message in the answer is shown to the user and ends the flow without any detour.
        if (message != null)
        {
            ((Activity) context).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((BaseActivity)context).showMessage(message, detailedMessage);
                }
            });

            return;
        }
        else if (selgaIds != null)
        {
            // Entry ids listed in the answer are removed from this message's location before the
            // detour starts.
            TrafficMessage msg = (TrafficMessage)data;

            for(int i = 0; i < selgaIds.length; i++)
            {
                msg.location.removeEntry(selgaIds[i]);
            }
        }

        // startDetour ignores a null alternative, so an answer with no header and no message only
        // closes the dialog.
        startDetour(alternative);

    }

    public final int getType()
    {
        return type;
    }
}

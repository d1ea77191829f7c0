/*
 * Builds and runs the report drawer of an activity. setupMenu fills a menu list with one entry for
 * each report type in a bit mask, inflates a hidden detail screen for each entry and prepares the
 * fade animations. A menu tap reaches showType through ReportItemClickListener, which fades the
 * chosen screen in, starts its countdown and slides the drawer to the closed offset. Back, Later,
 * Send or an expired countdown return to the menu. Later and the countdown store the report
 * locally through StoreReportTask, while Send posts it to the server and ReportSendCallback
 * decides whether to keep it. setupMenu must run before the other methods, because they use the
 * views it looks up.
 */
package se.pridatra.android.client.report;

import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.platform.CalendarTime;
import se.pridatra.android.client.widget.PridatraSlidingDrawer;
import se.pridatra.android.client.widget.CountdownText;
import se.pridatra.android.client.widget.FinishListener;
import se.pridatra.android.client.widget.VoidCallback;
import se.pridatra.android.client.widget.VoidListener;
import se.pridatra.core.request.ServerRequest;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Report;

/**
 * Common report component
 * Require under drawer component with id of R.id.report_drawer in the layout
 * Layout specifies only the drawer for this component, the rest is generated on startup
 *
 */
public final class ReportComponent
{
    BaseActivity activity;
    /**
     * The detail screen that showDetail last showed. It stays null until the first detail opens,
     * so the menu transitions that animate it rely on showDetail having run.
     */
    View currentView;

    /** Header text switcher */
    TextSwitcher headerSwitcher = null;
    /** Slide drawer */
    PridatraSlidingDrawer drawer = null;
    /** Error category menu */
    AbsListView menuList = null;
    /** Layout for report screens */
    private RelativeLayout menuLayout = null;
    /** currently visible */
    ReportType currentType = ReportType.MENU;
    /** database source */
    ReportDataSource dataSource = null;
    private boolean landscape = false;
    /**
     * True when the display is at most 700 px high. It selects the smaller speed item layout, two
     * instead of three text lines and a text size of 18 instead of 20.
     */
    private boolean smallScreen = false;
    /**
     * The drawer offsets are computed in setupMenu from the display width. The drawer animates to
     * openOffset for the menu and to closedOffset for a detail screen.
     */
    int openOffset;
    private int closedOffset;
    private int animDuration;
    private Animation listFadeIn;
    private Animation listFadeOut;
    private Animation detailFadeIn;
    private Animation detailFadeOut;
    Animation menuFadeOut;
    private ReportMenuAdapter menuAdapter;

    /**
     * The data source is created here but opened only by setupMenu. The check runs after that, so
     * an activity whose layout has no report drawer still fails with an exception.
     */
    public ReportComponent(final BaseActivity activity)
    {
        this.activity = activity;
        this.dataSource = new ReportDataSource(activity);
        if (activity.findViewById(R.id.report_drawer) == null)
            throw new IllegalArgumentException("Supplied activity must have a report component specified in layout");

    }

    public final void setupMenu(final int menuMask)
    {
        // The database opens without a listener, so finishing the background open only refreshes
        // the cached unsent count.
        if (!dataSource.isOpen())
            dataSource.openAsync(null);

        //orientation
        this.landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        //define drawer components
        drawer = (PridatraSlidingDrawer) activity.findViewById(R.id.report_drawer);
        // menuList is assigned later in this method, so it is null-checked in case the drawer
        // fires before that.
        drawer.setOpenListener(new VoidListener() {
            public void onEvent() {
                if (menuList != null)
                    menuList.startAnimation(listFadeIn);
            }
        });
        // reset report menu on close
        drawer.setCloseListener(new VoidCallback() {
            public void run() {
                if (menuList != null) {
                    //if closed, scroll back to top
                    menuList.smoothScrollToPosition(0);
                }
            }
        });
        this.menuLayout = (RelativeLayout) activity.findViewById(R.id.report_menu_layout);
        this.headerSwitcher = (TextSwitcher) activity.findViewById(R.id.report_menu_header_text);
        // The landscape list is later cast to GridView for two columns, so the landscape layout
        // must provide a GridView. The drawer content is padded by half the speed-sign dimension.
        if (landscape) {
            this.menuList = (AbsListView)activity.findViewById(R.id.report_list_landscape);
            int guidancePanelHeight = (activity.getResources().getDimensionPixelSize(
                    R.dimen.guidance_speed_sign)) / 2;
            drawer.setContentPadding(guidancePanelHeight);
        }
        else
            this.menuList = (AbsListView)activity.findViewById(R.id.report_list_portrait);
        final View reportHeader = activity.findViewById(R.id.report_menu_header);
        // Tapping the header toggles the drawer between open and closed.
        reportHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (drawer.isOpened())
                    drawer.close();
                else
                    drawer.open();
            }
        });

        // The short system animation time drives the list and detail fades, while menuFadeOut uses
        // a fixed 300 ms.
        animDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

        final int buttonWidth = activity.getResources().getDimensionPixelSize(R.dimen.report_drawer_handle_width);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // define offsets for dynamic positioning of opened / closed drawer
        openOffset = displayWidth / 2 - buttonWidth;
        // For example, a 1080 px wide display with a 100 px handle gives openOffset 540 - 100 =
        // 440 and closedOffset 360 - 100 = 260.
        closedOffset = displayWidth / 3 - buttonWidth;

        //set default state to opened
        drawer.setOffset(openOffset);
        //set flag for small screens
        smallScreen = displayHeight <= 700;
        final ReportItemClickListener clickListener = new ReportItemClickListener(this);
        //populate list
        menuAdapter = new ReportMenuAdapter(activity, R.layout.list_item_report_menu);
        // MENU is skipped because it stands for the list itself and has no layout (its layout id
        // is -1).
        for (ReportType type : ReportType.values())
        {
            if (type == ReportType.MENU)
                continue;
            // A type is included when bit typeId is set in the mask. A mask of 10 (binary 1010)
            // selects SPEED_LIMIT (bit 1) and MAP_ISSUE (bit 3).
            if (type.isInMask(menuMask)) {
                // The menu item carries the type id as its id, and ReportType.fromId turns it back
                // into a type when the item is tapped.
                menuAdapter.add(new ReportMenuItem(this, type.getTypeId(), type.getTitleId(), type.getIconName()));
                // The screen is inflated with the drawer as parent for its layout params but is
                // not attached there; it is added to menuLayout below.
                View typeView = activity.getLayoutInflater().inflate(type.getLayoutId(), drawer, false);
                typeView.findViewById(R.id.send_button).setOnClickListener(sendClickListener);
                typeView.findViewById(R.id.later_button).setOnClickListener(laterClickListener);
                // The layout resource id also serves as the view id. showDetail, the text watchers
                // and the MAP_ISSUE send button find this screen by it through the activity.
                typeView.setId(type.getLayoutId());
                // The screen stays hidden until showDetail fades it in.
                typeView.setVisibility(View.INVISIBLE);
                CountdownText text = (CountdownText) typeView.findViewById(R.id.countdown_text);
                final CountdownText countdown = text;
                // The report is stored as if Later were pressed only when the countdown ends while
                // its own screen is still showing. If the user has already returned to the menu or
                // opened another screen, nothing happens.
                text.setListener(new FinishListener() {
                    public void onFinish() {
                        countdown.clearAnimation();
                        if (currentType == ReportType.MENU || currentView.findViewById(R.id.countdown_text) != countdown)
                            return;
                        laterClickListener.onClick(countdown);
                    }
                });
                text.configure(10, 0xFFF9F9F9, 0xFF808080,
                        activity.getResources().getColor(R.color.COL_BRAND), 0xFFF9F9F9);
                // The screen must be added here, before the switch below, because the MAP_ISSUE
                // case finds its send button through the activity.
                menuLayout.addView(typeView);
                switch(type) {
                    case SPEED_LIMIT: {
                        int viewLayoutId = R.layout.report_speed_text_item;
                        if (smallScreen) {
                            viewLayoutId = R.layout.report_speed_text_item_small;
                        }
                        int minSpeed = 130;
                        int incrementSpeed = 5;
                        WheelView wheelView = (WheelView) typeView.findViewById(R.id.speed_limit);
                        final NumericWheelAdapter speedAdapter = new NumericWheelAdapter(activity, minSpeed, incrementSpeed, viewLayoutId);
                        wheelView.addChangingListener(new OnWheelChangedListener() {
                            public void onChanged(WheelView wheelView, int index, int value) {

                            }
                        });
                        wheelView.setViewAdapter(speedAdapter);
                        // Five items are visible, reusing the increment value as the count.
                        wheelView.setVisibleItems(incrementSpeed);
                        wheelView.setWheelBackground(R.drawable.wheel_bg);
                        wheelView.setCyclic(true);
                        wheelView.setWheelForeground(R.drawable.icon_frame_speed_limit);
                        wheelView.setShadowColor(0xFFF9F9F9, 0xEEF9F9F9, 0x00F9F9F9);
                        // This is only the starting item. showType resets the wheel from the
                        // current speed each time the screen opens.
                        wheelView.setCurrentItem(3);

                    }
                    break;
                    case TURN_RESTRICTION: {
                        if (smallScreen) {
                            EditText turnText = (EditText)typeView.findViewById(R.id.turn_text_message);
                            turnText.setMinLines(2);
                        } else {
                            EditText turnText = (EditText)typeView.findViewById(R.id.turn_text_message);
                            turnText.setMinLines(3);
                        }
                        ((EditText)typeView.findViewById(R.id.turn_text_message)).addTextChangedListener(new TextWatcher() {
                            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            }

                            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                // Send is enabled only while the text field is non-empty.
                                activity.findViewById(ReportType.TURN_RESTRICTION.getLayoutId()).
                                        findViewById(R.id.send_button).setEnabled(charSequence.length() > 0);
                            }

                            public void afterTextChanged(Editable editable) {
                            }
                        });

                        WheelView wheelView = (WheelView) typeView.findViewById(R.id.turn_restriction_header);
                        // The wheel lists Report.categoryNames. createReport stores the selected
                        // index as the report's message index.
                        kankan.wheel.widget.a.ArrayWheelAdapter<CharSequence> adapter = new kankan.wheel.widget.a.ArrayWheelAdapter<CharSequence>(activity, Report.categoryNames);
                        adapter.setTextColor(activity.getResources().getColor(R.color.COL_NOTIFICATION_FG));
                        adapter.setTextSize(smallScreen ? 18 : 20);
                        wheelView.addChangingListener(new OnWheelChangedListener() {
                            public void onChanged(WheelView wheelView, int index, int value) {

                            }
                        });

                        wheelView.setDrawShadows(false);
                        wheelView.setViewAdapter(adapter);
                        wheelView.setWheelBackground(R.drawable.wheel_bg);
                        wheelView.setWheelForeground(R.drawable.wheel_val);
                        wheelView.setVisibleItems(3);
                        wheelView.setShadowColor(0xFFF9F9F9, 0xEEF9F9F9, 0x00F9F9F9);
                        wheelView.setCurrentItem(0);
                    }
                    break;

                    case MAP_ISSUE: {


                        if (smallScreen) {
                            EditText issueText = (EditText)typeView.findViewById(R.id.issue_text_message);
                            issueText.setMinLines(2);
                        } else {
                            EditText issueText = (EditText)typeView.findViewById(R.id.issue_text_message);
                            issueText.setMinLines(3);
                        }
                        // This lookup through the activity works only because typeView was already
                        // added and given its layout id. The button starts disabled until text is
                        // typed.
                        View sendButton = activity.findViewById(ReportType.MAP_ISSUE.getLayoutId()).findViewById(R.id.send_button);

                        sendButton.setOnClickListener(sendClickListener);
                        sendButton.setEnabled(false);
                        ((EditText)typeView.findViewById(R.id.issue_text_message)).addTextChangedListener(new TextWatcher() {
                            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            }

                            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                activity.findViewById(ReportType.MAP_ISSUE.getLayoutId()).
                                        findViewById(R.id.send_button).setEnabled(charSequence.length() > 0);
                            }

                            public void afterTextChanged(Editable editable) {

                            }
                        });

                        WheelView wheelView = (WheelView) typeView.findViewById(R.id.issue_header);
                        // The wheel lists Report.messageNames, and its selected index becomes the
                        // message index in createReport.
                        kankan.wheel.widget.a.ArrayWheelAdapter<CharSequence> adapter = new kankan.wheel.widget.a.ArrayWheelAdapter<CharSequence>(activity, Report.messageNames);
                        adapter.setTextSize(smallScreen ? 18 : 20);
                        wheelView.addChangingListener(new OnWheelChangedListener() {
                            public void onChanged(WheelView wheelView, int index, int value) {

                            }
                        });

                        wheelView.setDrawShadows(false);
                        wheelView.setViewAdapter(adapter);
                        wheelView.setWheelBackground(R.drawable.wheel_bg);
                        wheelView.setWheelForeground(R.drawable.wheel_val);
                        wheelView.setVisibleItems(3);
                        wheelView.setShadowColor(0xFFF9F9F9, 0xEEF9F9F9, 0x00F9F9F9);
                        wheelView.setCurrentItem(0);

                    }
                    break;
                }
            }

        }
        // Item taps go to ReportItemClickListener, which calls showType.
        menuList.setOnItemClickListener(clickListener);
        if (landscape)
            ((GridView)menuList).setNumColumns(2);
        if (menuList instanceof ListView)
            ((ListView)menuList).setAdapter(menuAdapter);
        else
            ((GridView)menuList).setAdapter(menuAdapter);
        // define text switcher
        headerSwitcher.removeAllViews();
        // TextSwitcher holds exactly two children and swaps between them, so two header views are
        // inflated. The earlier removeAllViews keeps a repeated setup within that limit.
        TextView text = (TextView) activity.getLayoutInflater().inflate(R.layout.report_menu_header_text, null);
        headerSwitcher.addView(text);
        text = (TextView) activity.getLayoutInflater().inflate(R.layout.report_menu_header_text, null);
        headerSwitcher.addView(text);
        headerSwitcher.setInAnimation(activity, android.R.anim.fade_in);
        headerSwitcher.setOutAnimation(activity, android.R.anim.fade_out);
        headerSwitcher.setCurrentText(activity.getString(R.string.REPORT_MENU_HEADER));

        // define animations
        menuFadeOut = new AlphaAnimation(1, 0);
        menuFadeOut.setInterpolator(new AccelerateInterpolator());
        menuFadeOut.setDuration(300);
        menuFadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            // An alpha animation's effect ends with it, so the final visibility is set here to
            // keep the faded view hidden. The other fades follow the same rule.
            public void onAnimationEnd(Animation animation) {
                menuList.setVisibility(View.INVISIBLE);

            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        listFadeIn = new AlphaAnimation(0, 1);
        listFadeIn.setInterpolator(new LinearInterpolator());
        listFadeIn.setDuration(animDuration);
        listFadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                menuList.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        listFadeOut = new AlphaAnimation(1, 0);
        listFadeOut.setInterpolator(new AccelerateInterpolator());
        listFadeOut.setDuration(animDuration);
        listFadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                menuList.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        detailFadeIn = new AlphaAnimation(0, 1);
        detailFadeIn.setInterpolator(new DecelerateInterpolator());
        detailFadeIn.setDuration(animDuration);
        detailFadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                currentView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        detailFadeOut = new AlphaAnimation(1, 0);
        detailFadeOut.setInterpolator(new LinearInterpolator());
        detailFadeOut.setDuration(animDuration);
        detailFadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                currentView.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    /**
     * This requires setupMenu to have run first, since drawer is assigned there.
     */
    public final boolean isDrawerOpen() {
        return drawer.isOpened();
    }

    public final void setDrawerOpen(boolean open) {
        if (open)
            drawer.open();
        else
            drawer.close();
    }

    /**
     * On a detail screen, Back returns to the menu. On the menu, it opens the drawer.
     */
    public final void handleBack(boolean flag) {
        if (currentType != ReportType.MENU) {
            // go back to current menu screen
            showType(ReportType.MENU);
        }
        else {
            setDrawerOpen(true);
        }
    }

    // switch to next screen based on screen type
    void showType(ReportType type)
    {
        // Each detail type logs an analytics event and shows its screen through showDetail. MENU
        // reverses those steps and clears both text fields.
        switch(type) {
            case SPEED_LIMIT: {
                FlurryAgent.logEvent("Select speed limit map error type");
                WheelView wheelView = (WheelView) activity.findViewById(R.id.speed_limit);
                boolean imperial = UserSettings.getInstance().isImperialUnits();
                float speed = Core.getInstance().events.getLastPosition().speed;
                // The speed is scaled by 62/100 when imperial units are set, so 100 becomes 62.
                speed = imperial ? speed * 62 / 100f : speed;

                // The cast truncates: 62 / 5 = 12.4 selects item 12, which createReport turns back
                // into 60. The preset limit therefore rounds down to a multiple of 5.
                wheelView.setCurrentItem((int) (speed / 5));
                showDetail(type);
            }
            break;

            case TURN_RESTRICTION: {
                FlurryAgent.logEvent("Select turn not allowed map error type");
                showDetail(type);
            }
            break;

            case MAP_ISSUE: {
                FlurryAgent.logEvent("Select general map error type");

                showDetail(type);
            }
            break;
            case MENU: {
                // This uses the currentView set by an earlier showDetail. handleBack only calls it
                // while a detail screen is shown.
                headerSwitcher.setText(currentView.getResources().getString(R.string.REPORT_MENU_HEADER));
                currentView.startAnimation(detailFadeOut);
                menuList.startAnimation(listFadeIn);
                drawer.animateTo(openOffset);
                clearTextFields();
                currentType = ReportType.MENU;
            }
        }
    }

    /**
     * Sets currentView and currentType, which the Later, Send and countdown handlers read. It also
     * starts the countdown and places it beside the Later button using positions from the last
     * layout pass.
     */
    private void showDetail(ReportType type) {
        headerSwitcher.setText(activity.getString(type.getErrorTextId()));
        currentView = activity.findViewById(type.getLayoutId());

        CountdownText text = (CountdownText) currentView.findViewById(R.id.countdown_text);
        text.setVisibility(View.VISIBLE);
        // get alignment anchors
        View issueHeader = activity.findViewById(R.id.issue_header);
        // issue_header exists only if the map issue screen was inflated. Without it, the landscape
        // shift is 0.
        int speedLeftPosition = issueHeader != null ? issueHeader.getRight() : 0;
        int textRightPosition = activity.findViewById(type.getLayoutId()).getRight();
        int textBottomPosition = activity.findViewById(type.getLayoutId()).getBottom();
        int laterTopPosition = activity.findViewById(type.getLayoutId()).
                findViewById(R.id.later_button).getTop();
        int marginRight = textRightPosition - activity.findViewById(type.getLayoutId()).
                findViewById(R.id.later_button).getRight();
        // For example, a screen right edge of 600 with a Later right edge of 560 gives a right
        // margin of 40. A bottom of 480 with a Later top of 400 gives 80.
        int marginBottom = textBottomPosition - laterTopPosition;
        // align to found anchor points
        int linearMargin = marginRight;
        // In landscape, the right margin is reduced by the issue wheel's right edge.
        if (landscape)
            linearMargin = marginRight - speedLeftPosition;

        // position the counter through its layout params
        RelativeLayout.LayoutParams layo = (RelativeLayout.LayoutParams) text.getLayoutParams();
        if (layo != null) {
            layo.rightMargin = linearMargin;
            // Continuing the example, a countdown 30 px high gets a bottom margin of 80 - 30 = 50.
            layo.bottomMargin = marginBottom - text.getHeight();
        } else
            Log.e("ReportComponent", "Unable to position counter, because its RelativeLayout.LayoutParams was null.");
        text.start();
        currentView.startAnimation(detailFadeIn);
        menuList.startAnimation(listFadeOut);
        drawer.animateTo(closedOffset);
        currentType = type;
    }

    /**
     * A screen left out of the mask makes its lookup return null. The resulting exception is
     * logged rather than thrown, and any field after it is left unchanged.
     */
    final void clearTextFields() {
        try {
            EditText text = (EditText) activity.findViewById(R.id.turn_text_message);
            text.setText("");
            text = (EditText) activity.findViewById(R.id.issue_text_message);
            text.setText("");
        } catch (Exception ex) {
            Log.w("ReportComponent", "Failed to clear text fields", ex);
        }
    }
    private View.OnClickListener defaultClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            EditText text = (EditText) activity.findViewById(R.id.issue_text_message);
            String message = text.getText().toString();
            if (currentType == ReportType.MAP_ISSUE)
                text.setText("");
            new StoreReportTask(ReportComponent.this, false).execute(new Report[]{createReport(message)});
        }
    };
    /**
     * Used by the Later buttons and by an expired countdown. It stores the report locally with a
     * toast, then returns to the menu the same way showType(MENU) does.
     */
    View.OnClickListener laterClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // save and display message
            EditText text = (EditText) activity.findViewById(R.id.issue_text_message);
            // The field is null when the map issue screen was not inflated, so the message falls
            // back to empty. Only SPEED_LIMIT keeps this message, because createReport reads the
            // other screens' own fields.
            String message = text != null ? text.getText().toString() : "";
            // The report must be built before the fields are cleared below, since createReport
            // reads them.
            new StoreReportTask(ReportComponent.this, false).execute(new Report[]{createReport(message)});
            headerSwitcher.setText(activity.getString(R.string.REPORT_MENU_HEADER));
            if (text != null)
                text.setText("");
            currentView.startAnimation(detailFadeOut);
            menuList.startAnimation(listFadeIn);
            drawer.animateTo(openOffset);
            clearTextFields();
            currentType = ReportType.MENU;
        }
    };
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The empty message is replaced in createReport for MAP_ISSUE and TURN_RESTRICTION,
            // which read their text fields themselves. The callback stores the report unless
            // the server took it.
            Report report = createReport("");
            // The request answers through ReportSendCallback. The report is built here, before
            // clearTextFields empties the fields it reads.
            ServerRequest.createMapIssueReport(new Report[]{report}, new ReportSendCallback(ReportComponent.this, report));
            headerSwitcher.setText(activity.getString(R.string.REPORT_MENU_HEADER));
            currentView.startAnimation(detailFadeOut);
            menuList.startAnimation(listFadeIn);
            drawer.animateTo(openOffset);
            clearTextFields();
            currentType = ReportType.MENU;
        }
    };

    // builds a report from the currently visible report screen
    private Report createReport(String text) {
        // Codes 2, 1 and 0 match the cases ReportSendCallback logs. MENU also falls to 0.
        int type = (currentType == ReportType.MAP_ISSUE) ? 2 :
                (currentType == ReportType.TURN_RESTRICTION) ? 1 : 0;

        // What was chosen on the screen's wheel: the name's index, or the speed (5 per item).
        int msgId = -1;
        int errorCodeId = -1;
        // MENU has no case, so both indexes stay -1.
        switch (currentType) {
            case MAP_ISSUE: {
                EditText messageView = (EditText) activity.findViewById(R.id.issue_text_message);
                text = messageView.getText().toString();
                msgId = ((WheelView) activity.findViewById(R.id.issue_header)).getCurrentItem();
                break;
            }
            case TURN_RESTRICTION:
                text = ((EditText) activity.findViewById(R.id.turn_text_message)).getText().toString();
                msgId = ((WheelView) activity.findViewById(R.id.turn_restriction_header)).getCurrentItem();
                break;
            case SPEED_LIMIT:
                // The speed limit is the selected item times 5, so item 12 gives 60. The turn and
                // map issue reports leave this at -1.
                errorCodeId = ((WheelView) activity.findViewById(R.id.speed_limit)).getCurrentItem() * 5;
                break;
        }

        GeoPoint location = Core.getInstance().events.getLastPosition();

        // An id of -1 means the report is not yet stored. ReportDataSource.save finds no row with
        // _id = -1 and inserts a new one.
        Report report = new Report(-1, type);
        report.setPosition(location);
        report.setMessage(text);
        // The clock's milliseconds are when the report was made.
        report.setTimeStamp(new CalendarTime(Calendar.getInstance().getTimeInMillis()));

        report.setMessageIndex(msgId);
        report.setStopIndex(errorCodeId);
        return report;
    }

    /**
     * Closing saves the current unsent count to ReportPrefs before the helper closes.
     */
    public final void releaseDataSource() {
        if ((dataSource != null) && (dataSource.isOpen()))
            dataSource.close();
    }
}

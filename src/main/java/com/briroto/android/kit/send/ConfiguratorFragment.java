/*
 * Builds the configuration screen around the ShareRequest held by the shared SendController.
 * onViewCreated wires click handlers according to the controller's flag bits, and onResume copies
 * the request's duration, message and destination into the views; later edits are written back
 * into that same request. The send item in the activity's action bar is enabled only when there
 * are invites and the session's ticket store is synced, so the fragment listens to session events
 * until sync is seen and to contact picker selection changes. Sending submits straight away in
 * modify mode; otherwise trySend may stop for location, GPS or nickname dialogs that call back
 * into it.
 */
package com.briroto.android.kit.send;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Member;
import com.briroto.android.api.MemberList;
import com.briroto.android.api.R;
import com.briroto.android.api.TicketStore;
import com.briroto.android.controls.DurationListener;
import com.briroto.android.controls.GTimerView;
import com.briroto.android.events.FlowLogger;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.controls.ContactPickerInline;
import com.briroto.android.kit.send.controls.SelectionChangedListener;

/** Main screen of the send wizard: recipients, duration, message and destination,
 * plus settings and info buttons. */
public class ConfiguratorFragment extends BrirotoFragment implements EventListener, SelectionChangedListener {

    /**
     * Time of day with abbreviated names, used only for the absolute share-until text.
     */
    private final static int dateFormatFlags = (DateUtils.FORMAT_SHOW_TIME) | (DateUtils.FORMAT_ABBREV_ALL);

    private View sendMenuItem;
    private View cancelMenuItem;
    private TextView shareUntilView;
    /**
     * Static, so the label loaded in onViewCreated is shared by every instance of the class.
     */
    private static String shareUntilLabel;
    private GTimerView timePicker;
    /**
     * Set once the GPS preference dialog has been shown, so later trySend calls skip that check
     * for the life of this retained instance.
     */
    private boolean permissionRequested;
    /**
     * Set once the nickname prompt has been shown, so a re-entered trySend proceeds even if the
     * nickname is still empty.
     */
    private boolean nicknamePrompted;

    /**
     * Current duration in milliseconds as shown on screen; -1 until onResume or the inline timer
     * sets it, and read by updateShareUntil.
     */
    int duration = -1;


    public ConfiguratorFragment() {
    }

    /**
     * Inflates with a null root, so the layout's root parameters are not resolved against the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stats
        FlowLogger.logMethod(getClass(), new Object[]{inflater, container, savedInstanceState});

        // Inflate
        return inflater.inflate(R.layout.briroto_fragment_configurator, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get controls
        View recipientsView = view.findViewById(R.id.briroto_layout_recipients);
        // May be null in layouts that lack it; both this view and the time picker are null-checked
        // before use.
        View durationView = view.findViewById(R.id.briroto_layout_duration_land);
        View messageView = view.findViewById(R.id.briroto_layout_message);
        View destinationView = view.findViewById(R.id.briroto_layout_destination);
        timePicker = (GTimerView)view.findViewById(R.id.briroto_configurator_time_picker);
        shareUntilLabel = getResources().getString(R.string.briroto_configurator_share_until);

        // Get action bar
        sendMenuItem = getActivity().findViewById(R.id.briroto_text_menuitem_send);
        cancelMenuItem = getActivity().findViewById(R.id.briroto_action_bar_cancel);

        // Hookup listeners
        int flags = getG().getFlags();
        if (0 == (flags & 0x1)) {
            recipientsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BrirotoSendWizard)getActivity()).setFragment(new RecipientsFragment());
                }
            });
        }
        // Hookup listeners
        if (0 == (flags & 0x1000)) {
            if (null != durationView) {
                durationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BrirotoSendWizard)getActivity()).setFragment(getG().createTimerView());
                    }
                });
            }
            if (null != timePicker) {
                timePicker.setOnDurationChangedListener(new DurationListener() {
                    @Override
                    public void onDurationChanged(GTimerView timePicker, int duration) {
                        // Writing to both the field and the request keeps the share-until text and
                        // the submitted ticket in step.
                        ConfiguratorFragment.this.duration = duration;
                        updateShareUntil();
                        getG().getTicketBuilder().duration = ConfiguratorFragment.this.duration;
                    }
                });
            }
        }
        // Hiding takes precedence: when 0x40 is set, the 0x10 bit is never checked.
        if (0 != (flags & 0x40)) {
            messageView.setVisibility(View.GONE);
        } else if (0 == (flags & 0x10)) {
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BrirotoSendWizard)getActivity()).setFragment(new MessageFragment());
                }
            });
        }
        if (0 != (flags & 0x400)) {
            destinationView.setVisibility(View.GONE);
        } else if (0 == (flags & 0x100)) {
            destinationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BrirotoSendWizard)getActivity()).setFragment(new DestinationFragment());
                }
            });
        }

        // Hookup permanent settings button
        view.findViewById(R.id.briroto_button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BrirotoSendWizard)getActivity()).setFragment(new SettingsFragment());
            }
        });

        // Hookup permanent info button
        view.findViewById(R.id.briroto_button_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getG().pushDialog(new InfoDialog());
            }
        });

        // Hookup contact picker
        ContactPickerInline inline = (ContactPickerInline)view.findViewById(R.id.briroto_contact_picker_inline);
        // This fragment is told of selection changes, so the send item can be re-evaluated.
        inline.setRecipientListener(this);
        inline.setTicketBuilder(getG().getTicketBuilder());

        // Hookup menu items
        cancelMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {

        // Must have base method
        super.onResume();

        // Take request params
        ShareRequest request = getG().getTicketBuilder();

        // Default duration to 15 minutes
        if (!getG().isModifyMode() && (0 > request.duration)) {
            // New tickets default to 15 * 60 * 1000 = 900000 ms. In modify mode a negative value
            // is left alone, so the remaining time can be computed from the ticket below.
            request.duration = 15 * 60 * 1000;
        }

        // Get duration if possible
        if (getG().isModifyMode() && (-1 == request.duration)) {
            long now = getG().getSession().getTime();
            long end = request.getTicket().getExpireTime();
            duration = (end > now) ? (int)(end - now) : 0;
        } else {
            // Any non-positive request duration shows as 0.
            duration = (0 < request.duration) ? request.duration : 0;
        }

        // Show values
        shareUntilView = (TextView)getView().findViewById(R.id.briroto_configurator_share_until);
        TextView msgView = (TextView)getView().findViewById(R.id.briroto_text_message);
        TextView whereView = (TextView)getView().findViewById(R.id.briroto_text_destination);
        TextView whenView = (TextView)getView().findViewById(R.id.briroto_text_duration);

        // Synchronize contact picker
        if (0 < request.invites.size()) {
            // The picker is reset from the ticket on its next global layout. The listener then
            // removes itself, so the reset runs once per resume.
            final ContactPickerInline piker = (ContactPickerInline)getView().findViewById(R.id.briroto_contact_picker_inline);
            piker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    piker.resetFromTicket();
                    piker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }

        // Update picker
        if (null != timePicker) {
            timePicker.setDurationMode(duration);
        }

        // Update duration absolute display
        if (null != shareUntilView) {
            updateShareUntil();
        }

        // Update duration text
        if (null != whenView) {
            // Get duration if possible
            long duration = 0;
            // Same rule as the field above, recomputed as a long for the text display.
            if (getG().isModifyMode() && (-1 == request.duration)) {
                long now = getG().getSession().getTime();
                long end = request.getTicket().getExpireTime();
                if (end > now) {
                    duration = end - now;
                }
            } else if (0 < request.duration) {
                duration = request.duration;
            }

            // Round up to the next minute
            duration += 59999L;

            // Get values from duration
            final long MILLIS_IN_MIN = 60000L;
            final long MILLIS_IN_HOUR = 60L * MILLIS_IN_MIN;
            final long MILLIS_IN_DAY = 24L * MILLIS_IN_HOUR;
            // For 900000 ms the rounded value 959999 gives 0 days, 0 hours and 15 minutes, so the
            // text reads "15 Minutes".
            int days = (int)(duration / MILLIS_IN_DAY);
            int hours = (int)(duration / MILLIS_IN_HOUR) % 24;
            int minutes = (int)(duration / MILLIS_IN_MIN) % 60;

            // Generate text
            StringBuilder text = new StringBuilder();
            if (0 < days) {
                text.append(days + ((1 == days) ? " Day" : " Days"));
            }
            if (0 < hours) {
                String comma = (0 < text.length()) ? ", " : "";
                text.append(comma + hours + ((1 == hours) ? " Hour" : " Hours"));
            }
            // In modify mode minutes are always shown: 3600000 ms reads "1 Hour, 0 Minutes", and
            // an expired ticket reads "0 Minutes".
            if (0 < minutes || getG().isModifyMode()) {
                String comma = (0 < text.length()) ? ", " : "";
                text.append(comma + minutes + ((1 == minutes) ? " Minute" : " Minutes"));
            }
            // Reached only outside modify mode, when the duration rounds down to 0 minutes.
            if (0 >= text.length()) {
                text.append("An Instant");
            }
            SendUtils.setTextIfChanged(whenView, text.toString());
        }

        // Update message text
        if (!PhoneUtil.isEmpty(request.message)) {
            SendUtils.setTextIfChanged(msgView, request.message);
        } else {
            SendUtils.setTextResIfChanged(msgView, R.string.briroto_configurator_message_hint);
        }

        // Update destination text
        if (null != request.destination && request.destination.hasLocation()) {
            if (!PhoneUtil.isEmpty(request.destination.getName())) {
                SendUtils.setTextIfChanged(whereView, request.destination.getName());
            } else {
                SendUtils.setTextResIfChanged(whereView, R.string.briroto_configurator_destination_no_name);
            }
        } else {
            SendUtils.setTextResIfChanged(whereView, R.string.briroto_configurator_destination_hint);
        }

        // Register for events
        if (!isSynced()) {
            getG().getSession().addListener(this);
        }

        // Synchronize send button
        updateSendMenuItem();
    }

    @Override
    public void onPause(){
        super.onPause();
        getG().getSession().removeListener(this);
    }

    /**
     * False whenever the session or its ticket store is missing, which keeps the send item
     * disabled.
     */
    private boolean isSynced() {
        BrirotoClient session = getG().getSession();
        if (null != session) {
            TicketStore store = session.getTicketStore();
            if (null != store) {
                return store.isSynced();
            }
        }
        return false;
    }

    /**
     * Re-evaluated on resume, on sync events and on selection changes. The label reads not-synced,
     * update or send, in that order of priority.
     */
    void updateSendMenuItem() {
        if (null != sendMenuItem) {
            // Check if can send
            boolean canSend = false;
            ShareRequest request = getG().getTicketBuilder();
            if (null != request.invites && 0 < request.invites.size() && isSynced()) {
                canSend = true;
            }

            // Set availability
            sendMenuItem.setEnabled(canSend);
            ((TextView)sendMenuItem).setText(!isSynced() ? R.string.briroto_configurator_menuitem_not_synced : (getG().isModifyMode() ? R.string.briroto_configurator_menuitem_update : R.string.briroto_configurator_menuitem_send));
            if (canSend) {
                ((TextView)sendMenuItem).setTextColor(Color.WHITE);
                // Background swaps keep the view's padding so the button does not shift when its
                // state changes.
                SendUtils.setBackgroundResourceKeepPadding(sendMenuItem, R.drawable.briroto_send_button);
                sendMenuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSendClicked();
                    }
                });
            } else {
                ((TextView)sendMenuItem).setTextColor(Color.LTGRAY);
                SendUtils.setBackgroundResourceKeepPadding(sendMenuItem, R.drawable.briroto_send_button_disabled);
                // The listener is cleared as well as the item being disabled, so a tap cannot
                // reach onSendClicked.
                sendMenuItem.setOnClickListener(null);
            }
        }
    }

    /**
     * End time is session time plus duration. For example, a 900000 ms duration shows the label
     * followed by the time 15 minutes after the session clock. This uses shareUntilView found in
     * onResume and the label loaded in onViewCreated.
     */
    final void updateShareUntil() {
        BrirotoClient session = getG().getSession();

        // Get absolute time
        long when = session.getTime() + duration;

        // Generate absolute time text
        String shareUntilDisplay = shareUntilLabel + " " + DateUtils.formatDateTime(getActivity(), when, dateFormatFlags);

        // Display
        shareUntilView.setText(shareUntilDisplay);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action-bar send item is visible only while this fragment is started and is hidden
        // again in onStop.
        SendUtils.setVisibilityIfChanged(sendMenuItem, View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        SendUtils.setVisibilityIfChanged(sendMenuItem, View.INVISIBLE);
    }

    final void onSendClicked() {
        // Send ticket if needed
        ShareRequest request = getG().getTicketBuilder();
        // Modify mode submits at once; new tickets first go through the checks in trySend.
        if (ShareMode.Modify == request.mode) {
            finishModifying();
        } else {
            // Start sending
            trySend();
        }
    }

    /**
     * Each check that shows a dialog returns early. The GPS and nickname dialogs call trySend
     * again on completion, and their flags keep each of those prompts to one showing, so the chain
     * ends in finishSending.
     */
    final void trySend() {
        // Check if we must show location permission dialog
        if (LocationRequiredDialog.showLocationRequiredIfNeeded(getActivity())) {
            return;
        }

        // Check GPS preference
        if (!permissionRequested && GpsPreferredDialog.showGpsPreferredIfNeeded(getActivity(), new GpsPreferredListener() {
            @Override
            public void onSendSelected() {
                trySend();
            }
        })) {
            permissionRequested = true;
            return;
        }

        // Nickname not set? Prompt for it
        if (!nicknamePrompted) {
            // Check if the user has an empty nickname
            boolean hasNickname = true;
            // A missing member list or self entry counts as having a nickname, so no prompt is
            // shown.
            MemberList list = getG().getSession().getMembers();
            if (null != list) {
                Member user = list.getSelf();
                if (null != user && PhoneUtil.isEmpty(user.getNickname())) {
                    hasNickname = false;
                }
            }

            // No? Prompt and proceed
            if (!hasNickname) {
                nicknamePrompted = true;
                new NicknameDialog(new NicknameListener() {
                    @Override
                    public void onNicknameDone() {
                        trySend();
                    }
                }).show(getFragmentManager(), "DialogSetNickname");
                return;
            }
        }

        // Finish sending
        finishSending();
    }

    /**
     * Hands the ticket to the controller, then closes this screen through back navigation.
     */
    private void finishSending() {
        // Start sending
        getG().submitTicket();
        // Finish UI
        getActivity().onBackPressed();
    }

    /**
     * Submits the edited request the same way as a new ticket.
     */
    private void finishModifying() {
        // Start modifying
        getG().submitTicket();
        // Finish UI
        getActivity().onBackPressed();
    }

    /**
     * Event type 1 with bit 0x80 set in the code is treated as the end of loading. The listener is
     * removed and the send item refreshed so it can become enabled.
     */
    @Override
    public void onEvent(BrirotoClient session, int eventType, int eventCode, Object extra) {
        // If we are still loading then check if we are done
        if ((1 == eventType) && (0 != (0x80 & eventCode))) {
            // Ok, enough watching. Stop listening
            getG().getSession().removeListener(this);

            // Update send menu item
            updateSendMenuItem();
        }
    }

    /**
     * Called by the inline contact picker whenever recipients change.
     */
    @Override
    public void onSelectionChanged() {
        // Update send action
        updateSendMenuItem();
    }
}

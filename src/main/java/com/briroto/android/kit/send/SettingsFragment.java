/*
 * Settings screen for the current member's nickname and photo plus two toggles, speed sharing and
 * the setting stored as mode 2, each with a help text that expands on tap. Nickname editing and
 * photo picking are wired only when bit 65536 of getG().getFlags() is clear; otherwise the name
 * field is disabled. onResume fills the views from the session and member and registers as the
 * member's listener, onPause saves the nickname and unregisters, and onEvent refreshes the name
 * while registered. The nickname is saved on focus loss, on an editor action, on Enter and on
 * pause, each through saveNickname, which writes only when the trimmed text differs.
 */
package com.briroto.android.kit.send;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.briroto.android.api.EventListener;
import com.briroto.android.api.BrirotoClient;
import com.briroto.android.api.Member;
import com.briroto.android.api.R;
import com.briroto.android.api.UserSettings;
import com.briroto.android.events.FlowLogger;
import com.briroto.android.hal.PhoneUtil;
import com.briroto.android.kit.send.avatar.ListenerEventNames;
import com.briroto.android.kit.send.controls.Photo;
import com.briroto.android.net.Logger;

public class SettingsFragment extends BrirotoFragment implements EventListener {
    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlowLogger.logMethod(getClass(), new Object[]{inflater, container, savedInstanceState});
        return inflater.inflate(R.layout.briroto_fragment_settings, null);
    }

    @Override // android.support.v4.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText nameTextView = (EditText) view.findViewById(R.id.briroto_edit_name);
        // Bit 65536 set leaves the photo without its edit hint and click handler and disables the
        // name field.
        if ((65536 & getG().getFlags()) == 0) {
            ((Photo) view.findViewById(R.id.briroto_photo)).setText(R.string.briroto_tap_to_edit);
            view.findViewById(R.id.briroto_photo).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    // pushDialog puts the avatar picker ahead of any queued dialog.
                    SettingsFragment.this.getG().pushDialog(new DialogAvatarPicker());
                }
            });
            nameTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override // android.view.View.OnFocusChangeListener
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        SettingsFragment.this.saveNickname();
                    }
                }
            });
            nameTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override // android.widget.TextView.OnEditorActionListener
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // actionId masked with 255 is the IME action; any action other than 0, the
                    // unspecified one, saves the name.
                    if ((actionId & 255) != 0) {
                        SettingsFragment.this.saveNickname();
                    }
                    // Returning false leaves the event unconsumed, so the editor's default
                    // handling still runs.
                    return false;
                }
            });
            nameTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override // android.view.View.OnKeyListener
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down half of Enter saves, so one press saves once rather than
                    // on both down and up.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_ENTER == keyCode) {
                        SettingsFragment.this.saveNickname();
                    }
                    return false;
                }
            });
        } else {
            nameTextView.setEnabled(false);
        }
        ((ToggleButton) view.findViewById(R.id.briroto_toggle_settings_broadcast_speed)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override // android.widget.CompoundButton.OnCheckedChangeListener
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserSettings userSettings = SettingsFragment.this.getG().getSession().getSettings();
                if (userSettings != null) {
                    // Without user settings the toggle changes on screen but nothing is stored.
                    userSettings.allowSpeedSharing(isChecked);
                }
            }
        });
        ((ToggleButton) view.findViewById(R.id.briroto_toggle_expire_on_arrival)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override // android.widget.CompoundButton.OnCheckedChangeListener
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserSettings userSettings = SettingsFragment.this.getG().getSession().getSettings();
                if (userSettings != null) {
                    // Checked stores mode 2 and unchecked mode 1; onResume reads the toggle back
                    // as checked only when the mode equals 2.
                    userSettings.setMode(isChecked ? 2 : 1);
                }
            }
        });
        view.findViewById(R.id.briroto_layout_broadcast_speed).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                View description = SettingsFragment.this.getView().findViewById(R.id.briroto_text_broadcast_speed_help);
                // Any state other than VISIBLE, such as GONE, counts as collapsed, so a tap opens
                // it, and the arrow image is switched in the same step.
                boolean isCollapsed = description.getVisibility() != View.VISIBLE;
                SendUtils.setVisibilityIfChanged(description, isCollapsed ? View.VISIBLE : View.GONE);
                ((ImageView) SettingsFragment.this.getView().findViewById(R.id.briroto_image_broadcast_speed)).setImageResource(isCollapsed ? R.drawable.briroto_help_expand : R.drawable.briroto_help_collapse);
            }
        });
        view.findViewById(R.id.briroto_layout_expire_on_arrival).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                View description = SettingsFragment.this.getView().findViewById(R.id.briroto_text_expire_on_arrival_help);
                boolean isCollapsed = description.getVisibility() != View.VISIBLE;
                SendUtils.setVisibilityIfChanged(description, isCollapsed ? View.VISIBLE : View.GONE);
                ((ImageView) SettingsFragment.this.getView().findViewById(R.id.briroto_image_expire_on_arrival)).setImageResource(isCollapsed ? R.drawable.briroto_help_expand : R.drawable.briroto_help_collapse);
            }
        });
    }

    @Override // android.support.v4.app.Fragment
    public void onResume() {
        super.onResume();
        // Views are refreshed on every resume so changes made while paused, such as in the avatar
        // picker, show up.
        populateNickname();
        refreshPhoto();
        UserSettings userSettings = getG().getSession().getSettings();
        if (userSettings != null) {
            ((ToggleButton) getView().findViewById(R.id.briroto_toggle_settings_broadcast_speed)).setChecked(userSettings.isSharingSpeed());
            ((ToggleButton) getView().findViewById(R.id.briroto_toggle_expire_on_arrival)).setChecked(userSettings.getMode() == 2);
        }
        Member currentUser = getG().getCurrentUser();
        if (currentUser != null) {
            // Registration here pairs with removal in onPause, so events from the member reach
            // onEvent only while the screen is resumed.
            currentUser.addListener(this);
            Photo photo = (Photo) getView().findViewById(R.id.briroto_photo);
            photo.setProgress(currentUser);
        }
    }

    @Override // android.support.v4.app.Fragment
    public void onPause() {
        super.onPause();
        // Saving before unregistering keeps a typed name from being lost when the screen leaves
        // without a focus change.
        saveNickname();
        Member currentUser = getG().getCurrentUser();
        if (currentUser != null) {
            currentUser.removeListener(this);
        }
    }

    @Override // android.support.v4.app.Fragment
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Resources resources = getResources();
        View contentView = getView().findViewById(R.id.briroto_layout_settings);
        // Padding is read again from resources so the dialog dimensions for the new configuration
        // apply.
        contentView.setPadding(resources.getDimensionPixelSize(R.dimen.briroto_dialog_pad_left), resources.getDimensionPixelSize(R.dimen.briroto_dialog_pad_top), resources.getDimensionPixelSize(R.dimen.briroto_dialog_pad_right), resources.getDimensionPixelSize(R.dimen.briroto_dialog_pad_bottom));
    }

    protected void refreshPhoto() {
        Photo photo = (Photo) getView().findViewById(R.id.briroto_photo);
        photo.setTextVisibility(0);
        photo.setEnabled(true);
    }

    @Override // com.briroto.android.api.EventListener
    public void onEvent(BrirotoClient client, int type, int events, Object data) {
        Logger.log(1, "ActivitySettings.eventsOccurred - " + ListenerEventNames.describeEvents(client, type, events, data));
        // Only type 3 events with bit 1 set reload the name; all events are logged first.
        if (3 == type && (1 & events) != 0) {
            populateNickname();
        }
    }

    void populateNickname() {
        Member user = getG().getCurrentUser();
        if (user != null) {
            TextView nameTextView = (TextView) getView().findViewById(R.id.briroto_edit_name);
            // A null nickname shows as an empty field through safeString.
            SendUtils.setTextIfChanged(nameTextView, PhoneUtil.safeString(user.getNickname()));
        }
    }

    void saveNickname() {
        Member user = getG().getCurrentUser();
        if (user != null) {
            TextView nameTextView = (TextView) getView().findViewById(R.id.briroto_edit_name);
            // Surrounding whitespace is dropped before comparing, so "Ann " against a stored "Ann"
            // triggers no update; the value passed on with flag 1 is the trimmed text.
            String newName = nameTextView.getText().toString().trim();
            if (!PhoneUtil.isEqual(newName, user.getNickname())) {
                getG().updateNickname(newName, 1);
            }
        }
    }
}

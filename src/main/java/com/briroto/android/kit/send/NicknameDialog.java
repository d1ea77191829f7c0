/*
 * Shows an edit box prefilled with the user's current nickname. Its button stores the trimmed text
 * as the user's name through setNamedImage with a null image, then calls the listener and
 * dismisses. The member list and self member are looked up again at click time, and both lookups
 * skip silently when either is missing.
 */
package com.briroto.android.kit.send;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.briroto.android.api.Member;
import com.briroto.android.api.MemberList;
import com.briroto.android.api.R;
import com.briroto.android.hal.PhoneUtil;

/** Dialog for setting the user's own nickname before sending a ticket. */
public class NicknameDialog extends DialogBase {

    /**
     * Callback that resumes the send flow; when null, the dialog only saves and closes.
     */
    NicknameListener listener;

    public NicknameDialog(NicknameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inflateLayout(R.layout.briroto_dialog_set_nickname);
        setDialogTitle(R.string.briroto_set_nickname_title);

        // Take current name if present
        MemberList list = getG().getSession().getMembers();
        if (null != list) {
            Member user = list.getSelf();
            if (null != user) {
                EditText edit = (EditText)findContentView(R.id.briroto_edit_name);
                edit.setText(PhoneUtil.safeString(user.getNickname()));
            }
        }

        // Add listener for proceeding with sending
        Button button = getButton(ButtonId.Button_1);
        SendUtils.setTextResIfChanged(button, R.string.briroto_set_nickname_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set nickname
                MemberList list = getG().getSession().getMembers();
                if (null != list) {
                    Member user = list.getSelf();
                    if (null != user) {
                        EditText edit = (EditText)findContentView(R.id.briroto_edit_name);
                        // Leading and trailing spaces are trimmed, so a name of only spaces is
                        // stored as an empty string.
                        user.setNamedImage(edit.getText().toString().trim(), null);
                    }
                }

                // Start sending
                if (null != listener) {
                    // Called before dismiss, so the resumed send runs while this dialog is still
                    // showing.
                    listener.onNicknameDone();
                }
                dismiss();
            }
        });
    }
}

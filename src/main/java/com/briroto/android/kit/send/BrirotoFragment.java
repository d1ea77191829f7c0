/*
 * Resolves the SendController that the send screens work against: from the hosting ActivityBase
 * when there is one, otherwise from the "key" string extra of the activity's intent. Instances are
 * retained across configuration changes.
 */
package com.briroto.android.kit.send;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.briroto.android.hal.PhoneUtil;

public class BrirotoFragment extends Fragment {

    public BrirotoFragment() {
        setRetainInstance(true);
    }

    public SendController getG() {
        FragmentActivity activity = getActivity();
        if (null != activity) {
            if (activity instanceof ActivityBase) {
                return ((ActivityBase)activity).getG();
            } else {
                Intent intent = activity.getIntent();
                if (null != intent) {
                    String key = intent.getStringExtra("key");
                    if (!PhoneUtil.isEmpty(key)) {
                        return SendController.getInstance(key);
                    }
                }
            }
        }
        // Null when the fragment is detached, or when the intent or its key extra is missing or
        // empty.
        return null;
    }
}

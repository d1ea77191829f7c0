/*
 * Callback that NicknameDialog invokes after saving the nickname, so that sending can resume.
 */
package com.briroto.android.kit.send;

public interface NicknameListener {
    void onNicknameDone();
}

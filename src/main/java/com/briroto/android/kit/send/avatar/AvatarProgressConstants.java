/*
 * Integer codes for where an avatar image comes from and which step its update has reached.
 * AvatarProgress stores one source and one state, compares them to decide when to notify
 * listeners, maps them to names in toString and uses the states in isBusy.
 */
package com.briroto.android.kit.send.avatar;

import com.briroto.android.api.BrirotoEvents;

public class AvatarProgressConstants extends BrirotoEvents
{
    /**
     * Stage values from 0 to 4.
     */
    public static final int STAGE_0 = 0;
    public static final int STAGE_1 = 1;
    public static final int STAGE_2 = 2;
    public static final int STAGE_3 = 3;
    public static final int STAGE_4 = 4;

    /**
     * Sources of the avatar image.
     */
    public static final int SOURCE_UNDEFINED = STAGE_0;
    public static final int SOURCE_MANUAL = STAGE_1;
    public static final int SOURCE_CAMERA = STAGE_2;
    public static final int SOURCE_GALLERY = STAGE_3;
    public static final int SOURCE_CANNED = STAGE_4;
    /**
     * Values continue past SOURCE_CANNED: FACEBOOK is 1 + 4 = 5 and TWITTER is 2 + 4 = 6, so all
     * seven sources stay distinct, as the switch in AvatarProgress.toString requires.
     */
    public static final int SOURCE_FACEBOOK = STAGE_1 + SOURCE_CANNED;
    public static final int SOURCE_TWITTER = STAGE_2 + SOURCE_CANNED;

    /**
     * States of the avatar progress, from IDLE to FAILED.
     */
    public static final int STATE_IDLE = STAGE_0;
    public static final int STATE_LOGGING_IN = STAGE_1;
    public static final int STATE_DOWNLOADING_URL = STAGE_2;
    public static final int STATE_DOWNLOADING_IMAGE = STAGE_3;
    public static final int STATE_UPLOADING_AVATAR = STAGE_4;
    /**
     * Likewise 1 + 4 = 5, then SUCCESS is 6 and FAILED is 7, so states run from 0 to 7. isBusy
     * treats 2 to 5 as busy and 0, 1, 6 and 7 as not busy.
     */
    public static final int STATE_DOWNLOADING_AVATAR = STAGE_1 + STATE_UPLOADING_AVATAR;
    public static final int STATE_SUCCESS = STAGE_2 + STATE_UPLOADING_AVATAR;
    public static final int STATE_FAILED = STAGE_3 + STATE_UPLOADING_AVATAR;

    /**
     * Flag values.
     */
    public static final int FLAG_ONE = 1;
    /**
     * Each flag is a single power of two, so any set of them can be combined in one mask with a
     * bitwise OR and tested separately with AND.
     */
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_16384 = 16384;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_131072 = 131072;
    public static final int FLAG_262144 = 262144;
}

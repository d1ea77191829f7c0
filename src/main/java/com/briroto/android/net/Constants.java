/*
 * Holds int and long constants for the session code and adds no methods; as a subclass of
 * BrirotoFlags, that class's static members can also be reached through this class name.
 */
package com.briroto.android.net;

import com.briroto.android.api.BrirotoFlags;

/**
 * Session related constants.
 */
public class Constants extends BrirotoFlags
{
    public static final int ENCODING_DEFAULT = 0;

    public static final int ORDINAL_1 = 1;
    public static final int ORDINAL_2 = 2;
    public static final int ORDINAL_3 = 3;
    public static final int ORDINAL_4 = 4;

    public static final int CHOICE_1 = 1;
    public static final int CHOICE_2 = 2;

    public static final int STAGE_0 = 0;
    public static final int STAGE_1 = 1;
    public static final int STAGE_2 = 2;
    public static final int STAGE_3 = 3;

    public static final int STEP_0 = 0;
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;
    public static final int STEP_3 = 3;

    /**
     * Past OPTION_0, each value is a distinct power of two, so options combine with bitwise OR and
     * are tested with AND, e.g. OPTION_1 | OPTION_4 = 5.
     */
    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_4 = 4;
    public static final int OPTION_8 = 8;

    public static final int STATUS_0 = 0;
    public static final int STATUS_1 = 1;
    public static final int STATUS_2 = 2;

    /**
     * Same bit layout as the OPTION group, e.g. FLAG_2 | FLAG_8 = 10.
     */
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;

    public static final int VALUE_11 = 11;

    public static final int VALUE_4 = 4;

    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;

    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;

    /** Keys offset from bit 48. */
    public static final long KEY_BASE = 1L  << 48;
    /**
     * KEY_BASE is 2^48 = 281474976710656, above any int value; KEY_NEXT and KEY_NEXT_ALIAS both
     * equal 281474976710657, so the two compare equal.
     */
    public static final long KEY_NEXT = KEY_BASE + 1;
    public static final long KEY_NEXT_ALIAS = KEY_BASE + 1;
    public static final long KEY_SECOND = KEY_BASE + 2;
}

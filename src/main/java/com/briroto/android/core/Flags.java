/*
 * Integer constants shared across the SDK, grouped by prefix into states, single-bit flags and
 * modes, and reached through subclasses such as FlagSet. Several names within a group share one
 * value (STATE_A and STATE_D are both 4, STATE_B and STATE_G are both 1), so a comparison cannot
 * tell those names apart.
 */
package com.briroto.android.core;

/**
 * <code>Flags</code> holds integer constants shared by various SDK objects.
 */
public class Flags
{
    public static final int STATE_F        = 0;

    public static final int STATE_A        = 4;

    public static final int STATE_B        = 1;

    public static final int STATE_C        = 2;

    public static final int STATE_E        = 3;

    public static final int STATE_D        = 4;

    public static final int STATE_G        = 1;

    public static final int ERROR          = 5;

    public static final int INFO           = 1;

    /**
     * Each FLAG_ value is a distinct single bit from 0x01 to 0x40, so several can be combined with
     * | and tested with & without overlapping.
     */
    public static final int FLAG_I        = 0x04;

    public static final int FLAG_G        = 0x01;

    public static final int FLAG_H        = 0x02;

    public static final int FLAG_K        = 0x10;

    public static final int FLAG_J        = 0x08;

    public static final int FLAG_M       = 0x40;

    public static final int FLAG_L       = 0x20;

    public static final int NONE           = 7;

    public static final int MODE_W  = 0x00;

    public static final int MODE_X  = 0x01;

    public static final int MODE_Y  = 0x02;

    public static final int MODE_U  = 0x06;

    public static final int MODE_Z  = 0x03;

    public static final int MODE_N          = 0x01;

    public static final int MODE_O          = 0x02;

    public static final int MODE_T          = 0x04;

    public static final int MODE_Q          = 0x04;

    public static final int MODE_P          = 0x03;

    public static final int MODE_R          = 0x02;

    public static final int MODE_S          = 0x03;

    /**
     * NO_VALUE is -1, which is below every other constant here.
     */
    public static final int NO_VALUE        = -1;



}

/*
 * Event codes run consecutively from 65537 and so all exceed 65535; FavoritesManagerImpl sends
 * FAVORITE_CHANGED as the event type with FAVORITE_ADDED, FAVORITE_REMOVED or FAVORITE_MOVED as
 * the detail.
 */
package com.briroto.android.net;

/**
 * Event codes and detail flags.
 */
public class EventCodes
{
    public static final int EVENT_65537 = 65537;
    public static final int EVENT_65538 = 65538;
    public static final int EVENT_65539 = 65539;
    public static final int EVENT_65540 = 65540;

    public static final int EVENT_65541 = 65541;
    public static final int FAVORITE_CHANGED = 65542;

    public static final int EVENT_65543 = 65543;

    public static final int PAIR_FIRST = 1;
    public static final int PAIR_SECOND = 2;

    /**
     * BIT_n equals 1 << n, covering the sixteen low bits from 1 through 32768.
     */
    public static final int BIT_0 = 1;
    public static final int BIT_1 = 2;
    public static final int BIT_2 = 4;
    public static final int BIT_3 = 8;
    public static final int BIT_4 = 16;
    public static final int BIT_5 = 32;
    public static final int BIT_6 = 64;
    public static final int BIT_7 = 128;
    public static final int BIT_8 = 256;
    public static final int BIT_9 = 512;
    public static final int BIT_10 = 1024;
    public static final int BIT_11 = 2048;
    public static final int BIT_12 = 4096;
    public static final int BIT_13 = 8192;
    public static final int BIT_14 = 16384;
    public static final int BIT_15 = 32768;

    public static final int TRIPLE_FIRST = 1;
    public static final int TRIPLE_SECOND = 2;
    public static final int TRIPLE_THIRD = 3;

    public static final int SINGLE_FIRST = 1;

    /**
     * FAVORITE_ALL is 7, the OR of the three favorite details (1 | 2 | 4), so detail &
     * FAVORITE_ALL is nonzero for any of them.
     */
    public static final int FAVORITE_ADDED = 1;
    public static final int FAVORITE_REMOVED = 2;
    public static final int FAVORITE_MOVED = 4;
    public static final int FAVORITE_ALL = 7;

    public static final int MASK_1 = 1;
    public static final int MASK_2 = 2;
    public static final int MASK_4 = 4;
    public static final int MASK_8 = 8;
    public static final int MASK_16 = 16;
}

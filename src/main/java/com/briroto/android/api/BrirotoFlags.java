/*
 * Groups of int constants, which BrirotoEvents and BrirotoStatus inherit unchanged, so each
 * constant reads the same under all three class names. The STATUS group is a run of consecutive
 * values, not bits. The FLAG, MODE, EVENT, TYPE, KIND, STATE and ACTION groups hold single powers
 * of two that combine with OR and are tested with AND, and a few masks are precombined.
 */
package com.briroto.android.api;

/**
 * Integer constants and bit flags shared by the API.
 */
public class BrirotoFlags {
    ///////////////////
    // Sequential status values
    ///////////////////

    public static final int STATUS_NONE         = 1;
    /**
     * Values run from STATUS_NONE at 1 to STATUS_INVALID at 10 with no gaps. None of them is 0, so
     * an int left at its default matches no status. OR-ing two statuses gives another status
     * rather than a set, e.g. 2 | 4 = 6, which is STATUS_SUSPENDED.
     */
    public static final int STATUS_NEW          = 2;
    public static final int STATUS_ACTIVE       = 3;
    public static final int STATUS_VIEWED       = 4;
    public static final int STATUS_ACK          = 5;
    public static final int STATUS_SUSPENDED    = 6;
    public static final int STATUS_COMPLETE     = 7;
    public static final int STATUS_ERROR        = 8;
    public static final int STATUS_PAUSED       = 9;
    public static final int STATUS_INVALID      = 10;

    ///////////////////
    // Single-bit flags and combined masks
    ///////////////////

    public static final int FLAG_1              = 1;
    /**
     * Every power of two from 2^0 (FLAG_1) to 2^24 (FLAG_16777216) has its own constant, 25 in
     * all, each a single bit within a positive int.
     */
    public static final int FLAG_2              = 2;
    public static final int FLAG_4              = 4;
    public static final int FLAG_8              = 8;
    public static final int FLAG_16             = 16;
    public static final int FLAG_32             = 32;
    public static final int FLAG_64             = 64;
    public static final int FLAG_128            = 128;
    public static final int FLAG_256            = 256;
    public static final int FLAG_512            = 512;
    public static final int FLAG_1024           = 1024;
    public static final int FLAG_2048           = 2048;
    public static final int FLAG_4096           = 4096;
    public static final int FLAG_8192           = 8192;
    public static final int FLAG_16384          = 16384;
    public static final int FLAG_32768          = 32768;
    public static final int FLAG_65536          = 65536;
    public static final int FLAG_131072         = 131072;
    public static final int FLAG_262144         = 262144;
    public static final int FLAG_524288         = 524288;
    public static final int FLAG_1048576        = 1048576;
    public static final int FLAG_2097152        = 2097152;
    public static final int FLAG_4194304        = 4194304;
    public static final int FLAG_8388608        = 8388608;
    /**
     * FLAGS_MASK_LOW leaves out FLAG_2048 and FLAG_4096, and neither mask covers bits above
     * FLAG_2097152. AND-ing with a mask keeps only its bits, e.g. (FLAG_1024 | FLAG_2) &
     * FLAGS_MASK_LOW = 1024.
     */
    public static final int FLAG_16777216       = 16777216;

    // FLAG_1024 | FLAG_8192 | FLAG_16384 | FLAG_32768 | FLAG_65536
    public static final int FLAGS_MASK_LOW      = 123904;

    // FLAG_131072 | FLAG_262144 | FLAG_524288 | FLAG_1048576 | FLAG_2097152
    public static final int FLAGS_MASK_HIGH     = 4063232;

    ///////////////////

    public static final int CHOICE_1            = 1;
    public static final int CHOICE_2            = 2;

    ///////////////////

    public static final int MODE_1              = 1;
    /**
     * MODE values are the four lowest bits, so any combination lies between 0 and 15.
     */
    public static final int MODE_2              = 2;
    public static final int MODE_4              = 4;
    /**
     * MODE_ALL sets all four MODE bits, and clearing one leaves the others, e.g. MODE_ALL &
     * ~MODE_2 = 13.
     */
    public static final int MODE_8              = 8;

    // MODE_1 | MODE_2 | MODE_4 | MODE_8
    public static final int MODE_ALL            = 15;

    ///////////////////

    public static final int EVENT_1             = 1;
    public static final int EVENT_2             = 2;
    public static final int EVENT_4             = 4;
    /**
     * The EVENT group has no constant for 8 or for 2048.
     */
    public static final int EVENT_16            = 16;
    public static final int EVENT_32            = 32;
    public static final int EVENT_64            = 64;
    public static final int EVENT_128           = 128;
    public static final int EVENT_256           = 256;
    public static final int EVENT_512           = 512;
    public static final int EVENT_1024          = 1024;
    public static final int EVENT_4096          = 4096;
    public static final int EVENT_8192          = 8192;
    public static final int EVENT_16384         = 16384;
    public static final int EVENT_32768         = 32768;
    public static final int EVENT_65536         = 65536;
    public static final int EVENT_131072        = 131072;
    public static final int EVENT_262144        = 262144;
    public static final int EVENT_524288        = 524288;
    public static final int EVENT_1048576       = 1048576;
    public static final int EVENT_2097152       = 2097152;
    public static final int EVENT_4194304       = 4194304;
    public static final int EVENT_8388608       = 8388608;
    public static final int EVENT_16777216      = 16777216;
    /**
     * EVENT_LAST equals EVENT_16777216, the highest event bit. EVENTS_MASK covers only EVENT_4096
     * through EVENT_65536, e.g. (EVENT_8192 | EVENT_1) & EVENTS_MASK = 8192.
     */
    public static final int EVENT_LAST          = 16777216;

    // EVENT_4096 | EVENT_8192 | EVENT_16384 | EVENT_32768 | EVENT_65536
    public static final int EVENTS_MASK         = 126976;

    public static final int MAGIC_NUMBER        = 20050418;

    ///////////////////

    public static final int TYPE_1              = 1;
    /**
     * TYPE bits are 1, 2, 16 and 32, so 4 and 8 are skipped.
     */
    public static final int TYPE_2              = 2;
    public static final int TYPE_16             = 16;
    public static final int TYPE_32             = 32;

    public static final int BASIC_FLAG          = 1;

    public static final int KIND_1              = 1;
    public static final int KIND_16             = 16;
    public static final int KIND_32             = 32;
    public static final int KIND_256            = 256;
    public static final int KIND_512            = 512;

    public static final int BASIC_OPTION        = 1;

    /**
     * STATE bits are 1, 2, 4, 8 and 32, with no 16.
     */
    public static final int STATE_1             = 1;
    public static final int STATE_2             = 2;
    public static final int STATE_4             = 4;
    public static final int STATE_8             = 8;
    public static final int STATE_32            = 32;

    ///////////////////

    public static final int ACTION_1            = 1;
    public static final int ACTION_2            = 2;
    public static final int ACTION_4            = 4;
    public static final int ACTION_8            = 8;
    public static final int ACTION_16           = 16;
    public static final int ACTION_32           = 32;
    public static final int ACTION_64           = 64;
    public static final int ACTION_256          = 256;
    public static final int ACTION_512          = 512;
    /**
     * ACTION jumps from 512 to 262144 (2^18), so it names no bit for 128 or for 1024 through
     * 131072.
     */
    public static final int ACTION_262144       = 262144;
    public static final int ACTION_524288       = 524288;
    public static final int ACTION_1048576      = 1048576;
}

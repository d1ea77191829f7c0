/*
 * Error code constants CODE_0 to CODE_13, each equal to its own number, plus methods that map a
 * code to an int name and an int category. Fields declared static final in an interface are also
 * implicitly public, so every implementer and caller sees them.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

public interface ErrorCodes extends GCommon
{
    static final int CODE_0                  = 0;

    static final int CODE_1                  = 1;

    static final int CODE_2                  = 2;

    static final int CODE_3                  = 3;

    static final int CODE_4                  = 4;

    static final int CODE_5                  = 5;

    static final int CODE_6                  = 6;

    static final int CODE_7                  = 7;

    static final int CODE_8                  = 8;

    static final int CODE_9                  = 9;

    static final int CODE_10                 = 10;

    static final int CODE_11                 = 11;

    static final int CODE_12                 = 12;

    static final int CODE_13                 = 13;

    public int toErrorName(int code);

    public int toErrorCategory(int code);
}

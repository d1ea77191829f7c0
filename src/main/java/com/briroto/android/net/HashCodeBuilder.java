/*
 * Accumulates a hash by multiplying the running value by 37 and adding each appended field,
 * starting from 17, so the order of appends changes the result.
 */
package com.briroto.android.net;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PhoneUtil;

class HashCodeBuilder implements GCommon
{
    private int prime = 37;
    private int hash  = 17;

    public HashCodeBuilder()
    {

    }

    public void appendLong(long value)
    {
        hash = hash * prime + ((int)(value ^ (value >> 32)));
    }

    public void appendFloat(float value)
    {
        hash = hash * prime + PhoneUtil.floatToIntBits(value);
    }

    public void append(int i)
    {
        hash = hash * prime + i;
    }

    public int getHashCode()
    {
        return hash;
    }
}

package com.briroto.android.net;

import com.briroto.android.api.Member;

import java.util.Comparator;

/**
 * A raw Comparator with no members of its own, implemented by the member sort comparator.
 */
interface UserComparator extends Comparator
{
}

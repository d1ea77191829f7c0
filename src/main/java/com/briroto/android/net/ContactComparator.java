package com.briroto.android.net;

import java.util.Comparator;

/**
 * A marker type that fixes the compared element type to Contact.
 */
interface ContactComparator extends Comparator
{
}

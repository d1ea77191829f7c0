package com.briroto.android.net;

import java.util.Comparator;

/**
 * Marker type for comparators over AddressInfo.
 */
interface AddressInfoComparator extends Comparator<AddressInfo>
{
}

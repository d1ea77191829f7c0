/*
 * Marker interface adding no members to the raw, untyped Comparator.
 */
package com.briroto.android.net;

import com.briroto.android.api.MemberEntry;

import java.util.Comparator;

interface EntryComparator extends Comparator {
}

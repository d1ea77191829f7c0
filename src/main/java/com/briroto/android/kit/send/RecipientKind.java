package com.briroto.android.kit.send;

/**
 * Where a recipient came from: the contact list, a contact search, or an address typed by hand.
 */
public enum RecipientKind
{
    CONTACT,
    SEARCH_CONTACT,
    MANUALLY_TYPED
}

package com.briroto.android.kit.send;

/**
 * The list a destination row came from: the recent places (listed whole or as matches of the typed
 * text) or a contact's address found by the search.
 */
enum ItemKind
{
    LIST_RECENT,
    SEARCH_LIST_RECENT,
    SEARCH_CONTACT
}

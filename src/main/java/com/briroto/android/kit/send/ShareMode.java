package com.briroto.android.kit.send;

/**
 * What a ShareRequest does with its ticket: build a new share, modify the ticket, or show an
 * incoming one (which keeps every invite and the duration).
 */
public enum ShareMode
{
    New,
    Modify,
    Incoming
}

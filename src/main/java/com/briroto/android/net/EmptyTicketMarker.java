/*
 * Declares an empty class with no fields or methods.
 */
package com.briroto.android.net;

class EmptyTicketMarker
{
}

package se.pridatra.core.request;

import java.util.Vector;

import se.pridatra.model.Place;

/**
 * The answer to a destination synchronization: the synchronized list and the destinations others
 * sent the user.
 */
final class ParseResult {

    /** The filter was updated. */
    final boolean valid;

    final boolean flag;

    /** The filter the list was made with. */
    final String filter;

    final int firstValue;

    final int secondValue;

    /** The synchronized destinations. */
    final Place[] entries;

    /** Destinations received from others. */
    final Vector places;

    ParseResult(boolean valid, boolean flag, String filter, int firstValue, int secondValue, Place[] entries, Vector places) {
        this.valid = valid;
        this.flag = flag;
        this.filter = filter;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.entries = entries;
        this.places = places;
    }
}

/*
 * Declares an empty final class with no members.
 */
package se.pridatra.android.client;

public final class ReservedHolder {
}

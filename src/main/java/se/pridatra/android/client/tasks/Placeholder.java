/*
 * Declares an empty final class with no fields or methods.
 */
package se.pridatra.android.client.tasks;

public final class Placeholder {
}

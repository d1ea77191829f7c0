/*
 * Marker interface that declares no methods.
 */
package se.pridatra.android.client.widget;

public interface Selectable {
}

package se.pridatra.android.client.actionbar;

/**
 * The platform's action bar, laid over the content; a screen may hide it to show the content
 * whole.
 */
public final class ExtendedNativeBarStyle extends NativeBarStyle {
}

package se.pridatra.android.client.actionbar;

/**
 * The title bar is the platform's action bar.
 */
public class NativeBarStyle {
}

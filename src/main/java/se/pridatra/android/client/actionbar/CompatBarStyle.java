package se.pridatra.android.client.actionbar;

/**
 * No platform action bar: the screen's layout holds its own title bar.
 */
public final class CompatBarStyle {
}

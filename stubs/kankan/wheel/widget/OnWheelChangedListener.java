package kankan.wheel.widget;

/**
 * Stand-in for the wheel widget library's OnWheelChangedListener: told when a WheelView's current
 * item changes.
 */
public interface OnWheelChangedListener {
    /** Called with the wheel and its old and new current item. */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

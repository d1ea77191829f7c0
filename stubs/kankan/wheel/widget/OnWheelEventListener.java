package kankan.wheel.widget;

/**
 * Stand-in for the wheel widget library's listener of a wheel event that carries no data (the
 * report screens fade their countdown on it). WheelView takes no such listener until a caller
 * registers one.
 */
public interface OnWheelEventListener {
    /** Called on the wheel event. */
    void onWheelEvent();
}

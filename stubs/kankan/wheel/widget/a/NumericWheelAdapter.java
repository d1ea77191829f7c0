package kankan.wheel.widget.a;

import android.content.Context;

/**
 * Stand-in for the wheel widget library's numeric adapter: a wheel of the whole numbers from
 * minValue to maxValue.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int a() {
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence e(int index) {
        if (index >= 0 && index < a()) {
            return Integer.toString(minValue + index);
        }
        return null;
    }
}

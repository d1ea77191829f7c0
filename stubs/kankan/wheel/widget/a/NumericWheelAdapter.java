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
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return Integer.toString(minValue + index);
        }
        return null;
    }
}

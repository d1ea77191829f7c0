package kankan.wheel.widget.a;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the wheel widget library's text adapter base: gives a WheelView one view a item,
 * showing the item's text, either in a plain TextView styled with the adapter's text colour and
 * size or in a layout of the caller's.
 */
public abstract class AbstractWheelTextAdapter {
    protected final Context context;
    private int textColor = 0xFF101010;
    private int textSize = 24;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /** The number of items. */
    public abstract int getItemsCount();

    /** The text of the item at index, or null when there is none. */
    public abstract CharSequence getItemText(int index);

    /** Sets the colour of the plain items' text. */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** Sets the size, in sp, of the plain items' text. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /** Sets the layout of each item (0 for a plain TextView). */
    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    /** Sets the id of the TextView, within the item layout, that shows the text. */
    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /** Makes the view of the item at index; an index out of range gives an empty one. */
    public View getItem(int index, ViewGroup parent) {
        View view;
        if (itemResourceId == 0) {
            TextView plain = new TextView(context);
            plain.setTextColor(textColor);
            plain.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            plain.setGravity(Gravity.CENTER);
            plain.setLines(1);
            view = plain;
        } else {
            view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
        }
        TextView text = itemTextResourceId != 0 ? (TextView) view.findViewById(itemTextResourceId)
                : view instanceof TextView ? (TextView) view : null;
        if (text != null) {
            CharSequence value = index >= 0 && index < getItemsCount() ? getItemText(index) : null;
            text.setText(value != null ? value : "");
        }
        return view;
    }
}

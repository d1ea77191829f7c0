package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the wheel widget library's WheelView: a small picker that shows a few of its
 * adapter's items around the current one, with the current one in the middle under the
 * foreground drawable, shaded towards the edges. Dragging moves it an item at a time, and
 * setCurrentItem(int) moves it to the chosen item; each change is told to the change listeners.
 */
public class WheelView extends LinearLayout {
    private kankan.wheel.widget.a.AbstractWheelTextAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private boolean cyclic = false;
    private boolean drawShadows = true;
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;
    private Drawable centerDrawable;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private float lastTouchY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setShadowColor(0xFF111111, 0x00AAAAAA, 0x00AAAAAA);
    }

    /** Adds a listener told of each change of the current item. */
    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /** Sets the adapter that gives the items. */
    public void setViewAdapter(kankan.wheel.widget.a.AbstractWheelTextAdapter viewAdapter) {
        adapter = viewAdapter;
        rebuild();
    }

    /** Sets how many items show at once. */
    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    /** Sets whether the wheel runs round from its last item to its first. */
    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        rebuild();
    }

    /** Sets whether the items towards the edges are shaded. */
    public void setDrawShadows(boolean shadows) {
        drawShadows = shadows;
        invalidate();
    }

    /** Sets the shading's colours, from the edge to the middle. */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[] {start, middle, end};
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    /** Sets the wheel's background drawable. */
    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /** Sets the drawable shown over the current item. */
    public void setWheelForeground(int resource) {
        centerDrawable = getContext().getDrawable(resource);
        invalidate();
    }

    /** The index of the current item. */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves the wheel to the item at index and tells the listeners. An index out of range wraps
     * round on a cyclic wheel and is ignored on another.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = wrap(index, count);
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            rebuild();
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                listener.onChanged(this, old, currentItem);
            }
        }
    }

    private static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    /** Lays out the visible items, the current one in the middle. */
    private void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemsCount();
        int first = currentItem - visibleItems / 2;
        for (int i = first; i < first + visibleItems; i++) {
            int index = cyclic && count > 0 ? wrap(i, count) : i;
            View item = adapter.getItem(index, this);
            if (index < 0 || index >= count) {
                item.setVisibility(INVISIBLE);
            }
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            addView(item);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null || getChildCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging up by an item's height brings the next item to the middle.
                int itemHeight = Math.max(1, getChildAt(0).getHeight());
                int steps = (int) ((lastTouchY - event.getY()) / itemHeight);
                if (steps != 0) {
                    lastTouchY -= steps * itemHeight;
                    int target = currentItem + steps;
                    if (!cyclic) {
                        target = Math.max(0, Math.min(adapter.getItemsCount() - 1, target));
                    }
                    setCurrentItem(target);
                }
                break;
            case MotionEvent.ACTION_UP:
                performClick();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        int itemHeight = getChildAt(0).getHeight();
        if (centerDrawable != null) {
            int center = getHeight() / 2;
            int offset = (int) (itemHeight / 2 * 1.2);
            centerDrawable.setBounds(0, center - offset, getWidth(), center + offset);
            centerDrawable.draw(canvas);
        }
        if (drawShadows) {
            int height = (int) (1.5 * itemHeight);
            topShadow.setBounds(0, 0, getWidth(), height);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, getHeight() - height, getWidth(), getHeight());
            bottomShadow.draw(canvas);
        }
    }
}

/*
 * Toggle button driven by gestures: a tap toggles it, and a horizontal swipe sets it on or off.
 * Once the button is attached, a touch listener feeds every event except cancels to a
 * GestureDetector with a ToggleGestureListener and consumes them all. As a result, state changes
 * come only from that listener. Each change of the checked state swaps the left and right padding.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.briroto.android.api.R;

@SuppressWarnings("deprecation")
public class ToggleButton extends android.widget.ToggleButton
{
    GestureDetector gestureDetector;
    private float density = 1.0f;


    public ToggleButton(Context context)
    {
        this(context, null);
    }


    public ToggleButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.brirotoToggleButtonStyle);
    }


    public ToggleButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // density is assigned after the superclass constructor returns, so a setChecked call made
        // inside that constructor would see 0 and get the 1-pixel minimum; updatePadding below
        // redoes the padding with the real density.
        density = context.getResources().getDisplayMetrics().density;

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BrirotoToggleButton, defStyle, 0);
        attributes.recycle();

        updatePadding(isChecked());
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Created once per attachment; onDetachedFromWindow clears it, so a later attach builds a
        // new one.
        if (gestureDetector == null)
        {
            gestureDetector = new GestureDetector(getContext(), new ToggleGestureListener(this));

            setOnTouchListener(new OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (gestureDetector != null && v != null && event != null)
                    {
                        // Cancel events are not passed to the gesture detector
                        if (MotionEvent.ACTION_CANCEL == MotionEventCompat.getActionMasked(event))
                            return true;

                        try
                        {
                            gestureDetector.onTouchEvent(event);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    // Returning true for every event keeps the base button from handling touches
                    // itself.
                    return true;
                }
            });
        }
    }


    @Override
    protected void onDetachedFromWindow()
    {
        if (gestureDetector != null)
        {
            setOnTouchListener(null);
            gestureDetector = null;
        }

        super.onDetachedFromWindow();
    }


    @Override
    public void setChecked(boolean checked)
    {
        updatePadding(checked);

        super.setChecked(checked);
    }


    private void updatePadding(boolean checked)
    {
        int defaultPadding = dpToPx(10.0f);
        int slide = dpToPx(36.0f);

        // Checked gives 10dp on the left and 36dp on the right; unchecked gives the reverse.
        if (checked)
            setPadding(defaultPadding, 0, slide, 0);
        else
            setPadding(slide, 0, defaultPadding, 0);
    }


    public int dpToPx(float dp)
    {
        // Rounds to the nearest pixel and never returns less than 1: density 1.5 and 10dp give
        // 15.5, which becomes 15.
        int px = (int)((density * dp) + 0.5f);
        return (px <= 0) ? 1 : px;
    }
}

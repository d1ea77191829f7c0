/*
 * Turns gestures on a ToggleButton into state changes and plays a click sound with each one.
 */
package com.briroto.android.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

class ToggleGestureListener extends GestureDetector.SimpleOnGestureListener
{
    final ToggleButton  toggleButton;


    ToggleGestureListener(ToggleButton button)
    {
        toggleButton = button;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // distanceX is the previous x minus the current x, so a positive value is a leftward drag
        // that unchecks and a negative value is a rightward drag that checks. Moves within 2
        // pixels are ignored, and the state is set only when it would change.
        if (distanceX > 2.0f)
        {
            if (toggleButton.isChecked())
            {
                toggleButton.playSoundEffect(SoundEffectConstants.CLICK);
                toggleButton.setChecked(false);
            }
        }
        else if (distanceX < -2.0f)
        {
            if (!toggleButton.isChecked())
            {
                toggleButton.playSoundEffect(SoundEffectConstants.CLICK);
                toggleButton.setChecked(true);
            }
        }

        return true;
    }


    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        toggleButton.playSoundEffect(SoundEffectConstants.CLICK);
        // Unlike a scroll, a tap always flips the state.
        toggleButton.toggle();
        return true;
    }
}

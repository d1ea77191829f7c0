package com.briroto.android.controls;

/**
 * Bitmap sets accepted by BrirotoProgressBar.setColorSet.
 */
public enum ProgressColor
{
    COLOR_ORANGE,
    COLOR_BLUE
}

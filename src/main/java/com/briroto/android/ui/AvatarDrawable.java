/*
 * A GDrawable that also exposes an Android BitmapDrawable, which GLYImageView casts image sources
 * to and displays.
 */
package com.briroto.android.ui;

import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.core.GDrawable;

public interface AvatarDrawable extends GDrawable
{
	public BitmapDrawable getBitmapDrawable();
}

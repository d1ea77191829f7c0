/*
 * Image view that works like GLYImageView, except that dropping a source on a swap or a detach
 * skips the release step.
 */
package com.briroto.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.briroto.android.api.ImageResource;

public class GLYAvatarView extends GLYImageView 
{
	public GLYAvatarView(Context context) {
		super(context);
	}

	public GLYAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GLYAvatarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void releaseSource(ImageResource imageResource)
	{
		// don't release internal image sources
	}
}

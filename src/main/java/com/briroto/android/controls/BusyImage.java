/*
 * Shows an image that can be switched into a spinning busy state. setBusy loads the busy drawable
 * and starts an endless linear rotation about the view's centre, at about 1.1 seconds per turn.
 * Hiding the view, detaching it or setting any new image clears both the rotation and the busy
 * flag.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.briroto.android.api.R;

public class BusyImage extends ImageView
{
	/**
	 * Keeps startRotation from restarting a rotation that is already running, and lets
	 * clearAnimation skip the super call when nothing is running.
	 */
	private boolean animating_;
	private boolean busy_;

	public BusyImage(Context context)
	{
		this(context, null);
	}

	public BusyImage(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.brirotoBusyImageStyle);
	}

	public BusyImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BrirotoBusyImage, defStyle, 0);

		array.recycle();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		clearAnimation();

		super.onDetachedFromWindow();
	}

	@Override
	public void setVisibility(int visibility)
	{
		// Making the view visible again does not restart the rotation, so setBusy has to be called
		// again.
		if (visibility != VISIBLE)
			clearAnimation();

		super.setVisibility(visibility);
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		clearAnimation();

		super.setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable d)
	{
		clearAnimation();

		super.setImageDrawable(d);
	}

	@Override
	public void setImageResource(int resId)
	{
		clearAnimation();

		super.setImageResource(resId);
	}

	@Override
	public void setImageURI(Uri uri)
	{
		clearAnimation();

		super.setImageURI(uri);
	}

	public void startRotation()
	{
		if (!animating_)
		{
			RotateAnimation rotate = new RotateAnimation(0, 360 * 100, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setDuration(110 * 1000);		// 100 rotations over 110 seconds

			startAnimation(rotate);

			animating_ = true;
		}
	}

	@Override
	public void clearAnimation()
	{
		if (animating_)
		{
			super.clearAnimation();

			animating_ = false;
		}

		// The flag is reset even when no rotation was running, so every image setter turns isBusy
		// back to false.
		busy_ = false;
	}

	public void setBusy()
	{
		if (!busy_)
		{
			// setImageResource calls clearAnimation, which resets both flags, so startRotation
			// always starts fresh and busy_ has to be set afterwards.
			setImageResource(R.drawable.briroto_x_icon_busy);
			startRotation();

			busy_ = true;
		}
	}

	public boolean isBusy()
	{
		return busy_;
	}
}

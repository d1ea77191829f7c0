package com.briroto.android.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.briroto.android.api.R;

/**
 *	Extended Button that adds a drop shadow to the text.  The shadow color
 *	is read from the styled text color.
 */
public class Button extends android.widget.Button
{
	private float shadowRadius_ = 1.0f;
	private float shadowDx_ = 0.0f;
	private float shadowDy_ = 1.0f;
	private ColorStateList textColor_;

	/**
	 * Create a new Button.
	 *
	 * @param context the context for this button
	 */
	public Button(Context context)
	{
		this(context, null);
	}

	/**
	 * Create a new Button.
	 *
	 * @param context the context for this button
	 * @param attrs the style attributes
	 */
	public Button(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.brirotoButtonStyle);
	}

	/**
	 * Create a new Button.
	 *
	 * @param context the context for this button
	 * @param attrs the style attributes
	 * @param defStyle the default style attribute
	 */
	public Button(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Falls back to the field defaults when an attribute is absent: radius 1, dx 0, dy 1.
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BrirotoButton, defStyle, 0);

		// Indices into the BrirotoButton styleable
		textColor_ = array.getColorStateList(3);
		// The numeric indices must match the attribute order of the BrirotoButton styleable.
		shadowRadius_ = array.getFloat(2, shadowRadius_);
		shadowDx_ = array.getFloat(0, shadowDx_);
		shadowDy_ = array.getFloat(1, shadowDy_);

		array.recycle();

		applyShadow();
	}

	/**
	 * Shadow color follows the text color for the current enabled state; with no styled text color
	 * the shadow is left unchanged.
	 */
	private void applyShadow()
	{
		if (textColor_ != null)
		{
			// A disabled button asks with an empty state set, picking the color list's default
			// entry.
			int[] state = isEnabled() ? new int[] {android.R.attr.state_enabled} : new int[] {};

			int color = textColor_.getColorForState(state, 0);

			setShadowLayer(shadowRadius_, shadowDx_, shadowDy_, color);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#setShadowLayer(float, float, float, int)
	 */
	@Override
    public void setShadowLayer(float radius, float dx, float dy, int color)
    {
		shadowRadius_ = radius;
		shadowDx_ = dx;
		shadowDy_ = dy;

		super.setShadowLayer(radius, dx, dy, color);
    }

	/*
	 * (non-Javadoc)
	 * @see android.widget.TextView#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// The text color may differ between enabled and disabled, so the shadow color is
		// refreshed.
		applyShadow();
	}
}

package com.briroto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.briroto.android.api.R;

/**
 * Extended CheckBox.
 */
public class CheckBox extends android.widget.CheckBox
{
	/**
	 * Create a new CheckBox.
	 *
	 * @param context the context for this checkbox
	 */
	public CheckBox(Context context)
	{
		this(context, null);
	}

	/**
	 * Create a new CheckBox.
	 *
	 * @param context the context for this checkbox
	 * @param attrs the style attributes
	 */
	public CheckBox(Context context, AttributeSet attrs)
	{
		// Gives a theme a way to restyle every instance without touching layouts.
		this(context, attrs, R.attr.brirotoCheckBoxStyle);
	}

	/**
	 * Create a new CheckBox.
	 *
	 * @param context the context for this checkbox
	 * @param attrs the style attributes
	 * @param defStyle the default style attribute
	 */
	public CheckBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// No attributes are read yet; the array is obtained and recycled straight away.
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BrirotoCheckBox, defStyle, 0);

		array.recycle();
	}
}

package com.briroto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.briroto.android.api.R;

/**
 * Extended EditText that moves the cursor to the end of any text that is
 * set, and keeps the IME action available for multi-line input.
 */
public class EditText extends android.widget.EditText
{
	/**
	 * Create a new EditText.
	 *
	 * @param context the context for this edit text
	 */
	public EditText(Context context)
	{
		this(context, null);
	}

	/**
	 * Create a new EditText.
	 *
	 * @param context the context for this edit text
	 * @param attrs the style attributes
	 */
	public EditText(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.brirotoEditTextStyle);
	}

	/**
	 * Create a new EditText.
	 *
	 * @param context the context for this edit text
	 * @param attrs the style attributes
	 * @param defStyle the default style attribute
	 */
	public EditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BrirotoEditText, defStyle, 0);

		array.recycle();
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#setText(java.lang.CharSequence, android.widget.TextView.BufferType)
	 */
	@Override
	public void setText(CharSequence text, BufferType type)
	{
		super.setText(text, type);

		// Puts the cursor after the new text; text set to empty gives position 0.
		setSelection(getText().length());
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.TextView#onCreateInputConnection(android.view.inputmethod.EditorInfo)
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		InputConnection connection = super.onCreateInputConnection(outAttrs);

		// Multi-line fields get IME_FLAG_NO_ENTER_ACTION by default, which hides the action key.
		// It is cleared only when an action is set, so the action shows in place of Enter.
		if (((outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION) != 0) && ((outAttrs.inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != 0))
			outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;

		return connection;
	}
}

/*
 * Wraps an EditText in a frame, with a search icon overlaid top left and a clear button overlaid
 * top right that empties the field. The text, key, editor-action and focus methods pass straight
 * through to the inner field. State saving depends on the frame's id: with an id, the frame stores
 * the field's hierarchy state inside its own Bundle; without one, the default dispatch saves the
 * field under its fixed id.
 */
package com.briroto.android.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroto.android.api.R;

public class ClearableEditText extends FrameLayout
{
	EditText editText;
	private ImageButton clearButton;
	private ImageView searchIcon;

	public ClearableEditText(Context context)
	{
		this(context, null);
	}

	public ClearableEditText(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.brirotoClearableEditTextStyle);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle)
	{
		// defStyle is not given to the frame; attrs and defStyle are applied to the inner field
		// below, so XML styling lands on the field.
		super(context, attrs);

		// attrs also reach the frame, so any background or padding they set is removed here and
		// only the inner field draws them.
		setBackgroundResource(0);
		setPadding(0, 0, 0, 0);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BrirotoClearableEditText, defStyle, 0);

		array.recycle();

		Drawable clearIcon = getResources().getDrawable(R.drawable.briroto_edit_clear);
		Drawable searchIconDrawable = getResources().getDrawable(R.drawable.briroto_edit_search);

		//Search icon
		searchIcon = new ImageView(context);
		searchIcon.setImageDrawable(searchIconDrawable);

		//Clear Icon and button
		clearButton = new ImageButton(context);
		clearButton.setImageDrawable(clearIcon);

		editText = new EditText( context, attrs, defStyle );
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		// A fixed id lets the field's state be saved and restored; a frame with an id keeps it in
		// its own state (onSaveInstanceState), so two instances in one hierarchy don't share it.
		editText. setId( R.id.briroto_cet_edit );
		// The side padding equals the icons' intrinsic widths so text never runs under them; with
		// two 24px icons, text is inset 24px on each side.
		editText.setPadding(searchIconDrawable.getIntrinsicWidth(), editText.getPaddingTop(), clearIcon.getIntrinsicWidth(), editText.getPaddingBottom() );

		//searchIcon - EditText - clearButton;
		//EditText
		FrameLayout.LayoutParams lpEdit = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		// A FrameLayout draws its children in the order they were added, so adding the field first
		// keeps both icons drawn on top of it.
		addView(editText, lpEdit);

		//SearchIcon
		FrameLayout.LayoutParams lpSearch = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpSearch.gravity = Gravity.LEFT | Gravity.TOP;
		addView(searchIcon, lpSearch);

		//clearButton
		FrameLayout.LayoutParams lpClear = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpClear.gravity = Gravity.RIGHT | Gravity.TOP;
		addView(clearButton, lpClear);

		clearButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Goes through EditText.setText, so text watchers fire and the cursor lands at
				// position 0.
				editText.setText("");
			}
		});
	}

	public EditText getEditText()
	{
		return editText;
	}

	/**
	 * The two flags are independent, so a read-only field can still be emptied with the clear
	 * button.
	 */
	public void setReadOnly(boolean isReadOnly, boolean hasClearButton)
	{
		editText.setEnabled(!isReadOnly);
		clearButton.setEnabled(hasClearButton);
		clearButton.setClickable(hasClearButton);
	}

	public void setText(CharSequence text, TextView.BufferType type)
	{
		editText.setText(text, type);
	}

	public void setText(CharSequence s)
	{
		editText.setText(s);
	}

	public Editable getText()
	{
		return editText.getText();
	}

	public void addTextChangedListener(TextWatcher watcher)
	{
		editText.addTextChangedListener(watcher);
	}

	public void removeTextChangedListener(TextWatcher watcher)
	{
		editText.removeTextChangedListener(watcher);
	}

	@Override
	public void setOnKeyListener(OnKeyListener l)
	{
		editText.setOnKeyListener(l);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener l)
	{
		editText.setOnEditorActionListener(l);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l)
	{
		editText.setOnFocusChangeListener(l);
	}

	/**
	 * A frame with an id saves and restores its inner field itself, under the frame's id; a frame
	 * without one leaves the field's state under the field's fixed id.
	 */
	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container)
	{
		// dispatchFreezeSelfOnly runs only this frame's onSaveInstanceState, which then saves the
		// field itself.
		if (getId() == NO_ID)
			super.dispatchSaveInstanceState(container);
		else
			dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
	{
		if (getId() == NO_ID)
			super.dispatchRestoreInstanceState(container);
		else
			dispatchThawSelfOnly(container);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Bundle state = new Bundle();
		// The keys "frame" and "field" must match the ones read in onRestoreInstanceState.
		state.putParcelable("frame", super.onSaveInstanceState());
		SparseArray<Parcelable> field = new SparseArray<Parcelable>();
		editText.saveHierarchyState(field);
		state.putSparseParcelableArray("field", field);
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// The cast relies on the state having come from onSaveInstanceState, which is only saved
		// when the frame has an id.
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("frame"));
		editText.restoreHierarchyState(bundle.<Parcelable>getSparseParcelableArray("field"));
	}

	@Override
	public String toString()
	{
		return editText.toString();
	}
}

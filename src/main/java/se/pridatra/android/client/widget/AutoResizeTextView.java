/*
 * Shrinks its text so the text fits the view's height. Text changes and size changes set
 * needsResize, and a text change also restores the original size so shorter text can grow back.
 * onLayout then measures the text with StaticLayout at decreasing sizes, in 2-pixel steps down to
 * minTextSize, and sets the paint to the first size that fits before super lays out.
 * originalTextSize follows whatever size callers last set through setTextSize, so that value is
 * the upper limit.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {

	/**
	 * True when the next layout must recompute the text size.
	 */
	private boolean needsResize = false;

	private float currentTextSize = 0;
	private float originalTextSize;
	/**
	 * Lower limit for the shrink loop, in the same pixel units that getTextSize returns.
	 */
	private float minTextSize = 15;
	private float spacingMultiplier = 1.0f;
	private float spacingAdd = 0.0f;
	private boolean ellipsizeEnabled = false;
	private TextResizeListener listener;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		originalTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		needsResize = true;

		// revert to original size
		if (originalTextSize > 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);

			currentTextSize = originalTextSize;
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
		if (width != oldwidth || height != oldheight) {
			needsResize = true;
		}
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);

		originalTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);

		originalTextSize = getTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);

		spacingMultiplier = mult;
		spacingAdd = add;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed || needsResize) {
			// The available area excludes compound padding, that is, padding plus any compound
			// drawables.
			final int widthLimit = (r - l) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			final int heightLimit = (b - t) - getCompoundPaddingBottom() - getCompoundPaddingTop();

			// resize text
			final CharSequence text = getText();
			// With empty text, no area or no original size, nothing is resized and needsResize
			// stays set, so a later layout tries again.
			if (text != null && text.length() != 0 && heightLimit > 0 && widthLimit > 0 && originalTextSize != 0) {
				final TextPaint textPaint = getPaint();
				final float oldTextSize = textPaint.getTextSize();
				// if text size not changed, use the original size
				float targetTextSize = (currentTextSize > 0 ? Math.min(originalTextSize, currentTextSize) : originalTextSize);
				int textHeight = measureHeight(text, textPaint, widthLimit, targetTextSize);

				// Example: original 30 and minimum 15, with text too tall at 30, 28 and 26 but
				// fitting at 24; the loop measures 28, 26 and 24 and stops at 24. If nothing fits,
				// Math.max makes the last step land exactly on 15.
				while (textHeight > heightLimit && targetTextSize > minTextSize) {
					targetTextSize = Math.max(targetTextSize - 2, minTextSize);

					textHeight = measureHeight(text, textPaint, widthLimit, targetTextSize);
				}
				if (ellipsizeEnabled && targetTextSize == minTextSize && textHeight > heightLimit) {
					// show ellipsis on the last visible line
					StaticLayout staticLayout = new StaticLayout(text, textPaint, widthLimit, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, false);

					if (staticLayout.getLineCount() > 0) {
						// The line holding the y position heightLimit is cut off at the bottom, so
						// the line before it is the last one shown in full; if that is negative,
						// even the first line does not fit and the text is cleared.
						int lastLine = staticLayout.getLineForVertical(heightLimit) - 1;

						if (lastLine < 0) {
							setText("");
						} else {
							int start = staticLayout.getLineStart(lastLine);
							int end = staticLayout.getLineEnd(lastLine);
							float lineWidth = staticLayout.getLineWidth(lastLine);
							float ellipseWidth = textPaint.measureText("...");

							// Characters are dropped from the end of the last visible line until
							// the line plus "..." fits within widthLimit.
							while (widthLimit < lineWidth + ellipseWidth) {
								lineWidth = textPaint.measureText(text.subSequence(start, --end + 1).toString());
							}

							setText(text.subSequence(0, end) + "...");
						}
					}
				}

				// The paint size is set directly, not through setTextSize, so originalTextSize
				// keeps the caller's value.
				textPaint.setTextSize(targetTextSize);
				setLineSpacing(spacingAdd, spacingMultiplier);

				if (listener != null) {
					TextResizeListener resizeListener = listener;
				}

				needsResize = false;
			}
		}

		// super redraws the text with the size we calculated above
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * This sets the shared paint's size as a side effect, so the paint holds the last measured
	 * size until onLayout sets the final one.
	 */
	private int measureHeight(CharSequence text, TextPaint textPaint, int width, float textSize) {
		textPaint.setTextSize(textSize);

		StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, true);

		return staticLayout.getHeight();
	}

}

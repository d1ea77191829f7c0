/*
 * A radio button that draws its own icon and uppercase label. The constructor reads the icon, the
 * label and a text-appearance style from attributes, blanks the platform text and records the
 * padding. onDraw then centres the icon and label together horizontally, places the icon by
 * vertical gravity and uses the bottom padding as the gap between them. The text colour falls back
 * to the view's own colours when the style gives none.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Styleables;

public class BottomBarButton extends RadioButton {

	Drawable icon;

	String text;

	ColorStateList textColor;
	int textSize = 15;
	int savedPaddingBottom;
	int savedPaddingTop;
	int savedPaddingLeft;
	int savedPaddingRight;

	public BottomBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		final Resources.Theme theme = context.getTheme();

		// get main attributes
		TypedArray attrArray = context.obtainStyledAttributes(attrs, Styleables.bottomBarButton, 0, 0);

		// Positions in the attribute array: 0 is read as a style resource id, 1 as the icon
		// drawable and 2 as the label string.
		icon = attrArray.getDrawable(1);
		text = attrArray.getString(2) == null ? null : attrArray.getString(2).toUpperCase();

		// A value of -1 means no style was given, and the text-appearance lookup is skipped.
		int style = attrArray.getResourceId(0, -1);

		attrArray.recycle();

		// get attributes from style
		attrArray = (style != -1) ? theme.obtainStyledAttributes(style, Styleables.textAppearance) : null;

		// parse text style
		if (attrArray != null) {
			// parse attributes
			for (int i = 0, size = attrArray.getIndexCount(); i < size; ++i) {
				int attr = attrArray.getIndex(i);

				// Index 0 gives the text size in pixels, keeping the default of 15 when it is
				// absent; index 1 gives the colour list.
				switch (attr) {
					case 0:
						textSize = attrArray.getDimensionPixelSize(attr, textSize);
						break;
					case 1:
						textColor = attrArray.getColorStateList(attr);
						break;
				}
			}

			// recycle array
			attrArray.recycle();
		}

		if (textColor == null) {
			textColor = getTextColors();
		}

		// render text and icon manually, clear rendered text
		setButtonDrawable(R.drawable.selector_bottom_bar_button);
		// The text is blanked so super draws only the button's background drawable, and onDraw
		// draws the label itself.
		setText("");

		// The padding is captured after the button drawable is set; onDraw uses savedPaddingBottom
		// both as the icon–label gap and as the margin in the width cap.
		savedPaddingBottom = getPaddingBottom();
		savedPaddingTop = getPaddingTop();
		savedPaddingLeft = getPaddingLeft();
		savedPaddingRight = getPaddingRight();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Without an icon, nothing custom is drawn, and that includes the label.
		if (icon != null) {
			// set state and calculate offset
			icon.setState(getDrawableState());

			final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

			final int drawableHeight = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_bar_icon);

			int top = 0;

			// Top or any other gravity leaves top at 0.
			switch (verticalGravity) {
				case Gravity.CENTER_VERTICAL:
					top = ((getHeight() - drawableHeight) / 2);
					break;
				case Gravity.BOTTOM:
					top = (getHeight() - drawableHeight);
					break;
			}
			// Width and height come from the same dimension, so the icon is always drawn square.
			final int drawableWidth = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_bar_icon);
			int left = ((getWidth() - drawableWidth) / 2);

			final Rect textBound = new Rect();

			if (text != null) {
				final int textColor2 = textColor.getColorForState(getDrawableState(), 0);

				TextPaint textPaint = getPaint();
				textPaint.getTextBounds(text, 0, text.length(), textBound);
				textPaint.setColor(textColor.getColorForState(getDrawableState(), 0));
				textPaint.setTextAlign(Paint.Align.LEFT);
				textPaint.setFakeBoldText(true);

				final int textHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_text_size);
				int textWidth = (int)textPaint.measureText(text);

				// Example: with width 200, icon 40 and padding 5, the text width used for layout
				// is capped at 200 - 40 - 20 = 140, so the combined width is 185 and left is 7.
				if (textWidth > getWidth() - drawableWidth - savedPaddingBottom * 4) {
					textWidth = getWidth() - drawableWidth - savedPaddingBottom * 4; // just trim the text to make it fit
				}
				int combineWidth = savedPaddingBottom + drawableWidth + textWidth;
				left = (getWidth() - combineWidth) / 2;

				final int textLeftStart = drawableWidth + left + savedPaddingBottom;
				// The baseline sits below the vertical centre by textHeight / 2.5, using the
				// dimension rather than the measured bounds; for example, a text height of 20 puts
				// it 8 px below the centre.
				final int textTop = (int)(textHeight / 2.5) + getHeight() / 2;
				final int textRightEnd = textWidth + left + drawableWidth + savedPaddingBottom;

				// The label is drawn along a horizontal path from textLeftStart to textRightEnd at
				// the baseline.
				final Path path = new Path();
				path.setLastPoint(textLeftStart, textTop);
				path.lineTo(textRightEnd, textTop);

				canvas.drawTextOnPath(text, path, 0.0f, 0.0f, textPaint);
			}

			// With a label, left has been recomputed by the pair centring, so the icon sits at the
			// start of the centred icon-and-label pair.
			icon.setBounds(left, top, left + drawableWidth, top + drawableWidth);

			icon.draw(canvas);
		}

	}

}

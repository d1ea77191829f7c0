package prirotor.map.draw;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Combination of typeface and size used for drawing and measuring text.
 */
public final class TextStyle
{
	private final Paint paint = new Paint();
	private final Typeface typeface;
	private final int textSize, lineHeight, bottom;

	/**
	 * Creates text style with specified text size and typeface.
	 *
	 * @param typeface typeface
	 * @param textSize text size
	 */
	public TextStyle(Typeface typeface, int textSize)
	{
		this.typeface = typeface;
		this.textSize = textSize;

		paint.setTypeface(this.typeface);
		paint.setTextSize(this.textSize);

		final Paint.FontMetrics fm = paint.getFontMetrics();
		// Line height spans ascent to descent only; ascent is negative, so the difference is
		// positive. Truncation to int drops the fraction, e.g. descent 3.2 and ascent -11.1 give
		// 14.
		lineHeight = (int)(fm.descent-fm.ascent);
		// Stored once because the paint's typeface and size never change after construction.
		bottom = (int)fm.bottom;
	}

	/**
	 * Creates a default text style.
	 *
	 * @return default text style
	 */
	public static TextStyle defaultStyle()
	{
		return new TextStyle(Typeface.DEFAULT, 12);
	}

	/**
	 * Returns the text size.
	 *
	 * @return text size
	 */
	public final int getTextSize()
	{
		return this.textSize;
	}


	/**
	 * Returns the line height.
	 *
	 * @return line height
	 */
	public final int getLineHeight()
	{
		return this.lineHeight;
	}


	/**
	 * Returns the typeface.
	 *
	 * @return typeface
	 */
	public final Typeface getTypeface()
	{
		return this.typeface;
	}


	/**
	 * Measures the horizontal size for the specified string.
	 *
	 * @param text text to measure
	 * @return width
	 */
	public final int measureWidth(String text)
	{
		return (int)paint.measureText(text);
	}


	/**
	 * Returns the font's bottom metric, used for vertical text centering.
	 *
	 * @return font.bottom metric
	 */
	final int getBottom()
	{
		return bottom;
	}
}

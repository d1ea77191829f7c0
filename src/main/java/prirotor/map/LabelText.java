package prirotor.map;

import prirotor.DataCursor;
import prirotor.GeoDataset;
import prirotor.label.TextMeasurer;
import prirotor.map.draw.TextStyle;

/**
Extracts label text for LabelLayer instances.
*/
public class LabelText extends TextMeasurer {
	/** The text style used when computing text sizes. */
	private TextStyle font;
	/** The index of the attribute that holds the text to draw. */
	private short textIndex = 32767;
	/** The font height. */
	private int height = 1;
	
	/**
	 * Used by case-processing subclasses. They get their index and font later through setTextIndex
	 * and setFont.
	 */
	protected LabelText() {
	}
	
	LabelText(GeoDataset dataset, String className, String textAttribute, TextStyle style) {
		// The index of textAttribute within the named class is resolved once, at construction.
		textIndex = dataset.getItemByName(className).indexOf(textAttribute);
		this.setFont(style);
	}
	
	/**
	Sets the font to measure.
	
	@param font The new font, not null.
	*/
	public final void setFont(TextStyle font) {
		this.font = font;
		// The line height is cached here, so changes to the style after this call do not affect
		// measure().
		this.height = font.getLineHeight();
	}
	
	/** Returns the DataCursor index of the attribute used for label text. */
	public final short getTextIndex() {
		return textIndex;
	}
	
	/**
	Sets the DataCursor index of the attribute to use for label text.
	*/
	public final void setTextIndex(short index) {
		textIndex = index;
	}
	
	/**
	This method returns the text to display for the passed item. The implementation in this class
	returns the base text.
	*/
	@Override
	public String getText(DataCursor data) {
		return data.getStringAt(textIndex);
	}
	
	/**
	Implements {@link TextMeasurer#measure(String, int[])}.
	@param text The text to measure.
	@param textWidthHeight The dimension of text. The width is stored in the first index, the height
		in the second. May not be null.
	*/
	@Override
	public final void measure(String text, int[] textWidthHeight) {
		if (textWidthHeight == null || textWidthHeight.length < 2) {
			throw new IllegalArgumentException("textWidthHeight must be of length 2 or more");
		}
		// The width depends on the text, while the height is always the cached line height.
		textWidthHeight[0] = this.font.measureWidth(text);
		textWidthHeight[1] = this.height;
	}
}

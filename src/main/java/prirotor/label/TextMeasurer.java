package prirotor.label;

import prirotor.DataCursor;

/**
 * Gives the label text of a feature and the size it takes when drawn.
 */
public abstract class TextMeasurer {
    public abstract String getText(DataCursor data);

    /**
     * Stores the width of text in textWidthHeight[0] and its height in textWidthHeight[1].
     */
    public abstract void measure(String text, int[] textWidthHeight);
}

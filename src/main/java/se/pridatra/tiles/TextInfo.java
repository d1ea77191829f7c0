/*
 * Holds a text and three colors for a message label. The single-argument constructor leaves all
 * colors at 0; the stream constructor reads the background, text and frame colors in that order,
 * and only when a stream is given.
 */
package se.pridatra.tiles;

import se.pridatra.core.request.CountingDataInputStream;

/**
 * Class for text associated with traffic messages.
 */
public final class TextInfo
{
    String   text;
    int      backgroundColor;
    int      textColor;
    int      frameColor;

    public final String getText()
    {
        return(text);
    }

    public final int getBackgroundColor()
    {
        return(backgroundColor);
    }

    public final int getTextColor()
    {
        return(textColor);
    }

    public final int getFrameColor()
    {
        return(frameColor);
    }

    public TextInfo(String text)
    {
        this.text = text;
    }

    public TextInfo(String text, CountingDataInputStream in)
    {
        this.text = text;

        if (in != null)
        {
            backgroundColor = in.readInt();
            textColor = in.readInt();
            frameColor = in.readInt();
        }
    }
}//class

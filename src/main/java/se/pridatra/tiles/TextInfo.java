package se.pridatra.tiles;

import se.pridatra.core.request.CountingDataInputStream;

/**
 * Class for text associated with traffic messages.
 */
public final class TextInfo
{
    String   text;
    int      code1;
    int      code2;
    int      code3;

    public final String getText()
    {
        return(text);
    }

    public final int getCode1()
    {
        return(code1);
    }

    public final int getCode2()
    {
        return(code2);
    }

    public final int getCode3()
    {
        return(code3);
    }

    public TextInfo(String text)
    {
        this.text = text;
    }

    public TextInfo(String text, CountingDataInputStream in)
    {
        this.text = text;

        // The three codes are read only when a stream is given; otherwise they stay 0.
        if (in != null)
        {
            code1 = in.readInt();
            code2 = in.readInt();
            code3 = in.readInt();
        }
    }
}//class

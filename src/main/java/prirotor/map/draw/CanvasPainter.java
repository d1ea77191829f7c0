package prirotor.map.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import prirotor.PointArray;

/**
 * Canvas drawing context.
 * Anchor flags: 1 horizontal center, 2 vertical center, 4 left, 8 right,
 * 16 top, 32 bottom, 64 baseline.
 */
public final class CanvasPainter
{
	private Canvas                             canvas;
	private Paint                              paint;
	private TextStyle                          textStyle;


	/**
	 * Creates canvas painter.
	 *
	 * @param canvas target canvas
	 */
	public CanvasPainter(Canvas canvas)
	{
		// The nulls are overwritten at once; the painter owns its paint, and the text style stays
		// null until setTextStyle is called.
		this.canvas = null;
		this.paint = null;
		this.textStyle = null;
		this.canvas = canvas;
		this.paint = new Paint();
		paint.setAntiAlias(false);
	}


	/**
	 * Sets drawing color.
	 *
	 * @param argb argb color
	 */
	public final void setColor(int argb)
	{
		paint.setColor(argb);
	}


	/**
	 * Returns drawing color.
	 *
	 * @return argb color
	 */
	public final int getColor()
	{
		return paint.getColor();
	}


	/**
	 * Sets stroke lineWidth.
	 *
	 * @param lineWidth line width
	 */
	public final void setStrokeWidth(int lineWidth)
	{
		paint.setStrokeWidth(lineWidth);
	}


	/**
	 * Sets text style to be used.
	 *
	 * @param style text style
	 */
	public final void setTextStyle(TextStyle style)
	{
		this.textStyle = style;
	}


	/**
	 * Draws a polyline using the current color and line width.
	 *
	 * @param pts points
	 */
	public final void strokePolyline(PointArray pts)
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		final Path p = new Path();
		// Reads point 0 unconditionally, so an empty point array is not accepted; a single point
		// gives a path with no segments.
		p.moveTo(pts.getX(0), pts.getY(0));
		for(int i=1; i<pts.getCount(); i++)
		{
			p.lineTo(pts.getX(i), pts.getY(i));
		}
		canvas.drawPath(p, paint);
	}


	/**
	 * Draws a filled polyline using the current color.
	 * The polygon is automatically closed by connecting the last
	 * point with the first point.
	 *
	 * @param pts points
	 */
	public final void fillPolyline(PointArray pts)
	{
		paint.setStyle(Paint.Style.FILL);
		final Path p = new Path();
		// Path filling closes the shape implicitly, so the first point is not repeated at the end.
		p.moveTo(pts.getX(0), pts.getY(0));
		for(int i=1; i<pts.getCount(); i++)
		{
			p.lineTo(pts.getX(i), pts.getY(i));
		}
		canvas.drawPath(p, paint);
	}


	/**
	 * Draws a filled triangle using the current color.
	 *
	 * @param x0 x0
	 * @param y0 y0
	 * @param x1 x1
	 * @param y1 y1
	 * @param x2 x2
	 * @param y2 y2
	 */
	public final void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2)
	{
		// Three points are set at indexes 0 to 2; the first constructor argument is passed as the
		// array takes it.
		final PointArray triangle = new PointArray(2, 3);
		triangle.setX(0, x0); triangle.setY(0, y0);
		triangle.setX(1, x1); triangle.setY(1, y1);
		triangle.setX(2, x2); triangle.setY(2, y2);
		fillPolyline(triangle);
	}


	/**
	 * Strokes a rectangle using the current color and line width.
	 *
	 * @param x x
	 * @param y y
	 * @param width width
	 * @param height height
	 */
	public final void strokeRect(int x, int y, int width, int height)
	{
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x+width, y+height, paint);
	}


	/**
	 * Fills a rectangle using the current color.
	 *
	 * @param x x
	 * @param y y
	 * @param width width
	 * @param height height
	 */
	public final void fillRect(int x, int y, int width, int height)
	{
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x+width, y+height, paint);
	}


	/**
	 * Draws bitmap.
	 *
	 * @param image source bitmap
	 * @param x x
	 * @param y y
	 * @param anchor anchor flags
	 */
	public final void drawImage(BitmapImage image, int x, int y, int anchor)
	{
		int tx = 0, ty = 0;
		// Horizontal flags are tested in the order left, center, right, so left wins when several
		// are set; with none set the image is drawn at x 0.
		if(hasFlag(anchor, 4))
		{
			tx = x;
		}
		else if(hasFlag(anchor, 1))
		{
			tx = x-image.getWidth()/2;
		}
		else if(hasFlag(anchor, 8))
		{
			tx = x-image.getWidth();
		}

		// Vertical flags: top wins over center over bottom. Baseline is not handled for images, so
		// with none of these set the image is drawn at y 0.
		if(hasFlag(anchor, 16))
		{
			ty = y;
		}
		else if(hasFlag(anchor, 2))
		{
			ty = y-image.getHeight()/2;
		}
		else if(hasFlag(anchor, 32))
		{
			ty = y-image.getHeight();
		}
		canvas.drawBitmap(image.getBitmap(), tx, ty, null);
	}


	private static boolean hasFlag(int data, int flag)
	{
		return (data & flag) == flag;
	}


	/**
	 * Draws specified text.
	 *
	 * @param text text to write
	 * @param x x
	 * @param y y
	 * @param anchor anchor flags
	 */
	public final void drawText(String text, int x, int y, int anchor)
	{
		// The shared paint is reconfigured on every call, so text settings never leak from an
		// earlier call, but fill style and stroke width set before are left changed afterwards.
		paint.setTypeface(this.textStyle.getTypeface());
		paint.setTextSize(this.textStyle.getTextSize());
		// Requires setTextStyle to have been called first; a null style throws here.
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.0f);

		if(hasFlag(anchor, 4))
		{
			paint.setTextAlign(Paint.Align.LEFT);
		}
		else if(hasFlag(anchor, 1))
		{
			paint.setTextAlign(Paint.Align.CENTER);
		}
		else if(hasFlag(anchor, 8))
		{
			paint.setTextAlign(Paint.Align.RIGHT);
		}

		// Canvas text is positioned by its baseline. Top shifts down by the full text size, and
		// center shifts by half the size minus half the bottom metric, e.g. size 12 and bottom 3
		// gives 6 - 1 = 5, using integer halves.
		if(hasFlag(anchor, 16))
		{
			y += paint.getTextSize();
		}
		else if(hasFlag(anchor, 2))
		{
			y += paint.getTextSize()/2-this.textStyle.getBottom()/2;
		}
		else if(hasFlag(anchor, 32))
		{
		}
		else if(hasFlag(anchor, 64))
		{
			y += paint.getTextSize()/4;
		}
		else
		{
			// With no vertical flag set, the text baseline is placed at y 0.
			y = 0;
		}

		canvas.drawText(text, x, y, paint);
	}


    /**
     * Draws text rotated along the direction (dx, dy) around the point (x, y).
     */
    public final void drawRotatedText(String str, int x, int y, int dx, int dy, int anchor)
    {
        // Converts radians to degrees with a truncated pi, and the rotation then drops the
        // fraction, e.g. dx 1 and dy 1 gives about 45 degrees.
        final double angle = 180.0*Math.atan2(dy, dx)/3.14159;
        // Save and restore bracket the rotation so later drawing is not rotated.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate((int)angle, x, y);
        drawText(str, x, y, anchor);
        canvas.restore();
    }


	/**
	 * Draws ARGB pixels into canvas.
	 *
	 * @param rgb rgb
	 * @param offset offset
	 * @param scanlen scan length
	 * @param x x
	 * @param y y
	 * @param width width
	 * @param height height
	 */
	public final void drawPixels(int[] rgb, int offset, int scanlen, int x, int y, int width, int height)
	{
		// A new bitmap is created on each call, and pixels are stored at 4 bits per channel.
		canvas.drawBitmap(Bitmap.createBitmap(rgb, offset, scanlen, width, height, Bitmap.Config.ARGB_4444), x, y, null);
	}


	/**
	 * Enables or disables antialias rendering.
	 *
	 * @param enabled true to enable aa
	 */
	public final void setAntiAlias(boolean enabled)
	{
		paint.setAntiAlias(enabled);
	}


	/**
	 * Returns whether is antialias enabled.
	 *
	 * @return true if aa is on
	 */
	public final boolean isAntiAlias()
	{
		return paint.isAntiAlias();
	}
}

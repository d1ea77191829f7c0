package prirotor.map.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

/**
 * Bitmap holder for platform specific bitmap data storage.
 */
public final class BitmapImage
{
	private final Bitmap bitmap;


	private BitmapImage()
	{
		bitmap = null;
	}


	/**
	 * Decodes bitmap from the stream.
	 *
	 * @param source bitmap data
	 * @return bitmap instance
	 */
	public static BitmapImage decode(InputStream source)
	{
		return new BitmapImage(source);
	}


	/**
	 * Creates blank bitmap with specified size.
	 *
	 * @param width bitmap width
	 * @param height bitmap height
	 * @return bitmap instance
	 */
	public static BitmapImage createBlank(int width, int height)
	{
		return new BitmapImage(width, height);
	}


	private BitmapImage(InputStream source)
	{
		// Decoding returns null for undecodable data; isEmpty then reports true, and the size and
		// drawing methods fail.
		bitmap = BitmapFactory.decodeStream(source);
	}


	private BitmapImage(int width, int height)
	{
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	}


	/**
	 * Returns the bitmap width.
	 *
	 * @return width
	 */
	public final int getWidth()
	{
		return bitmap.getWidth();
	}


	/**
	 * Returns the bitmap height.
	 *
	 * @return height
	 */
	public final int getHeight()
	{
		return bitmap.getHeight();
	}


	/**
	 * Copies ARGB pixels from bitmap. The offset, x and y arguments are
	 * ignored; copying always starts at the top-left corner.
	 *
	 * @param rgbData data buffer
	 * @param offset buffer offset
	 * @param scanlen length of one buffer scan line
	 * @param x x
	 * @param y y
	 * @param width width
	 * @param height height
	 */
	public final void readPixels(int[] rgbData, int offset, int scanlen, int x, int y, int width, int height)
	{
		// Fills from index 0 of the buffer regardless of offset, and always reads the top-left
		// region.
		bitmap.getPixels(rgbData, 0, scanlen, 0, 0, width, height);
	}


	/**
	 * Creates canvas painter instance for drawing into this bitmap.
	 *
	 * @return canvas painter
	 */
	public final CanvasPainter createPainter()
	{
		return new CanvasPainter(new Canvas(bitmap));
	}


	/**
	 * Returns the underlying platform specific data.
	 *
	 * @return platform specific data
	 */
	public final Bitmap getBitmap()
	{
		return bitmap;
	}


	/**
	 * Marks the underlying data for deletion.
	 */
	public final void recycle()
	{
		// After recycle, the bitmap cannot be drawn or read.
		bitmap.recycle();
	}


	/**
	 * Returns whether the bitmap is empty.
	 *
	 * @return true if empty
	 */
	public final boolean isEmpty()
	{
		// True only when decoding failed; recycling does not make it empty.
		return bitmap == null;
	}
}

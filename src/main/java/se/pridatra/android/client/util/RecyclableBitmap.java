/*
 * Wraps an Android Bitmap as ImageData with a name and an ownership flag. recycleIfOwned frees the
 * bitmap only when the flag is set, while recycle frees it unconditionally; both null the field
 * and clear the flag. Copies made by scaled are owned, and bitmaps given to the one-argument
 * constructor are not. Size queries and scaling go through getBitmap, which subclasses may
 * override.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;

import se.pridatra.util.ImageData;

public class RecyclableBitmap extends ImageData {
	public static AtomicLong tmpCounter = new AtomicLong(0);
	protected Bitmap bitmap;
	protected String name;
	protected boolean recyclable;

	public RecyclableBitmap(Bitmap bitmap, String name, boolean recyclable) {
		this.bitmap = bitmap;
		this.name = name;
		this.recyclable = recyclable;
	}

	public RecyclableBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Unnamed wrappers are named tmp-0, tmp-1 and so on, from a counter shared by all
		// instances.
		this.name = "tmp-" + tmpCounter.getAndIncrement();
		this.recyclable = false;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public final String getName() {
		return name;
	}

	public final void recycleIfOwned() {
		if (recyclable && bitmap != null) {
			BitmapMemoryLog.markRecycled();
			bitmap.recycle();
			bitmap = null;
			recyclable = false;
		} else if (recyclable) {
			recyclable = false;
		}
	}

	public final void recycle() {
		if (bitmap != null) {
			BitmapMemoryLog.markRecycled();
			bitmap.recycle();
			bitmap = null;
			recyclable = false;
		}
	}

	public static RecyclableBitmap fromResource(int resId) {
		return new ResourceBitmap(resId);
	}

	public final void setRecyclable(boolean recyclable) {
		this.recyclable = recyclable;
	}

	public final RecyclableBitmap scaled(int width, int height, boolean filter) {
		Bitmap bm = Bitmap.createScaledBitmap(getBitmap(), width, height, filter);
		// For example, a source named tmp-3 scaled to 64 by 32 yields tmp-3-64x32.
		String name = this.name + "-" + width + "x" + height;
		BitmapMemoryLog.markAllocated();
		return new RecyclableBitmap(bm, name, true);
	}

	public String toString() {
		return name + (getBitmap() == null ? " null!" : "") +
		(getBitmap() != null && getBitmap().isRecycled() ? " recycled!" : ""); 
	}

	@Override
	public final int getHeight() {
		// Needs a live bitmap; after recycle(), this class's getBitmap returns null.
		return getBitmap().getHeight();
	}

	@Override
	public final int getWidth() {
		return getBitmap().getWidth();
	}
}

/*
 * Decodes an app resource into a bitmap on the first getBitmap call and marks it owned.
 * recycleIfOwned can then free it, and a later getBitmap decodes it again.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import se.pridatra.android.client.platform.ResourceTextProvider;
import se.pridatra.palette.api.AppServices;

public final class ResourceBitmap extends RecyclableBitmap {
	private int resId;
	
	public ResourceBitmap(int resId) {
		super(null, "R." + Integer.toHexString(resId), false);
		this.resId = resId;
	}

	@Override
	public final Bitmap getBitmap() {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(((ResourceTextProvider) AppServices.strings).getResources(), resId);
			BitmapMemoryLog.markAllocated();
			recyclable = true;
		}
		return bitmap;
	}

}

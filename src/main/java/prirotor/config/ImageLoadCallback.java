/*
 * Turns raw bytes fetched by the data loader into an image for an image listener: on success it
 * reuses an image already cached under the URL or decodes the bytes and stores the result, then
 * forwards it under the image event; any throwable, or a failure reported by the loader, is
 * forwarded as a failure with the stored key.
 */
package prirotor.config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import prirotor.map.draw.BitmapImage;

final class ImageLoadCallback implements DataListener
{
	private ImageCache cache;

	private DataListener callback;

	private Object source;

	private String url;

	private String key;

	ImageLoadCallback(ImageCache cache, Object source, String url, DataListener callback, String key)
	{
		this.cache = cache;
		this.callback = callback;
		this.source = source;
		this.url = url;
		this.key = key;
	}

	@Override
	public final void onEvent(Object event, Object ignored, Object callbackData, Object data)
	{
		try {
			// A load for the same URL may already have stored an image, in which case decoding is
			// skipped.
			BitmapImage image = this.cache.getCached(this.url);
			if (image == null) {
				InputStream in = new ByteArrayInputStream((byte[])data);
				image = BitmapImage.decode(in);
				in.close();
				// The image is stored only once the shared cache instance exists.
				if (ImageCache.instance != null) {
					this.cache.store(this.url, image);
				}
			}
			this.callback.onEvent(ImageCache.source, this.source, callbackData, image);
		} catch (Throwable t) {
			t.printStackTrace();
			String msg = t.getMessage();
			this.callback.onFailure(ImageCache.source, this.source, this.key, msg);
		}
	}

	@Override
	public final void onFailure(Object event, Object ignored, Object callbackData, String message)
	{
		this.callback.onFailure(ImageCache.source, this.source, this.key, message);
	}
}

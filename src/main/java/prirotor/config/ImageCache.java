package prirotor.config;

import com.app.logging.Logger;
import prirotor.map.draw.BitmapImage;

/**
 * Class for easy image loading and caching. When an image
 * is loaded, a cache is checked for the image. If found
 * in cache, image is directly returned, otherwise it is downloaded and decoded.
 * 
 *  
 *
 */
public final class ImageCache
{

	private static final Logger log = Logger.forTag("prirotor.misc.ImageLoader");

	public static final Object source = DataLoader.IMAGE_EVENT;

	static ImageCache instance = null;

	/**
	 * Ten slots; images larger than 2500 pixels of area (for example 50x50) are not cached.
	 */
	private static int capacity = 10, defaultMaxArea = 2500;

	private final BitmapImage[] images;

	private final String[] ids;

	private final int maxArea;

	/**
	 * Create a new cache
	 */
	private ImageCache(int capacity, int maxArea)
	{
		this.images = new BitmapImage[capacity];
		this.ids = new String[capacity];
		this.maxArea = maxArea;
	}

	/**
	 * The single shared cache is created on first use.
	 */
	public static synchronized ImageCache getInstance()
	{
		if (instance == null) {
			instance = new ImageCache(capacity, defaultMaxArea);
		}
		return instance;
	}

	/**
	 * Load given image. If loading fails, 'listener' is notified
	 * about the failure. If successful, the loaded image is passed
	 * both to the cache and the 'listener'.
	 * @param baseUrl url to load
	 * @param url key under which the image is cached
	 * @param priority image priority
	 * @param listener listener for notification about loaded image
	 * @param callbackData callback data passed to 'listener'
	 */
	public final void load(String baseUrl, String url, byte priority, DataListener listener, Object callbackData)
	{
		// A cache hit calls the listener right away on the caller's thread; a miss calls it later
		// from a loader thread.
		BitmapImage image = getCached(url);
		if (image != null) {
			listener.onEvent(source, callbackData, baseUrl, image);
		} else {
			ImageLoadCallback load = new ImageLoadCallback(this, callbackData, url, listener, baseUrl);
			DataLoader.getInstance().enqueue(baseUrl, null, false, url, priority, load, load);
		}
	}

	/**
	 * Check if ID is cached. Returns -1 if id is null or not found.
	 * 
	 * @param image image ID
	 * @return slot index
	 */
	private short indexOf(String image)
	{
		if (image != null) {
			for (short i = 0; i < this.ids.length; ++i) {
				if (image.equals(this.ids[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Check the given image from cache.
	 * 
	 * @param url image URL
	 * @return image, or null if not cached
	 */
	final synchronized BitmapImage getCached(String url)
	{
		BitmapImage r = null;
		try {
			short index = indexOf(url);
			// The catch guards against images and ids differing in length; both are sized to the
			// same capacity here.
			if (index >= 0) {
				r = this.images[index];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			log.warn("Image/image id cache out of synch");
		}
		return r;
	}

	/**
	 * Cache the given image under the given URL.
	 * 
	 * @param url image URL
	 * @param image image to cache
	 */
	final synchronized void store(String url, BitmapImage image)
	{
		// Images over maxArea are not stored, so callers get them but later loads fetch them
		// again.
		if ((image.getWidth() * image.getHeight()) <= this.maxArea) {
			short index = indexOf(url);
			// An existing entry for the URL is dropped first, so a URL never takes two slots.
			if (index >= 0) {
				removeAt(index);
			}
			for (index = 0; index < this.ids.length; ++index) {
				if (this.ids[index] == null) {
					break;
				}
			}
			// no free slot: drop the oldest entry
			if (index >= this.ids.length) {
				removeAt((short)0);
				index = (short)(this.images.length - 1);
			}
			this.images[index] = image;
			this.ids[index] = url;
		}
	}

	/**
	 * Remove entry at given slot index from cache.
	 * @param index slot index
	 */
	private synchronized void removeAt(short index)
	{
		// Shifts later slots down one and clears the last, keeping used slots packed at the front.
		for (; index < this.images.length - 1; ++index) {
			this.images[index] = this.images[index + 1];
			this.ids[index] = this.ids[index + 1];
		}
		this.ids[this.images.length - 1] = null;
		this.images[this.images.length - 1] = null;
	}
}

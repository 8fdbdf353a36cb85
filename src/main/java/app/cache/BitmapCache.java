package app.cache;

import android.graphics.Bitmap;

/**
 * An in-memory cache of {@link android.graphics.Bitmap Bitmaps}.
 *
 */
public interface BitmapCache
{
	/**
	 * Retrieves an image for the given url stored in the {@link BitmapCache}.
	 *
	 * @param url
	 *            the key
	 * @return the cached {@link Bitmap}
	 */
	public Bitmap get(final String url);

	/**
	 * Adds an image to cache.
	 *
	 * @param url
	 *            the key used to locate the image
	 * @param bitmap
	 *            the image to cache
	 */
	public void put(final String url, final Bitmap bitmap);

	/**
	 * Capacity limit of the cache, expressed in the same unit that size() reports.
	 */
	public int maxSize();

	/**
	 * Current amount held, in the same unit as maxSize().
	 */
	public int size();

}

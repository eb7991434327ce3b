/*
 * Bitmaps by string key; sizeOf is not overridden, so maxSize counts entries and the least
 * recently used entry goes first.
 */
package zaldenix.android.app.appsboxcore.common;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Icon bitmaps by key, holding at most the given number of entries.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}
}

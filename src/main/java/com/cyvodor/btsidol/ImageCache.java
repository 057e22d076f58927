/*
 * Holds decoded images in one process-wide store, shared by every caller through getInstance. The
 * LRU keeps at most 64 entries and evicts the least recently used one. getDrawable returns a hit
 * directly. On a miss it runs the caller's ImageLoadTask, which decodes the image, puts it into
 * drawables and shows it.
 */
package com.cyvodor.btsidol;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * Process-wide cache of the images decoded from assets, keyed by asset path
 **/
public final class ImageCache {

	/** the one instance of the process */
	private static ImageCache instance;

	/** decoded images by asset path (filled by {@link ImageLoadTask}) */
	final LruCache<String, BitmapDrawable> drawables = new LruCache<String, BitmapDrawable>(64);

	/**
	 * @param context any context (not kept)
	 * @return the cache of the process
	 */
	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}

	/**
	 * Gets a decoded image, or starts decoding it off the main thread
	 * 
	 * @param assetPath the asset path of the image
	 * @param task the task that decodes the image and shows it when it is not cached yet
	 * @return the cached image, or null when the task was started
	 */
	public BitmapDrawable getDrawable(String assetPath, ImageLoadTask task) {
		BitmapDrawable drawable = drawables.get(assetPath);
		// Two misses for the same path before the first decode ends each start a task, so that
		// image is decoded twice. Each task can run only once, because AsyncTask refuses a second
		// execute.
		if (drawable == null)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		return drawable;
	}
}

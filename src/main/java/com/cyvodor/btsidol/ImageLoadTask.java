/*
 * Decodes one asset image for ImageCache.getDrawable. doInBackground reads it on a pool thread and
 * stores it in the cache passed as the first parameter. onPostExecute then shows it on the main
 * thread, but only when the view still waits for that path.
 */
package com.cyvodor.btsidol;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from assets off the main thread, caches it and shows it in an ImageView,
 * unless the view's tag has meanwhile changed to another path (a recycled view gets no stale image)
 **/
public final class ImageLoadTask extends AsyncTask<ImageCache, Void, BitmapDrawable> {

	/** the view waiting for the image */
	private final ImageView target;

	/** the asset path of the image */
	private final String assetPath;

	/**
	 * @param target the view to show the image in; its tag must equal assetPath while it waits
	 * @param assetPath the asset path of the image
	 */
	public ImageLoadTask(ImageView target, String assetPath) {
		this.target = target;
		this.assetPath = assetPath;
	}

	@Override
	protected BitmapDrawable doInBackground(ImageCache... cache) {
		try (InputStream in = target.getContext().getAssets().open(assetPath)) {
			BitmapDrawable drawable = new BitmapDrawable(target.getResources(), BitmapFactory.decodeStream(in));
			// The image is cached before the tag check, so an image whose view has moved on is
			// still there for the next request.
			cache[0].drawables.put(assetPath, drawable);
			return drawable;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		// A view recycled for another path carries a different tag, so the late image is dropped
		// instead of appearing in the wrong place.
		if (drawable != null && assetPath.equals(target.getTag())) {
			target.setImageDrawable(drawable);
		}
	}
}

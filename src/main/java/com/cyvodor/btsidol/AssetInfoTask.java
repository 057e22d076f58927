/*
 * Background task that reads a bundled track's tags with MediaMetadataRetriever from the first
 * AssetFileDescriptor it is given. It hands the TrackInfo, or null on failure, to the callback
 * from onPostExecute.
 */
package com.cyvodor.btsidol;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor. */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are passed because an asset descriptor covers only a range of
			// a larger file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return CacheInfoTask.tagsOf(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				files[0].close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	/**
	 * Swallows both the checked IOException and runtime failures, so releasing in a finally block
	 * never replaces the result.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException ignored) {
		}
	}
}

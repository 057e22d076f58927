/*
 * Reads title, artist, album and year off the main thread from an http(s) URL or a local path,
 * then hands the TrackInfo to the callback on the main thread.
 */
package com.cyvodor.btsidol;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote or downloaded audio file, by its URL or path. */
public class CacheInfoTask extends InfoLoadTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public CacheInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				// URLs use the header-map overload, here with no headers; any other string is
				// treated as a file path.
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return tagsOf(retriever);
		} catch (RuntimeException e) {
			// MediaMetadataRetriever signals a bad source with runtime exceptions, so the callback
			// receives null instead of tags.
			return null;
		} finally {
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}

	static TrackInfo tagsOf(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for an absent tag, so each TrackInfo field may be null.
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}

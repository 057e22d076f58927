/*
 * Runs as an InfoLoadTask. doInBackground builds the server's 7.html address from the stream URL,
 * reads the whole page and passes it to ShoutcastInfo.parse, storing an error code in a field.
 * onPostExecute reports that code first, then always passes on the result, which is null on
 * failure.
 */
package com.cyvodor.btsidol;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** Fetches a live stream's status from the 7.html page of the stream's SHOUTcast server. */
public class StreamInfoTask extends InfoLoadTask<String, ShoutcastInfo> {

	static final int ERROR_IO = -1;
	static final int ERROR_PARSE = -3;

	/** Receives the result on the main thread: the error first, if any, then the status (null then). */
	public interface ItemResultListener {
		void onItemResult(ShoutcastInfo info);

		/** @param url the stream whose status page could not be read or understood */
		void onItemError(String url, int code);
	}

	private final ItemResultListener listener;
	private String url;
	private int error;

	public StreamInfoTask(ItemResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		Uri stream = Uri.parse(url);
		try {
			URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// SHOUTcast servers answer 7.html only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
				// The \A delimiter makes next() return the whole body at once; an empty body
				// becomes "", which parse turns into null.
				ShoutcastInfo info = ShoutcastInfo.parse(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
				error = info == null ? ERROR_PARSE : 0;
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_IO;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// doInBackground sets url and error before this runs, so the listener gets the failing
		// address and its code.
		if (error != 0) {
			listener.onItemError(url, error);
		}
		listener.onItemResult(info);
	}
}

/*
 * Handles one request per intent on IntentService's worker thread, queued in arrival order.
 * onHandleIntent reads the track, its asset folder and the ringtone type from the extras. copy
 * writes the file into the public folder for that type. The copy is then registered in the
 * MediaStore with the flag for that type and set as the default for that type. The outcome is
 * always exactly one local broadcast, so a listener hears back on success and on failure.
 */
package com.cyvodor.btsidol;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound, on a worker thread:
 * copies it (a bundled asset, a downloaded file or a remote file) to the public folder for that type, adds the copy
 * to the MediaStore flagged for that type and makes it the default. Broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.example.btsidol.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the type extra, the track becomes the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR and changes only after the default is set, so any exception or a null
		// insert result reports ERROR.
		String action = BROADCAST_ERROR;
		try {
			File copy = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file's extension. An unknown extension stores
			// null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(copy.getName()));
			// For each of the three known types exactly one flag is true, and IS_MUSIC false keeps
			// the copy out of music lists.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** Copies the track into the public Ringtones, Notifications or Alarms folder. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Any type other than alarm or notification goes to the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The result of mkdirs is not checked. A folder that still doesn't exist shows up as an
		// IOException when the output file is opened.
		dir.mkdirs();
		// The copy is named after the uri's last path segment, so a file of that name already in
		// the folder is overwritten.
		File copy = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		InputStream in;
		String downloaded = AudioService.downloadedPath(item);
		// Tries the bundled asset first, then a downloaded copy, then the network. The asset path
		// gets the playlist folder prefixed when one is given.
		if (item.isAsset()) {
			in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
		} else if (downloaded != null) {
			in = new FileInputStream(downloaded);
		} else {
			in = new URL(item.uri).openStream();
		}
		// in joins the try-with-resources, so it is closed even if opening the output file throws.
		try (InputStream source = in; OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = source.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return copy;
	}
}

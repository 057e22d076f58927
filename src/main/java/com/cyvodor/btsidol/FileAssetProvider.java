/*
 * Lets other apps read files from this app's assets through content Uris whose path is the asset
 * path. The provider answers with a file descriptor, a MIME type from the extension, and a one-row
 * cursor with name and size. Insert, update and delete change nothing.
 */
package com.cyvodor.btsidol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets read-only to other apps: content://&lt;authority&gt;/&lt;asset path&gt;
 * (the gallery shares its images this way)
 **/
public class FileAssetProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// There is nothing to set up; assets are opened on each request.
		return true;
	}

	/** @return the asset (uncompressed assets only) named by the Uri's path */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			return getContext().getAssets().openFd(uri.getPath().substring(1));
		} catch (IOException e) {
			throw new FileNotFoundException(uri + ": " + e);
		}
	}

	/** @return the MIME type given by the extension, e.g. image/png */
	@Override
	public String getType(Uri uri) {
		// For example, ".../a.png" gives "png" and then "image/png". An unknown or missing
		// extension gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
	}

	/** @return one row with the asset's DISPLAY_NAME and SIZE, none when there is no such asset */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The projection and selection arguments are ignored, and both columns are always
		// returned.
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		try (AssetFileDescriptor afd = openAssetFile(uri, "r")) {
			// DISPLAY_NAME is the last path segment, for example "a.png".
			cursor.addRow(new Object[] { uri.getLastPathSegment(), afd.getLength() });
		} catch (IOException e) {
			/* no such asset: no row */
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes are refused: insert returns null, and update and delete report 0 rows.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}

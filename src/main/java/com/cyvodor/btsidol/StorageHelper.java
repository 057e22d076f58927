/*
 * Reports whether external storage can be written by comparing its state with MEDIA_MOUNTED; a
 * read-only mount gives false.
 */
package com.cyvodor.btsidol;

import android.os.Environment;

/**
 * External storage checks.
 */
public final class StorageHelper {

    /**
     * @return true if the external storage is mounted for writing.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

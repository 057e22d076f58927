package com.cyvodor.btsidol;

import android.os.AsyncTask;

/** A background fetch of a track's details, kept by a screen so that it can cancel it. */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {
}

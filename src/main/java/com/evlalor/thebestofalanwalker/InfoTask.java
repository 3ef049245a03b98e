package com.evlalor.thebestofalanwalker;

import android.os.AsyncTask;

/**
 * A background fetch of track information whose result goes to a listener on the main thread.
 * cancel(true) means no result is delivered: AsyncTask then calls onCancelled instead of
 * onPostExecute, where the subclasses deliver.
 */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}

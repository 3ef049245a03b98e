package com.evlalor.thebestofalanwalker;

import android.os.AsyncTask;

/** A background fetch of track information; cancel(true) means no result is delivered. */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
    // SKELETON(info)
}

/*
 * Fetches a remote track's tags off the main thread with MediaMetadataRetriever and delivers them
 * to one listener on the main thread. Reading the tags is shared with AssetMetadataTask.readTags;
 * this task only sets a network data source.
 */
package com.evlalor.thebestofalanwalker;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (title, album, artist, year) and hands them to the
 * listener on the main thread; null when the file has none or can't be read.
 */
public class StreamMetadataTask extends InfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public StreamMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is used; the header map selects the remote overload of
            // setDataSource. An unreachable or unreadable source throws a RuntimeException, which
            // yields null.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released whether reading succeeded or failed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // The listener gets null both for a file without tags and for a failed read.
        listener.onMetadata(metadata);
    }
}

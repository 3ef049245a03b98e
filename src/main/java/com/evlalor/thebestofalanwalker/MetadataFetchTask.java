package com.evlalor.thebestofalanwalker;

/** Reads a live stream's status page. */
public class MetadataFetchTask extends InfoTask<String, FetchResult> {
    // SKELETON(info)
    public MetadataFetchTask(IFetchResultListener listener) { }

    @Override
    protected FetchResult doInBackground(String... uris) { throw new UnsupportedOperationException(); }
}

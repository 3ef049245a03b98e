/*
 * MetadataFetchTask delivers its result, or FetchResult.empty(), through onResult.
 */
package com.evlalor.thebestofalanwalker;

/** Receives a live stream's status; may be called off the main thread. */
public interface IFetchResultListener {
    void onResult(FetchResult result);
}

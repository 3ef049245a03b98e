/*
 * Groups two callback interfaces used around track information. One is for a live stream's status
 * fetch and adds an error path with a code to IFetchResultListener. The other reports every state
 * change of a cache item by file name.
 */
package com.evlalor.thebestofalanwalker;

/** Requests for track information and cache state, and their callbacks. */
public interface TrackInfoRequest {

    /** Callback of a live stream's status request. */
    interface Callback extends IFetchResultListener {
        /**
         * The stream's server (html: the stream's address) answered with something that is no status
         * page (codes -1 and -3) or failed.
         */
        void onError(String html, int errorCode);
    }

    /** Told of every state change of a cache item. */
    interface AudioCacheListener {
        void onStatusChanged(String filename, CacheItem.CacheItemState status);
    }
}

package com.evlalor.thebestofalanwalker;

/** The cache entries of one cache file, by source URI. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public TrackInfoRequest.AudioCacheListener cacheListener;

    // SKELETON(cache)
    public AudioCacheMap(DeleteListener deleteListener) { }
    public void merge(AudioCacheMap other) { throw new UnsupportedOperationException(); }
    public boolean isDownloaded(String uri) { throw new UnsupportedOperationException(); }
    public boolean contains(String uri) { throw new UnsupportedOperationException(); }
    public void setState(String uri, CacheItem.CacheItemState state) { throw new UnsupportedOperationException(); }
    public CacheItem.CacheItemState getState(String uri) { throw new UnsupportedOperationException(); }
    public void setCached(String uri, boolean cached) { throw new UnsupportedOperationException(); }
    public String getPath(String uri) { throw new UnsupportedOperationException(); }
    public void setPath(String uri, String path) { throw new UnsupportedOperationException(); }
    public String makePath(String uri) { throw new UnsupportedOperationException(); }
    public String getDirectory() { throw new UnsupportedOperationException(); }
    public CacheItem getItem(String uri) { throw new UnsupportedOperationException(); }
    public void setProgress(String uri, int progress) { throw new UnsupportedOperationException(); }
}

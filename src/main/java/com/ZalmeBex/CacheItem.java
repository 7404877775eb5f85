package com.ZalmeBex;

/**
 * One entry of the audio cache: the URL it is kept for, the file it is downloaded to, and how far
 * the download has come.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    /**
     * An empty path means no downloaded file; hasDownloadedFile and trim rely on it.
     */
    String path = "";
    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean complete;

    CacheItem(String key) {
        this.key = key;
    }

    /** The item answered for a key the cache does not hold. */
    static CacheItem empty() {
        // A new object on each call, so changes to it reach no cache.
        return new CacheItem("");
    }
}

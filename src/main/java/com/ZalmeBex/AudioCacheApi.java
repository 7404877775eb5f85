package com.ZalmeBex;

/**
 * What a client bound to AudioCacheService can ask of the cache.
 */
public interface AudioCacheApi {

    /**
     * Keys are the URLs the cache's entries are kept for, as in AudioCacheMap.
     */
    CacheItem getItem(String key);

    boolean isInCache(String key);

    boolean hasDownloadedFile(String key);

    String getFilePath(String key);

    String getFileName(String key);

    void setStatus(String key, CacheItem.CacheStatus status);

    /**
     * Both values in one call; AudioCacheMap's version sets the progress first, so a status
     * listener already sees it.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);

    void setComplete(String key, boolean isComplete);

    String getCacheDirectory();

    /** Merges the entries of an older cache file into the current one and deletes that file. */
    void requestLoad(String filename);

    void setCurrentFile(String newFilename);
}

package com.ZalmeBex;

/**
 * Told each time an entry of an AudioCacheMap changes its status.
 */
public interface StatusListener {

    void onStatusChanged(String filename, CacheItem.CacheStatus status);
}

/*
 * Declares the cache operations by key: lookups of file, path and item, download control, per-key
 * state, priority and pinning, and switching or merging cache files.
 */
package net.mivorio.dev715649.app1005873;

/**
 * What the audio cache offers its clients; AudioCacheService implements it. Keys are track URIs.
 */
public interface AudioCacheApi
{
    /**
     * Told each time a key's state changes.
     */
    interface AudioCacheListener
    {
        /**
         * AudioCacheMap.setState calls it only when the stored state differs, and only after
         * releasing the map's lock.
         */
        void onStateChanged(String key, CacheItem.State state);
    }

    String getFileName(String key);

    String getFilePath(String key);

    /**
     * The directory the cached files are downloaded into.
     */
    String getCachePath();

    /**
     * True when the key's file is kept in the cache (pinned or downloaded).
     */
    boolean isCached(String key);

    /**
     * True when the cache holds an entry for the key, whatever its state.
     */
    boolean isDownloaded(String key);

    CacheItem getItem(String key);

    boolean deleteCache(String key);

    void cancelDownload(String key);

    boolean downloadFile(String key);

    /**
     * Sets the key's cache progress (percent, see CacheItem.cached) and its state.
     */
    void setItemState(String key, int cached, CacheItem.State state);

    void setState(String key, CacheItem.State state);

    /**
     * AudioCacheMap stores the priority, but its eviction by capacity does not look at it.
     */
    void setPriority(String key, int priority);

    /**
     * AudioCacheMap never evicts a pinned item when it is over capacity.
     */
    void setPinned(String key, boolean pinned);

    /**
     * Loads another cache file, merges its items into the current cache and deletes the file.
     */
    void mergeAndDelete(String filename);

    /**
     * Makes the named cache file the current one.
     */
    void selectFile(String filename);
}

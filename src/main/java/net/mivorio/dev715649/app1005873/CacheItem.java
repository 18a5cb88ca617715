/*
 * Holds what the audio cache knows about one track. It is saved through Java serialization
 * together with its map and can be copied with clone().
 */
package net.mivorio.dev715649.app1005873;

import java.io.Serializable;

/**
 * One track's entry in an AudioCacheMap. It is saved with the map, so its fields are plain values.
 */
public class CacheItem implements Serializable, Cloneable
{
    /**
     * A fixed serialVersionUID lets saved maps still be read after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Where the track stands in the cache: its download (QUEUED to ERROR) or its playback
     * (PLAYING to STOPPED). NONE means nothing is known about it.
     */
    public enum State
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Kept in the cache: a pinned item is never evicted from its map.
     */
    public boolean pinned;
    /**
     * Name of the cached file (the last part of path), or null before a download target is set.
     */
    public String fileName;
    /**
     * Full path of the cached file, or null before a download target is set.
     */
    public String path;
    public State state = State.NONE;
    public int priority;
    /**
     * The track's cache progress in percent (0 to 100); setItemState sets it, 0 resets it.
     */
    public int cached;

    /**
     * A new item that knows nothing: not pinned, no file, state NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * The copy is shallow, which is enough here: the fields are primitives, Strings and an enum,
     * none of which can change under the copy.
     */
    @Override
    protected CacheItem clone()
    {
        try
        {
            return (CacheItem) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // This cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}

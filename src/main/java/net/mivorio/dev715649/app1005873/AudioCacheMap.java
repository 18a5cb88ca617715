/*
 * Each public method takes the map's lock. The setters go through item(), which adds a missing
 * entry through put(), so setting a field of an unknown key can evict other items and delete their
 * files. Eviction walks the access-ordered LinkedHashMap from its oldest entry, so reads that use
 * get() also refresh an item's place. Listeners are called after the lock is released.
 * Serialization writes the capacity and items under the lock.
 */
package net.mivorio.dev715649.app1005873;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe map from track key (its URI) to CacheItem, bounded to a capacity: an item added past
 * it evicts the least recently used unpinned item and deletes that item's file. AudioCacheSaver
 * writes it with Java serialization and AudioCacheLoader reads it back; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * The directory every map downloads into; MivorioApplication sets it when the app starts.
     */
    static volatile String directory = "";
    /**
     * Its capacity of 0 means any item added to it evicts every other unpinned item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told when the map has deleted the file of an evicted item, and whether that worked.
     */
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Transient, so it is null in a map read by AudioCacheLoader until set again.
     */
    public transient DeleteListener deleteListener;
    public transient AudioCacheApi.AudioCacheListener listener;
    private final int capacity;
    /**
     * In access order, so the first unpinned item is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies every item of the other map into this one; where both hold a key, the other map's
     * item wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, which is released before this lock is
        // taken, so the two locks are never held together.
        synchronized (other)
        {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
                put(entry.getKey(), entry.getValue().clone());
        }
    }

    public synchronized boolean isDownloaded(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && (item.pinned || item.state == CacheItem.State.DOWNLOADED);
    }

    /**
     * A copy of the key's item, or an empty item when the map holds none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.clone() : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /**
     * Calls the listener when the state changes.
     */
    public void setState(String key, CacheItem.State state)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        // Read once into a local, and called outside the lock, so the callback runs without the
        // map's lock held.
        AudioCacheApi.AudioCacheListener listener = this.listener;
        if (changed && listener != null)
            listener.onStateChanged(key, state);
    }

    /**
     * Sets the cache progress (percent, see CacheItem.cached) and then the state.
     */
    public void setItemState(String key, int cached, CacheItem.State state)
    {
        synchronized (this)
        {
            item(key).cached = cached;
        }
        setState(key, state);
    }

    public synchronized void setPinned(String key, boolean pinned)
    {
        item(key).pinned = pinned;
    }

    public synchronized void setPriority(String key, int priority)
    {
        item(key).priority = priority;
    }

    public synchronized void setPath(String key, String path)
    {
        CacheItem item = item(key);
        item.path = path;
        // The name is the path's last segment, so "/x/y/a.mp3" gives "a.mp3"; a null path clears
        // both fields.
        item.fileName = path != null ? new File(path).getName() : null;
    }

    /**
     * The name of the key's cached file, or "" when it has none.
     */
    public synchronized String getFileName(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The path of the key's cached file, or "" when it has none.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.path != null ? item.path : "";
    }

    /**
     * A new download target for the key in the cache directory. The name is new on each call, so
     * a fresh download never meets an older file (the downloader does not overwrite).
     */
    public String getTempPath(String key)
    {
        // Built from the key's hash in hex, the current time in ms and the name guessed from the
        // URI; key "abc" has hash 96354, which gives the prefix "17862-".
        String name = Integer.toHexString(key.hashCode()) + "-" + System.currentTimeMillis() + "-" +
                URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * The key's item, made and added when missing. Called with the lock held.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds the item, then evicts the least recently used unpinned items (never this one) while the
     * map is over its capacity, deleting their files. Called with the lock held.
     */
    private void put(String key, CacheItem item)
    {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Example with capacity 2 holding pinned A and unpinned B, then C added: the size is 3, A
        // is skipped, B is removed, and a size of 2 ends the loop. If every other item is pinned,
        // the iterator runs out and the map stays over capacity.
        while (items.size() > capacity && it.hasNext())
        {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem old = entry.getValue();
            if (old.pinned || old == item)
                continue;
            it.remove();
            // Only a file that still exists is deleted and reported, together with the result of
            // delete().
            if (old.path != null && new File(old.path).exists())
            {
                boolean deleted = new File(old.path).delete();
                DeleteListener deleteListener = this.deleteListener;
                if (deleteListener != null)
                    deleteListener.onDeleted(entry.getKey(), old.path, deleted);
            }
        }
    }

    /**
     * Holds the lock, so the items do not change while they are written.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }
}

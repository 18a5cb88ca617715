/*
 * onStartCommand enters the foreground with the saver's notification, then onHandleIntent runs on
 * the worker thread. A registered map is changed in place, so any listener set on it is told of
 * the DOWNLOADED state. A map read from the file or newly made stays unregistered and only reaches
 * the file. The whole map is rewritten with AudioCacheSaver.write.
 */
package net.mivorio.dev715649.app1005873;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. For action
 * SET_DOWNLOADED it takes the map of AUDIO_CACHE_FILENAME (the registered one, else the file, else
 * a new map), marks KEY pinned and DOWNLOADED at PATH, saves it to the file and broadcasts SAVED;
 * missing extras or a failure give ERROR, a service stopped before the change CANCELLED. Every
 * broadcast echoes the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Differs from AudioCacheSaver's 1, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 2;
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so each start goes to the foreground at once, with a
     * small notification on AudioCacheService's "audio_cache" channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.PATH");
        String action = "net.mivorio.dev715649.app1005873.AudioCacheUpdater.broadcast.ERROR";
        // Any other action, or a null or empty extra, leaves every map and file untouched and
        // broadcasts ERROR.
        if ("net.mivorio.dev715649.app1005873.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) &&
                filename != null && filename.length() > 0 && key != null && key.length() > 0 &&
                path != null && path.length() > 0)
        {
            try
            {
                File file = getFileStreamPath(filename);
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null)
                    cacheMap = file.exists() ? AudioCacheLoader.read(file) :
                            new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // Checked after loading and before any change, so CANCELLED leaves both the map
                // and the file as they were.
                if (cancelled)
                    action = "net.mivorio.dev715649.app1005873.AudioCacheUpdater.broadcast.CANCELLED";
                else
                {
                    // setPath creates the key's item when it is missing, which can evict another
                    // unpinned item and delete its file.
                    cacheMap.setPath(key, path);
                    // Pinned so that later additions never evict it.
                    cacheMap.setPinned(key, true);
                    cacheMap.setState(key, CacheItem.State.DOWNLOADED);
                    AudioCacheSaver.write(file, cacheMap);
                    action = "net.mivorio.dev715649.app1005873.AudioCacheUpdater.broadcast.SAVED";
                }
            }
            catch (IOException | ClassNotFoundException | ClassCastException e)
            {
                e.printStackTrace();
            }
        }
        // putExtras copies every extra of the request, so a receiver can tell which key and path
        // the result belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}

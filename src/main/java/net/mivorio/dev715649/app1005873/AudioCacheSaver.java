/*
 * onStartCommand puts the service in the foreground before IntentService queues the intent, and
 * onHandleIntent then writes on the worker thread, one request at a time. write serializes through
 * AudioCacheMap.writeObject, which holds the map's lock, so the map cannot change mid-write.
 * foregroundNotification is shared with AudioCacheUpdater.
 */
package net.mivorio.dev715649.app1005873;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file (in
 * getFileStreamPath) and broadcasts SAVED; no registered map or a failed write gives ERROR, a
 * service stopped before writing CANCELLED. Every broadcast carries FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Differs from AudioCacheUpdater's 2, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Written by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map with Java serialization; AudioCacheLoader.read reads it back.
     */
    static void write(File file, AudioCacheMap cacheMap) throws IOException
    {
        // FileOutputStream truncates the file first, and try-with-resources closes the stream even
        // when writeObject throws.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            out.writeObject(cacheMap);
        }
    }

    /**
     * Started with startForegroundService, so each start goes to the foreground at once, with a
     * small notification on AudioCacheService's "audio_cache" channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called before super on every start, because a service begun by startForegroundService
        // must enter the foreground promptly.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The small notification the saver and the updater show while they run in the foreground.
     */
    static Notification foregroundNotification(Context context)
    {
        // Only a title and the system download icon, with no content text or intent.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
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
        String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
        // A name with no registered map ends as ERROR without touching any file.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String action = "net.mivorio.dev715649.app1005873.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null)
        {
            // Checked once, before writing, so a stop during the write does not interrupt it.
            if (cancelled)
                action = "net.mivorio.dev715649.app1005873.AudioCacheSaver.broadcast.CANCELLED";
            else
            {
                try
                {
                    write(getFileStreamPath(filename), cacheMap);
                    action = "net.mivorio.dev715649.app1005873.AudioCacheSaver.broadcast.SAVED";
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Sent on every path, with CATEGORY_DEFAULT, through the app-local broadcast manager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.FILENAME", filename));
    }
}

/*
 * Handles one request at a time on IntentService's worker thread. onHandleIntent starts from ERROR
 * and moves to a better action only as each step passes: a non-empty name, an existing file, a
 * successful read and no cancellation. read is shared with AudioCacheUpdater, which loads files
 * that are not registered.
 */
package net.mivorio.dev715649.app1005873;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file named by FILENAME (in getFileStreamPath) into an AudioCacheMap, registers
 * the map with AudioCacheService under that name, and only then broadcasts LOADED. A missing file
 * gives FILE_NOT_FOUND, an unreadable one ERROR, a service stopped while reading CANCELLED. Every
 * broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Written by onDestroy and read by the worker thread in onHandleIntent, so it is volatile for
     * visibility across threads.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map written by AudioCacheSaver.write.
     */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            // A file holding another class fails the cast with ClassCastException, which
            // onHandleIntent treats as ERROR.
            return (AudioCacheMap) in.readObject();
        }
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
        String action = "net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0)
        {
            File file = getFileStreamPath(filename);
            if (!file.exists())
                action = "net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            else
            {
                try
                {
                    AudioCacheMap cacheMap = read(file);
                    // Checked only once the whole file is read, so a stop during the read still
                    // finishes it and then drops the map without registering it.
                    if (cancelled)
                        action = "net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.CANCELLED";
                    else
                    {
                        // Registered before the broadcast is sent, so a receiver of LOADED can
                        // already get the map from AudioCacheService.
                        AudioCacheService.registerCache(filename, cacheMap);
                        action = "net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.LOADED";
                    }
                }
                catch (IOException | ClassNotFoundException | ClassCastException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Sent on every path, with CATEGORY_DEFAULT, through the app-local broadcast manager;
        // MERGE_AND_DELETE is echoed back, and is false when the request lacked it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.FILENAME", filename)
                .putExtra("net.mivorio.dev715649.app1005873.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("net.mivorio.dev715649.app1005873.extra.MERGE_AND_DELETE", false)));
    }
}

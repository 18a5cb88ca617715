/*
 * Keeps an in-memory AudioCacheMap of audio items for one named cache file and drives the
 * background services that download, load, save and update it. Requests arrive through
 * onStartCommand or the AudioCacheApi methods and are handed to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater, whose results come back as local broadcasts to four inner
 * receivers registered in onCreate. Maps are shared through a static registry keyed by filename,
 * reached with getCache and registerCache. The fields currentFilename, loadingFile, savingFile and
 * pendingFilename track the file in use, the load and save in flight and a load waiting for a
 * save, while activeDownloads and pendingDownloads keep the foreground notification up until
 * counted downloads finish. Item state changes stamp lastChangeTime, and saveIfChanged writes the
 * current map when that time is later than the last save.
 */
package net.mivorio.dev715649.app1005873;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Name of the private SharedPreferences file that holds the not-found marks written by
     * markNotFound and read by isMarkedNotFound.
     */
    private static final String PREF_KEY = "AudioCacheService";
    /**
     * Prefixed to a cache filename to form its boolean preference key; for a file named a.dat the
     * key is notfound_a.dat.
     */
    private static final String PREF_KEY_NOTFOUND_PREFIX = "notfound_";
    /**
     * Capacity passed to each AudioCacheMap this class creates, at field setup, in onCreate and in
     * setCurrentFile.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Static, so registered maps outlive any one service instance. It stays null until the first
     * registerCache call with a usable name, and getCache treats null as no entry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set in onCreate; every broadcast this service sends and every receiver it registers goes
     * through this process-local manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Changes and saves are compared by wall-clock millis: hasChanges is true once any item state
     * change happens after the start of the last successful save.
     */
    private long lastChangeTime;
    /**
     * Compared with lastChangeTime by hasChanges; only the saver receiver's SAVED branch moves it,
     * to saveStartTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver just before the saver starts and copied into lastSaveTime when that
     * save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Empty until a file is selected. Names the file that cacheMap belongs to, is sent as
     * AUDIO_CACHE_FILENAME with each download and cancel request, and is the default target of the
     * SAVE_CACHE and LOAD_CACHE actions and of saveIfChanged.
     */
    private String currentFilename = "";
    /**
     * A load to start once the running save reaches a final outcome; each saver outcome starts it
     * and clears it, and startLoader clears it when it starts that same name.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in flight. startSaver will not start a second save of the same name, and
     * saver events for any other name are ignored. It is null until onCreate sets it to an empty
     * string.
     */
    private String savingFile;
    /**
     * Name of the plain load in flight. startLoader will not restart a load of this name, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR events only act when their name matches it.
     */
    private String loadingFile;
    /**
     * Turns each deletion result reported by a map into a DELETED broadcast or an ERROR broadcast
     * carrying the key and a message with the path. It is given to each map this service creates
     * and reattached to maps taken from the registry.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(final String key, final String path, final boolean deleted)
        {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Replaced in onCreate when it is null or the shared EMPTY map; cacheListener is only attached
     * there, not here.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    /**
     * listener is an outside listener that receives each change forwarded by cacheListener, and
     * null means none; cacheListener is attached to each map the service adopts.
     */
    private AudioCacheApi.AudioCacheListener
            listener, cacheListener = new AudioCacheApi.AudioCacheListener()
    {
        @Override
        public final void onStateChanged(String key, CacheItem.State state)
        {
            // Stamped before broadcasting, so any state change, including those made by the
            // receivers below, makes hasChanges true and lets the next saveIfChanged write the
            // map.
            lastChangeTime = System.currentTimeMillis();
            // Reports the new state by its enum name under STATUS and the item key under FILE.
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("net.mivorio.dev715649.app1005873.extra.STATUS", state.name())
                    .putExtra("net.mivorio.dev715649.app1005873.extra.FILE", key));
            if (listener != null)
                listener.onStateChanged(key, state);
        }
    };

    /**
     * Applies AudioCacheLoader results. A plain load only counts when it names currentFilename; a
     * merge-and-delete load folds the current map into the map loaded for another name, adopts it
     * under currentFilename and then removes that other file and its registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Held explicitly because the merge branch declares a local named cacheMap that
            // shadows the service field.
            AudioCacheService service = AudioCacheService.this;
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
                // Events with a missing or empty name are ignored.
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "net.mivorio.dev715649.app1005873.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean deleted = false;
                        // The current file is never merged into itself, and when no map is
                        // registered under the loaded name deleted stays false, so no LOADED
                        // broadcast is sent and nothing is marked.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(service.currentFilename))
                        {
                            // Looks up the map registered under the loaded name; without one this
                            // event changes nothing.
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null)
                            {
                                if (cacheMap != null)
                                {
                                    // Listeners are reattached so changes in the adopted map are
                                    // broadcast and stamp lastChangeTime, and its deletions report
                                    // through this service.
                                    cacheMap.deleteListener = service.deleteListener;
                                    cacheMap.listener = service.cacheListener;
                                    // The current map's items are merged into the loaded one,
                                    // which then becomes the current map and is registered under
                                    // currentFilename, so getCache for the current name returns
                                    // the merged map.
                                    if (cacheMap != service.cacheMap && service.cacheMap != null)
                                        cacheMap.mergeFrom(service.cacheMap);
                                    service.cacheMap = cacheMap;
                                    registerCache(service.currentFilename, service.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs as an asynchronous task whose
                                // result is not used.
                                File file = service.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean deleted)
                                        {
                                        }
                                    }).execute(path);
                                // Marking the name makes later mergeAndDelete calls for it do
                                // nothing, and removing its registry entry makes getCache return
                                // null for it.
                                markNotFound(service, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);
                                deleted = true;
                            }
                        }
                        if (deleted)
                        {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map under currentFilename before LOADED is broadcast.
                            service.lastChangeTime = System.currentTimeMillis();
                            service.broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // Loads for any other name are dropped here, so a load finishing after the
                        // user switched files does not replace the current map.
                        if (filename.equals(service.currentFilename))
                        {
                            // loadingFile still holds this name at this point, so if no map is
                            // registered setCurrentFile's startLoader call is skipped rather than
                            // starting the same load again; loadingFile is only cleared after
                            // this.
                            service.setCurrentFile(filename, true);
                            if (filename.equals(service.pendingFilename))
                                service.pendingFilename = "";
                            // Adopting the loaded map counts as a change, so the next
                            // saveIfChanged will write it.
                            service.lastChangeTime = System.currentTimeMillis();
                            service.broadcastLoaded(filename);
                            service.loadingFile = "";
                        }
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
                // Cancellations of loads that are not in flight are ignored.
                if (filename != null && filename.equals(service.loadingFile))
                {
                    service.broadcastCancelled(filename);
                    service.loadingFile = "";
                }
            }
            else if ("net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "net.mivorio.dev715649.app1005873.extra.MERGE_AND_DELETE", false);
                // A merge-and-delete source that no longer exists is marked not found, with no
                // broadcast, so mergeAndDelete will not ask for it again; otherwise ERROR is
                // broadcast only for the load in flight.
                if (mergeAndDelete)
                    markNotFound(service, filename);
                else if (filename != null && filename.equals(service.loadingFile))
                {
                    service.broadcastError();
                    service.loadingFile = "";
                }
            }
            else if ("net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "net.mivorio.dev715649.app1005873.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads send nothing and leave the name unmarked, so
                // a later mergeAndDelete call requests that file again.
                if (!mergeAndDelete && filename != null && filename.equals(service.loadingFile))
                {
                    service.broadcastError();
                    service.loadingFile = "";
                }
            }
        }
    }

    /**
     * Registered once in onCreate and unregistered and set to null in onDestroy, like the other
     * three receiver fields.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Any final outcome for the file being saved clears savingFile and starts the load waiting in
     * pendingFilename. Only SAVED advances lastSaveTime, to the time that save started, so a change
     * made while it ran, or after a cancelled or failed save, keeps hasChanges true and the next
     * saveIfChanged saves it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Each branch acts only when the event names savingFile, so late events from an earlier
         * save of another name are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1005873.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // For example a save starts at 1000 ms, an item changes at 1500 ms and SAVED
                    // arrives at 2000 ms: lastSaveTime becomes 1000, 1500 is still greater, and
                    // hasChanges stays true.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("net.mivorio.dev715649.app1005873.extra.FILENAME", filename));
                    // Cleared before the waiting load starts, so a later save of the same name
                    // passes startSaver's check.
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // startLoader clears pendingFilename when it starts that name; the
                        // assignment after it also clears a name startLoader skipped because it
                        // was already loading.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1005873.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Save cancellations use the same CANCELLED broadcast as load cancellations,
                    // told apart only by the filename.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1005873.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // A failed save sends the generic ERROR broadcast with an empty FILE extra.
                    broadcastError();
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Downloader events are handled only for the current cache file or for keys the current map
     * reports as downloaded. A finished download for another cache file is handed to
     * AudioCacheUpdater as well, whose SAVED then auto-plays and broadcasts it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * isCurrentFilename is worked out once per event from the AUDIO_CACHE_FILENAME extra the
         * request carried.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.AUDIO_CACHE_FILENAME");
            // With currentFilename a.dat, an event sent for b.dat gives false, so most branches
            // then act only if the current map reports the key as downloaded.
            boolean isCurrentFilename = filename != null && filename.equals(currentFilename);
            if ("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI");
                // The key is added to pendingDownloads here too; the set ignores a key already
                // added by requestDownload.
                if (key != null && key.length() > 0 && (isCurrentFilename || cacheMap.isDownloaded(key)))
                {
                    String path = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.State.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", key)
                            .putExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH", path));
                }
            }
            // Written as a separate if, but the action strings differ, so at most one of the
            // DOWNLOADING and DOWNLOADED branches runs for an event.
            if ("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrentFilename || cacheMap.isDownloaded(key))
                    {
                        String path = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH");
                        // Pinning comes before the DOWNLOADED state; each setState goes through
                        // cacheListener, so the change is broadcast and stamped for the next save.
                        cacheMap.setPinned(key, true);
                        cacheMap.setState(key, CacheItem.State.DOWNLOADED);
                        // Forwarded below, so the updater's SAVED auto-plays and broadcasts it once.
                        boolean forwarded = !isCurrentFilename && filename != null && !filename.isEmpty() &&
                                path != null && !path.isEmpty();
                        // Autoplay only happens here for downloads that are not forwarded;
                        // forwarded ones play from the updater's SAVED, so playback starts once.
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1005873.extra.AUTOPLAY", false);
                        if (autoplay && !forwarded)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "net.mivorio.dev715649.app1005873.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Ignore
                                }
                            }
                        }
                        // Read before the key is removed from pendingDownloads, because
                        // isPendingDownload would return false afterwards.
                        boolean fromRequest = isCurrentFilename || isPendingDownload(key);
                        // The set is dropped to null once empty; addPendingDownload and
                        // isPendingDownload both handle null.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Forwarded downloads get their DOWNLOADED broadcast from
                        // AudioCacheUpdaterReceiver instead, so it is sent once.
                        if (!forwarded)
                            broadcastDownloaded(key, path);
                        if (fromRequest)
                        {
                            // Each download counted by showForeground is released once by a final
                            // event. At zero the count is clamped so it cannot stay negative, the
                            // map is saved if it changed, and stopForeground(true) removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above matched, so each finished download for
                    // another cache file that carries a filename, key and path is handed to
                    // AudioCacheUpdater to record in that file.
                    if (!isCurrentFilename)
                    {
                        String path = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty())
                        {
                            // An explicit intent with the SET_DOWNLOADED action; the original
                            // extras are copied, so values such as AUTOPLAY and AUTOPLAY_INTENT
                            // travel with it, then filename, key and path are set under the
                            // updater's own extra names.
                            Intent updateIntent = new Intent(
                                    "net.mivorio.dev715649.app1005873.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("net.mivorio.dev715649.app1005873.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("net.mivorio.dev715649.app1005873.extra.KEY", key);
                            updateIntent.putExtra("net.mivorio.dev715649.app1005873.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFilename || cacheMap.isDownloaded(key)))
                {
                    // Missing byte counts default to 0.
                    long progressSize = intent.getLongExtra("net.mivorio.dev715649.app1005873.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("net.mivorio.dev715649.app1005873.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH");
                    // Shows the last path segment after a slash or, if there is none, after a
                    // backslash; /music/cache/a.mp3 shows a.mp3, a path with no separator is shown
                    // whole, and a null path shows empty text.
                    String filenameStr = "";
                    if (path != null)
                    {
                        int delim = path.lastIndexOf('/');
                        if (delim < 0)
                            delim = path.lastIndexOf('\\');
                        filenameStr = path;
                        if (delim >= 0)
                            filenameStr = path.substring(delim + 1);
                    }
                    // The shared builder is reused, so this text and progress stay on it until the
                    // next update or the next requestDownload resets the text.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameStr)
                            .setProgress((int) totalSize, (int) progressSize, false)
                            .build();
                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFilename || cacheMap.isDownloaded(key)))
                {
                    // The item is marked CANCELLED, but the foreground count is only released for
                    // downloads this service counted.
                    cacheMap.setState(key, CacheItem.State.CANCELLED);
                    if (isCurrentFilename || isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFilename || cacheMap.isDownloaded(key)))
                {
                    // The item is marked ERROR first, which is broadcast as a status change before
                    // the error broadcast itself.
                    cacheMap.setState(key, CacheItem.State.ERROR);
                    // A downloader message is sent under FILE; with no message the generic
                    // broadcastError is sent instead.
                    String message = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("net.mivorio.dev715649.app1005873.extra.FILE", message));
                    else
                        broadcastError();
                    if (isCurrentFilename || isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles results from AudioCacheUpdater for downloads forwarded by FileDownloaderReceiver.
     * SAVED autoplays if asked and broadcasts DOWNLOADED for any key, while SAVED, CANCELLED and
     * ERROR release the foreground count only for keys still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1005873.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1005873.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "net.mivorio.dev715649.app1005873.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignore
                            }
                        }
                    }
                    // A true result means pendingDownloads is not null, so it is used here without
                    // a null check.
                    if (isPendingDownload(key))
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("net.mivorio.dev715649.app1005873.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // CANCELLED and ERROR from the updater send no broadcast; they only release
                    // the count.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1005873.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys this service is waiting on to finish, used to decide which final events release the
     * foreground count; null whenever empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by showForeground and lowered by final events; clamped back to 0 whenever it would
     * drop to or below zero.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so later setContentText and setProgress calls change the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built lazily on the audio_cache channel that onCreate creates on Android O and later;
     * ongoing, alerting only once and showing no time.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, since it is dropped to null once empty.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False when the set is null or the key is null.
     */
    final boolean isPendingDownload(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Each call raises the count and calls startForeground with the same id, so each call needs
     * one matching final event to take the count back down.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int getDefaultCapacity()
    {
        return DEFAULT_CAPACITY;
    }

    /**
     * Null for a null or empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        return filename != null && filename.length() > 0 && cacheRegistry != null ?
                cacheRegistry.get(filename) : null;
    }

    /**
     * A null map removes the entry; a null or empty name changes nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null)
            return;
        if (cacheMap != null)
            cacheRegistry.put(filename, cacheMap);
        else
            cacheRegistry.remove(filename);
    }

    /**
     * Reads the prefixed key from the PREF_KEY preferences; false for a null or empty name or when
     * the key is absent.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean markedNotFound = false;
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
            if (prefs != null)
                markedNotFound = prefs.getBoolean(PREF_KEY_NOTFOUND_PREFIX + filename, false);
        }
        return markedNotFound;
    }

    /**
     * apply writes in the background; nothing in this class clears the mark once set.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(PREF_KEY_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * broadcastManager is set first because receivers and listeners use it. Each receiver is
     * registered only when its field is null, so one instance handles each group of broadcasts.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and has no badge, lights or vibration, at
            // low importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A fresh map replaces a null or EMPTY one, and cacheListener is attached so state changes
        // are broadcast and stamped.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        cacheMap.listener = cacheListener;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev715649.app1005873.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1005873.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registration resets the in-flight save and load names to empty strings.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1005873.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev715649.app1005873.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev715649.app1005873.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no later result reaches this instance. Then changes are
     * saved, and listeners are detached from the map, which may stay in the static registry and
     * would otherwise keep calling into this destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the saveIfChanged below start even if a save of the
            // current file was in flight.
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null)
        {
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing, and START_NOT_STICKY keeps
     * the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev715649.app1005873.AudioCache.action.START"))
        {

        }
        else if (action.equals("net.mivorio.dev715649.app1005873.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
            // A missing name falls back to currentFilename; if both are empty, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev715649.app1005873.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. Any name given is saved with the
            // current map, which startSaver also registers under that name.
            if (!onlyIfChanged || hasChanges())
                saveFile(filename);
        }
        else if (action.equals("net.mivorio.dev715649.app1005873.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // startLoader ignores empty names and a name already loading.
            startLoader(filename);
        }
        else if (action.equals("net.mivorio.dev715649.app1005873.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("net.mivorio.dev715649.app1005873.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev715649.app1005873.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1005873.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1005873.extra.AUTOPLAY_INTENT");
            // The autoplay intent may be absent; requestDownload only forwards it when it is not
            // null.
            requestDownload(key, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("net.mivorio.dev715649.app1005873.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI");
            // deleteCache checks the key itself, so a missing key returns false.
            deleteCache(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * This getter and the four below fall back to an empty string, false or CacheItem.empty when
     * the map is null, as it is after onDestroy.
     */
    @Override
    public final String getFileName(String key)
    {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    @Override
    public final String getFilePath(String key)
    {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    @Override
    public final String getCachePath()
    {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    @Override
    public final boolean isCached(String key)
    {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    @Override
    public final boolean isDownloaded(String key)
    {
        return cacheMap != null ? cacheMap.isDownloaded(key) : false;
    }

    @Override
    public final CacheItem getItem(String key)
    {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Needs a connection and a cached key. It returns true once those hold, before the
     * asynchronous delete finishes; if the file is already gone the item is reset at once with no
     * broadcast, and an empty path returns true with nothing changed.
     */
    @Override
    public final boolean deleteCache(final String key)
    {
        if (cacheMap != null && key != null && key.length() > 0 && NetworkUtils.isConnected() &&
                cacheMap.isCached(key))
        {
            String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    // The callback runs later; on success the item is unpinned, set READY and
                    // DELETED is broadcast, otherwise an ERROR broadcast carries the key and the
                    // path.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onResult(boolean deleted)
                        {
                            if (deleted)
                            {
                                cacheMap.setPinned(key, false);
                                cacheMap.setState(key, CacheItem.State.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else
                {
                    cacheMap.setPinned(key, false);
                    cacheMap.setState(key, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the CANCEL request carries currentFilename,
     * and the foreground count is released when the downloader's CANCELLED event comes back.
     */
    @Override
    public final void cancelDownload(String key)
    {
        if (cacheMap != null && key != null && key.length() > 0)
        {
            CacheItem.State state = cacheMap.getState(key);
            if (state == CacheItem.State.QUEUED ||
                    state == CacheItem.State.DOWNLOADING)
            {
                Intent intent = new Intent("net.mivorio.dev715649.app1005873.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", key);
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * No overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean downloadFile(String key)
    {
        return requestDownload(key, false, false, null);
    }

    /**
     * A key already pending returns true without another foreground start. A cached item whose
     * file exists is reported as already in cache unless overwrite is set. Without a network
     * connection nothing is queued and false is returned. Only a queued download shows the
     * foreground notification, so every raise of the count meets a final downloader event.
     */
    public final boolean requestDownload(String key, boolean overwrite, boolean autoplay,
                                         PendingIntent pendingIntent)
    {
        if (isPendingDownload(key))
            return true;
        if (cacheMap != null && key != null && key.length() > 0)
        {
            // For a cached key whose file exists and with overwrite false, the item is set READY,
            // ALREADY_IN_CACHE is broadcast and true is returned with no notification; if the file
            // is gone the download goes ahead.
            if (!overwrite && cacheMap.isCached(key))
            {
                String path = cacheMap.getFilePath(key);
                File file = new File(path);
                if (file.exists())
                {
                    cacheMap.setState(key, CacheItem.State.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (NetworkUtils.isConnected())
            {
                // The count is raised before the downloader is started, so its final event always
                // has a count to lower.
                showForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cacheMap.setState(key, CacheItem.State.QUEUED);
                // Creates the cache directory if needed; the result of mkdirs is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                // The temp path is stored for the key and read back through getFilePath for
                // TO_PATH.
                String path = cacheMap.getTempPath(key);
                cacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", key);
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH", cacheMap.getFilePath(key));
                // Asks for audio in the Accept header and lists text/html below as a type the
                // downloader should not accept.
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.AUTOPLAY", autoplay);
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    intent.putExtra("net.mivorio.dev715649.app1005873.extra.AUTOPLAY_INTENT", pendingIntent);
                // The overwrite argument only skips the in-cache check above; the downloader is
                // sent false here either way.
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.OVERWRITE", false);
                ArrayList<String> invalidTypes = new ArrayList<>();
                invalidTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev715649.app1005873.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
                startService(intent);
                // Added after the start, and the check at the top of the method makes a repeat
                // request for this key return true before any of this runs.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * This setter and the three below are no-ops when the map is null.
     */
    @Override
    public final void setItemState(String key, int cached, CacheItem.State state)
    {
        if (cacheMap != null)
            cacheMap.setItemState(key, cached, state);
    }

    @Override
    public final void setState(String key, CacheItem.State state)
    {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    @Override
    public final void setPriority(String key, int priority)
    {
        if (cacheMap != null)
            cacheMap.setPriority(key, priority);
    }

    @Override
    public final void setPinned(String key, boolean pinned)
    {
        if (cacheMap != null)
            cacheMap.setPinned(key, pinned);
    }

    /**
     * Skips names marked not found and the current file; otherwise asks AudioCacheLoader for the
     * file with MERGE_AND_DELETE set. loadingFile is not set, so this load does not block a plain
     * load, and the loader receiver handles its result.
     */
    @Override
    public final void mergeAndDelete(String filename)
    {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev715649.app1005873.extra.FILENAME", filename);
            intent.putExtra("net.mivorio.dev715649.app1005873.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The same name does nothing. With no current name the file is adopted with a merge of the map
     * in use; otherwise the current file is saved first and the switch happens without a merge. A
     * null map skips the save.
     */
    @Override
    public final void selectFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    setCurrentFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * A registered map is reused with listeners reattached, merging the old map only when
     * synchronous is true; otherwise a fresh map is registered and loaded. For a switch to b.dat
     * with nothing registered, an empty map is registered under b.dat and its LOADED event later
     * matches currentFilename.
     */
    private void setCurrentFile(String filename, boolean synchronous)
    {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null)
        {
            this.cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            this.cacheMap.listener = cacheListener;
            registerCache(filename, this.cacheMap);
            startLoader(filename);
        }
        else
        {
            cacheMap.deleteListener = deleteListener;
            cacheMap.listener = cacheListener;
            if (synchronous && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.mergeFrom(this.cacheMap);
            this.cacheMap = cacheMap;
        }
        // Set last, after the map is in place.
        currentFilename = filename;
    }

    private void saveCurrent()
    {
        // Registered before saving so the current name maps to the map being written; startSaver
        // registers it again.
        registerCache(currentFilename, cacheMap);
        saveFile(currentFilename);
    }

    /**
     * Writes the current map under the given name, whatever file it came from.
     */
    private void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Strictly greater, so a change in the same millisecond as the recorded save start counts as
     * saved.
     */
    private boolean hasChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always targets currentFilename and does nothing while that name is already being saved.
     */
    private void saveIfChanged()
    {
        // If there have been data changes since last save, do a save
        if (hasChanges())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    final void startLoader(String filename)
    {
        // Only plain loads set loadingFile; it is set before the start so a second request for the
        // same name is skipped.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("net.mivorio.dev715649.app1005873.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * The map is registered under the filename before the saver is started, so the shared registry
     * holds it by then. Null or empty names, a null map, or a save of the same name already
     * running are ignored. The start time is kept for lastSaveTime.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            saveIntent.putExtra("net.mivorio.dev715649.app1005873.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * This and the other broadcast helpers add CATEGORY_DEFAULT and send through the local
     * manager.
     */
    final void broadcastLoaded(String filename)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.FILENAME", filename));
    }

    /**
     * Used for both load and save cancellations.
     */
    final void broadcastCancelled(String filename)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.FILENAME", filename));
    }

    /**
     * Sent by requestDownload when the file for a cached key already exists.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", key)
                .putExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH", path));
    }

    final void broadcastDownloaded(String key, String path)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", key)
                .putExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH", path));
    }

    final void broadcastDeleted(String key, String path)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", key)
                .putExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH", path));
    }

    /**
     * Sends an empty FILE; broadcastErrorMessage instead puts the key in FILE and the text in
     * ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.FILE", ""));
    }

    final void broadcastErrorMessage(String key, String message)
    {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("net.mivorio.dev715649.app1005873.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.ERROR_MESSAGE", message)
                .putExtra("net.mivorio.dev715649.app1005873.extra.FILE", key));
    }
}

/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * chosen by the action string of the queued Intent. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress without reaching the service. The static currentPlaylist
 * passes results between jobs: a load sets it, an expand reads and replaces it, and a save writes
 * it out. Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * cancel Intent is handled first in onStartCommand on the main thread, where it stops the running
 * loader or expander.
 */
package net.mivorio.dev715649.app1005873;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565600_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile
     * like the next three fields. Once true it stays true until the queued cancel Intent itself
     * reaches onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it was made by a load or a save. onStartCommand and
     * onDestroy use it to cancel work that is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with every caller of
     * setCurrentPlaylist and getCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;
    private static final String PACKAGE_BASE = "net.mivorio.dev715649.app1005873.";
    private static final String NAME_BASE = "Audio565600.";
    private static final String CLASS_NAME = "PlaylistManager";
    private static final String STATUS_STORE_KEY = "STATUS";
    private static final String ACTION_BASE = PACKAGE_BASE + NAME_BASE + CLASS_NAME + ".";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String EXTRA_BASE = PACKAGE_BASE + CLASS_NAME + ".extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_FILES = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCS = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String SP_NAME = PACKAGE_BASE + NAME_BASE + CLASS_NAME;

    // 24 hours, in milliseconds
    static final long MAX_AGE_DEFAULT = 24 * 60 * 60 * 1000;

    /**
     * Returns the same string as ACTION_BASE, so receivers can match every action and broadcast
     * name by this prefix.
     */
    static public String getActionPrefix() { return PACKAGE_BASE + NAME_BASE + CLASS_NAME + "."; }

    public Audio565600_PlaylistManager() {
        super("Audio565600_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio565600_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
        // only when maxAge > 0. A load from this Intent therefore never ends as STALE.
        load.putExtra(EXTRA_MAX_AGE, 0L);
        return load;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
        // The persisted value is read instead of the status field, so the result holds across
        // service instances and can be read from any component with a context.
        SharedPreferences sp = contextWrapper.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        return ((sp != null) && sp.contains(STATUS_STORE_KEY)) ? PlaylistStatus.valueOf(sp.getString(STATUS_STORE_KEY, PlaylistStatus.UNKNOWN.name())) : fallback;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving because an expand job can call savePlaylist when it has
        // finished.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); // expanding may result in an auto-save
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a write that is in progress is not
        // marked cancelled when the service is torn down.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    // May be called multiple times
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a load Intent allows 24 hours, so 86,400,000 ms; Intents from
            // createLoadIntent always pass 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_DEFAULT);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // A load that ended as STALE, NOT_FOUND or ERROR_LOADING is not cancelled, so it falls
            // through to the NOT_LOADED broadcast below with that status name.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) { // The loader/expander can get cancelled via another thread
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is published in the static field before the broadcast goes out,
                    // so a receiver that calls getCurrentPlaylist sees it.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is copied to a local once, so the whole job works on one playlist
            // even if setCurrentPlaylist is called from another thread meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                final String sourcePlaylistId = sourcePlaylist.id;
                // These extras are resource ids of string arrays; each is looked up through
                // getResources and handed to the expander in the same order.
                final int files = intent.getIntExtra(EXTRA_FILES, 0);
                final int titles = intent.getIntExtra(EXTRA_TITLES, 0);
                final int descriptions = intent.getIntExtra(EXTRA_DESCS, 0);
                final int types = intent.getIntExtra(EXTRA_TYPES, 0);
                final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The filename must not equal the empty string and the flag must be set. A missing
                // filename still passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(expandedFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                Playlist expandedPlaylist = null;
                if (cancelled) { // No expander is created once cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources r;
                    if ((sourcePlaylist != null) && ((r = getResources()) != null)) {
                        // Each expand job builds a new expander, which replaces the field that
                        // onStartCommand cancels.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] filesArray = r.getStringArray(files);
                            String[] titlesArray = r.getStringArray(titles);
                            String[] descriptionsArray = r.getStringArray(descriptions);
                            String[] typesArray = r.getStringArray(types);
                            expander.title = sourcePlaylist.title;
                            expander.creator = sourcePlaylist.creator;
                            expander.annotation = sourcePlaylist.annotation;
                            expander.image = sourcePlaylist.image;
                            expander.ownerClassName = sourcePlaylist.ownerClassName;
                            expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
                        }
                    }
                }
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the expanded playlist before the broadcast is sent
                    // and before any save begins.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Here the status moves from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, each step sending its own broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, expandedFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = currentPlaylist;
            // A null playlist or a missing or empty filename makes savePlaylist set ERROR_SAVING
            // and send an error broadcast; no loader is made.
            savePlaylist(playlistToSave, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            cancelled = false; // the jobs queued before this cancel have seen it; later ones run
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a cancel sent during the write reaches this
            // writer. onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Returns null for a stale, missing, failed or cancelled file, and returns the read playlist
     * otherwise. The status it leaves tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return result;
        try {
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            // This early return sets no status, so the caller's LOADING status stays in place.
            if (loader.isCancelled() || loader.hasFailed()) return result;
            long playlistAge = now - loader.lastModified;
            // With the default age of 86,400,000 ms, a file last changed 25 hours ago gives an age
            // of 90,000,000 ms and is STALE. A modification time in the future gives a negative
            // age, which is also treated as STALE.
            if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                result = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException ex) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // UNKNOWN marks that no exception was caught, so a FRESH or STALE status set in the try
        // block is kept.
        if (errorStatus != PlaylistStatus.UNKNOWN)
            setStatus(errorStatus);
        return result;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Each change is written through at once, so getStatus reflects it before the broadcast
        // that follows.
        writeStatus(STATUS_STORE_KEY, status);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name goes with every error, so receivers can tell cancelled,
        // not-found and failed outcomes apart.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before this method returns.
        editor.commit();
    }

    // onStartCommand calls the superclass implementation of this method, which then calls onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the Intent arrives, while
        // onHandleIntent waits behind any running job. The cancel therefore acts here, and its
        // later pass through onHandleIntent only clears the flag.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            // stopSelf with no id stops the service after the current job, and onDestroy then
            // cancels any remaining loader or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

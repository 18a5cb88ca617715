/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. The intent's action picks a branch in
 * onHandleIntent. Load reads a file through Playlist.PlaylistLoader. Expand builds a new playlist
 * from four string-array resources through Playlist.PlaylistExpander, and save writes a playlist
 * back through a loader. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, which the static getStatus and is* helpers read. A cancel intent takes effect in
 * onStartCommand on the main thread, before the jobs queued ahead of it reach their checks.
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

public class Audio565597_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name begins with the string from getActionPrefix; the EXTRA_*
     * keys do not share that prefix.
     */
    private static final String ACTION_EXPAND = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String PLAYLIST_MANAGER_NAME = "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and the static getters can reach it; it is
     * replaced only when a load or expand succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a cancel request and cleared when the worker reaches that request, so the jobs queued
     * before it stop at their cancellation checks and later ones run.
     */
    private volatile boolean cancelled;

    public Audio565597_PlaylistManager()
    {
        super("Audio565597_PlaylistManager");
    }

    /**
     * The literals equal ACTION_LOAD, EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS; a max age of 0
     * turns off the staleness check in loadPlaylist, so any file age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.action.LOAD", null, context, Audio565597_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Receivers can match action and broadcast names with this prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.";
    }

    /**
     * Reads the status last committed by setStatus, so it works from any component without a
     * service instance; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand job may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean hasCurrentPlaylist(ContextWrapper context) {
        return currentPlaylist != null;
    }

    /**
     * Lets callers choose the playlist that a later expand or save intent will act on.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop loading and expanding still in progress; a running save is left to finish

        if (status != PlaylistStatus.SAVING) {

            // A loader is cancelled only while it is still reading or writing; setting its state
            // is how cancellation reaches it.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Setting the status first lets isLoading report true while this job runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit is 1000*60*60*24 = 86,400,000 ms, so a file older than
                // one day is treated as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

                // An empty or missing name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // The check runs after loading, so a cancel that arrives mid-read reports
                // CANCELLED_LOADING even if a playlist was returned.
                if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result carries the status loadPlaylist left behind, such as STALE or
                // NOT_FOUND, in the not-loaded broadcast.
                if (pl == null) {
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }

                if (pl != null) {
                    broadcastPlaylistLoaded(filename, pl);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is current when this job runs, not on a
                // playlist passed in the intent.
                final Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so error broadcasts carry the source playlist's id.
                String playlistID = pl.id;
                // Missing ids default to 0; each id is passed straight to
                // Resources.getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING after the expansion has been broadcast.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPl = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else {
                    if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before use so a cancel on the main thread can
                            // reach this expander while it runs.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                // The four arrays are handed to addTracks together, in the same
                                // order as the playlist's track data.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the source playlist's metadata so the expanded playlist
                                // keeps it.
                                expander.creator = pl.creator;
                                expander.info = pl.info;
                                expander.annotation = pl.annotation;
                                expander.image = pl.image;
                                expander.ownerClassName = pl.ownerClassName;

                                expandedPl = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked before the null result so a cancelled expansion reports
                // CANCELLED_EXPANDING instead of ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (expandedPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (expandedPl != null) {

                    // AudioService is told first; the broadcast then makes the expanded playlist
                    // current, and an optional save runs last.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPl);

                    broadcastPlaylistExpanded(expandedPl);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPl, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist; SAVING set just above stops onDestroy from
                // cancelling the write loader.
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand(); the jobs queued before it have seen it
                cancelled = false;
            }
        }
    }

    /**
     * Returns the playlist, or null after setting a status that explains why; if open ends
     * cancelled or failed without throwing, null comes back and the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            long currentTime = System.currentTimeMillis();

            Playlist pl = null;
            // open is expected to set lastModified, which the age check below uses.
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: with the one-day default and a file changed 25 hours ago, the age is
                // 90,000,000 ms and exceeds 86,400,000, so the result is STALE.
                long ageMillis = currentTime - loader.lastModified;

                // a maxAgeMillis of 0 or less disables the age check
                if (maxAgeMillis > 0) {
                    // A negative age means the file's time is ahead of the clock; it is rejected
                    // as STALE as well.
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // AudioService is told about the loaded playlist here, before onHandleIntent
                // broadcasts it.
                pl = loader.read(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(pl);
            }
            return pl;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }


        return null;
    }

    /**
     * Used both by the save action and after an expansion; it reports its own outcome as SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field so a cancel or onDestroy acts on this write, not on an earlier
        // read.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent only sees intents one after
            // another, so a cancel queued behind a running job would come too late.
            if (ACTION_CANCEL.equals(action))
            {
                // The flag covers the jobs already queued; the live loader and expander are also
                // cancelled directly so the running job stops.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels again any loader or
                // expander still active.
                stopSelf();
            }
        }

        // The superclass call queues every intent, cancel included, so the worker later reaches
        // the cancel and clears the flag.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field serves this instance's broadcasts; the stored copy serves the static getters.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatus(STATUS_KEY, value);
    }

    // the status is kept in shared prefs so other components can query it

    private void saveStatus(String name, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(name, value.name());

        // commit writes synchronously, so the status is already stored when the next broadcast
        // goes out.
        editor.commit();
    }

    private void broadcastPlaylistLoaded(String filename, Playlist pl) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so a receiver that calls getCurrentPlaylist gets the playlist just
        // loaded.
        currentPlaylist = pl;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why loading failed, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before sending so receivers and any later save see the expanded playlist.
        currentPlaylist = pl;
        intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every error carries the current status; the filename and playlist id are added only when
     * known, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}

/*
 * Shows a playlist of audio tracks with play, pause, previous and next controls, a seek bar and
 * time labels, and drives a bound playback service and a bound download-cache service through
 * start intents and direct calls. The playlist is built from string-array resources, or obtained
 * from a playlist manager service that loads, expands and saves it as a JSON file and reports back
 * through local broadcasts. onStart binds both services and registers four local-broadcast
 * receivers, and onStop undoes all of it. The service connections, the receivers and a background
 * sync task each refresh the list and controls when the player or cache state changes. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the activity's and the
 * service's playlist, and each track's long-press menu offers info, sharing, ringtone-type sounds
 * behind permission checks, and cache and playback actions.
 */
package net.mivorio.dev715649.app1005873;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity with a track list.
 */
public class Audio565597 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Static, so all instances of this activity share one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady only when the swatch supplies a background colour other than
     * -1; it then becomes the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Filled in onServiceConnected from the binder and cleared in onDestroy. Almost every method
     * null-checks it, because user input and broadcasts can arrive before the service connects.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack reads it to
     * choose between binding and refreshing the UI.
     */
    private boolean serviceBound;
    /**
     * True once bindService has been called with audioConnection and until onStop unbinds. onStart
     * binds only when this and serviceBound are both false, and onStop unbinds whenever this is
     * true, even if the connection never completed.
     */
    private boolean bindRequested;
    /**
     * Set true when the framework asks for a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * These four flags gate both the track context-menu entries and their handlers in
     * onContextItemSelected. All start true, and the shown code never changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, the options-menu share action is pinned to the toolbar with its own icon; when
     * false, it is removed from the menu.
     */
    private boolean shareInOptions = true;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity. Metadata-task callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcasts only, so the receivers hear this app's own services and never system-wide
     * broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite an existing one.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu replays it once the menu item is found.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is set whenever the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * -1 until onCreate asks AppInfo for the app-name resource. The share paths use it as a
     * fallback "listening to" text.
     */
    int appNameResId = -1;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of onServiceConnected and refreshAdapter first has both a service and a playlist
     * consumes the request and resets it, so it fires at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * These storage codes do three jobs at once: the pending action type, the permission request
     * code, and the key onRequestPermissionsResult switches on to pick the RingtoneManager type.
     * They must stay distinct from each other and from SYSTEM_SETTINGS_PERMISSION_REQ_CODE.
     */
    private static final int STORAGE_PERMISSION_REQ_CODE_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQ_CODE_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQ_CODE_ALARM = 3;
    private static final int SYSTEM_SETTINGS_PERMISSION_REQ_CODE = 50;
    /**
     * The action and track index waiting on a permission answer, with -1 meaning nothing pending.
     * Every permission path resets both to -1 once it has acted or been declined.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again on each updateUi call and cleared in onStop, so it never outlives the layout
     * it came from.
     */
    private SeekBar seekBar;
    /**
     * The visibility that the next blinker tick applies to the current-time label. It flips on
     * every tick.
     */
    private boolean blinkVisible = false;

    private Playlist playlist;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so that a new message replaces the text of the one still on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours start equal and are replaced in applyColors from the toolbar theme or the
     * swatch text colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Used as the id of every playlist this activity builds itself, whether from resources or as
     * the placeholder handed to the manager before expansion.
     */
    private final static String STREAM_ID = "Audio565597/playlist_2";
    /**
     * Ids for the managed dialogs: the indeterminate progress shown while track info is fetched,
     * and the track-info dialog.
     */
    private static final int DOWNLOAD_DIALOG = 3;
    private static final int INFO_DIALOG = 2;

    /**
     * cacheService is set in cacheConnection and cleared in onStop. cacheBound is true only
     * between those two points.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;
    /**
     * The track whose info is being fetched. It is saved across recreation under
     * "GettingTrackInfo", and onCreate treats its presence as a track-info view being active.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, if any. It is cancelled in onDestroy and when the progress dialog
     * is cancelled, and listeners clear it when they finish.
     */
    TrackInfoTask infoTask;
    private SyncCacheTask syncTask;
    /**
     * Address of the last live stream whose info request got a bad response. The DOWNLOAD_DIALOG
     * path skips the network query for that address and shows the item's own details instead.
     */
    volatile String lastBadHtml;
    /**
     * The inflated track-info layout. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved and restored with the instance state,
     * reapplied after layout, and reset to 0 whenever fresh info is shown.
     */
    int infoScrollY;
    /**
     * Filled just before INFO_DIALOG is shown. onPrepareDialog hides each section whose string is
     * null or empty, and the title falls back to a "no title" string.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * True while the info dialog is on screen. Its OK and cancel handlers clear it, and onCreate
     * uses it to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;

    /*
     * Task to sync the playlist with the audio cache entries.
     */
    final class SyncCacheTask extends AsyncTask {
        /**
         * Runs on a worker thread and reads and writes the activity's playlist, service and cache
         * fields directly through this reference. startSyncTask sets it before execute, and
         * doInBackground uses it without a null check. The task returns true when any cache record
         * was written, and onPostExecute then redraws the list.
         */
        Audio565597 activity;

        /**
         * Empty on purpose: a cancelled task does nothing, and AsyncTask calls this instead of
         * onPostExecute, so no stale result reaches the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Flips to true on each write to a cache record, which is what tells onPostExecute to
            // redraw.
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during a run takes effect
                // on the next one.
                boolean autoLoad = CacheSettings.isAutoLoadEnabled();
                boolean streamingEnabled = CacheSettings.isStreamingEnabled();
                if (activity.audioService != null) {
                    // isPlaying here means only that the service holds a list with the same
                    // tracks; the audio may be paused or stopped. When it is false, an empty item
                    // stands in for the current one so the loop can call sameAs without a null
                    // check.
                    boolean isPlaying = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int length = activity.playlist.size();
                    // The loop checks for cancellation before each item; records already changed
                    // stay changed when a newer task supersedes this one.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrent = item.sameAs(currentItem);
                            // Only items the cache reports as downloaded have their pinned and
                            // downloaded state reconciled.
                            if (activity.cacheService.isDownloaded(filename)) {
                                // Fix up pinned / downloaded state.
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                // A pinned record stays pinned only while auto-load is on and its
                                // file still exists under the cache path; otherwise it is
                                // unpinned. With auto-load on and the file present, nothing is
                                // written.
                                if (cacheItem.pinned) {
                                    if (!(autoLoad && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(filename, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // The cache file may have been deleted.
                                    if (autoLoad && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(filename, true);
                                    } else {
                                        activity.cacheService.setState(filename,
                                                CacheItem.State.NONE);
                                    }
                                    result = true;
                                }
                                // The state used below comes from the record fetched at the top of
                                // this item's step.
                                CacheItem.State state = cacheItem.state;

                                //  Complete queued downloads if streaming is enabled.
                                if (streamingEnabled && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                // Items that are not the current track can't be playing.
                                else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    activity.cacheService.setState(filename,
                                            CacheItem.State.STOPPED);
                                    result = true;
                                }
                            }
                            // Fix up any cache state for the matching AudioItem.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.
                                                setState(filename, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.
                                                setState(filename, CacheItem.State.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.
                                            setState(filename, CacheItem.State.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {  //activity.audioService == null
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            // Fix up pinned / downloaded state.
                            if (activity.cacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    if (!(autoLoad && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(filename, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // The cache file may have been deleted.
                                    if (autoLoad && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(filename, true);
                                    } else {
                                        activity.cacheService.setState(filename,
                                                CacheItem.State.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Update the UI.
            if (isCancelled()) {
                return;
            }
            // doInBackground always returns a boxed boolean, so the cast and unboxing below cannot
            // fail.
            Boolean needsListUpdate = (Boolean) result;
            if (needsListUpdate && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    // Update the list.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * BroadcastReceiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered only for the cache's LOADED broadcast; each one starts a fresh sync so the
         * rows match the cache.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            startSyncTask();
        }
    }

    /**
     * Starts the cache sync task, cancelling an earlier one first.
     */
    private void startSyncTask() {
        // A task still running is cancelled first. Its onPostExecute is then skipped, so only the
        // newest task redraws the list.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        // A new task object is needed on every call because an AsyncTask instance can be executed
        // only once.
        syncTask = new SyncCacheTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /*
     * Whether the audio service is using this activity's playlist.
     */
    private boolean isPlayingCurrent() {
        // True only when both objects exist and the service's playlist holds the same tracks as
        // this activity's. Broadcast handling, the seek bar, the controls and the context menu all
        // use it to ignore a player busy with another list.
        return audioService != null && playlist != null && playlist.hasSameTracks(audioService.getPlaylist());
    }

    /**
     * False for a missing cache service, or a null or empty name. Otherwise it checks whether the
     * named file exists in the cache service's directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(), fileName).exists();
    }

    /**
     * On connect, this connection adopts or seeds the service's playlist, runs any pending
     * autoplay, and refreshes the UI and indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service is taken from the binder's reference; later steps null-check
            // audioService before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff so the controls reflect whatever the service is
            // already doing.
            updateUi();
            // Make sure the text is blinking if we are paused on the current item.
            if (audioService != null && isPlayingCurrent() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks is given this activity's playlist, with its advance
                // count reset and auto-advance turned off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.advanceCount = 0;
                    audioService.setAutoAdvance(false);
                } else {
                    // When the service already holds the same tracks, the activity takes over the
                    // service's object, so the current index and shuffle order are shared. A
                    // different list in the service is left in place.
                    if (playlist.hasSameTracks(serviceList)) {
                        // Use the service's playlist.
                        playlist = serviceList;
                        audioService.advanceCount = 0;
                        audioService.setAutoAdvance(false);
                        // Update the adapter data.
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An explicit track index takes priority over autoPlayPending, which plays the
                // first track. Both are cleared once used, so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Update the indicators.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService and bindRequested are kept, and onStop still
            // unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cache first switches to its shared data file, then folds this activity's older
            // per-activity file into it, then syncs the rows against the result.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio565597_cache.dat");
            startSyncTask();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clearing cacheBound lets the next onStart start and bind the cache service again.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * The Blinker calls this runnable repeatedly while the current track is paused. Each tick
     * applies blinkVisible and then flips it, so the label alternates between shown and hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        /*
         * Called once per blink interval while the current track is paused to
         * make the current time blink.
         */
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * When the service is on this list, the seek bar, times, title and play or pause button follow
     * the service. Otherwise everything resets to an idle, "no track" state and the list is
     * redrawn.
     */
    private void updateUi() {
        // Looked up on every call because onStop clears the field and the view may have been
        // recreated.
        seekBar = (SeekBar) findViewById(net.mivorio.dev715649.app1005873.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                // An active service is either playing or paused. Only then are its duration and
                // position meaningful; otherwise the bar simply goes to 0.
                if (audioService.isActive()) { // Playing or paused.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it still reads
                    // no_track, so an error message set by a broadcast stays visible.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    // A position of -1 means the service cannot report one yet, so the bar and
                    // label show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    // The one-second polling chain is started only while audio is actually
                    // playing; progressUpdater keeps reposting itself after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only drags by the user seek, and only
                // when the service is on this list, but the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(net.mivorio.dev715649.app1005873.R.string.no_track));
                stopBlinking();
                // Redrawing the rows clears any playing or paused marking, because the service is
                // not on this list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service once a second. Each run reposts itself only while the service is still
     * playing, so the chain ends on the first tick after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int audioServicePosition = audioService.getPosition();
                if (audioServicePosition != -1) {
                    seekBar.setProgress(audioServicePosition);
                    setCurrentTime(TimeFormatter.format(audioServicePosition));
                } else {
                    // A position of -1 is passed straight to setProgress, which clamps it to the
                    // bar's range so the bar shows 0.
                    seekBar.setProgress(audioServicePosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The display rotation captured in onCreate; it stays -1 if no default display was returned.
     */
    private int rotation = -1;

    /**
     * Builds the share and "listening to" text for an item. An item with no title uses only its
     * address, with no details. Otherwise the title is followed by the artist, album and year that
     * are present, in parentheses and separated by commas, and streams add their address. Example:
     * title "Song", artist "A", no album, year "1999", stream address "u" gives "Song (A, 1999) u"
     * inside the listening_to string. A null item still returns listening_to wrapped around an
     * empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackDetails = "";
        if (item != null) {
            trackDetails = item.title;
            if (trackDetails == null || trackDetails.length() <= 0) {
                // No title, so use the address.
                trackDetails = item.uri;
                if (trackDetails == null || trackDetails.length() <= 0) {
                    trackDetails = "";
                }
            } else {
                String artistName = item.artist;
                String albumName = item.album;
                String albumDate = item.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasDate = (albumDate != null && albumDate.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    trackDetails += " (";
                    if (hasArtist) {
                        trackDetails += artistName;
                        if (hasAlbum) {
                            trackDetails += ", " + albumName;
                        }
                        if (hasDate) {
                            trackDetails += ", " + albumDate;
                        }
                    } else if (hasAlbum) {
                        trackDetails += albumName;
                        if (hasDate) {
                            trackDetails += ", " + albumDate;
                        }
                    } else if (hasDate) {
                        trackDetails += albumDate;
                    }
                    trackDetails += ")";
                }
                if (item.isStream()) {
                    if (trackDetails.length() > 0) {
                        trackDetails += " ";
                    }
                    trackDetails += item.uri;
                }
            }
        } else {
            // There is no current track.
            trackDetails = "";
        }
        return getString(net.mivorio.dev715649.app1005873.R.string.listening_to, trackDetails);
    }

    // Group IDs of the track context menu items.
    private final static int GROUP_RINGTONE = 1;
    /**
     * The four groups share the id space with the literal groups 6 and 11 to 19 used in the
     * context menu, so all of them must stay distinct.
     */
    private final static int GROUP_NOTIFICATION = 2;
    private final static int GROUP_ALARM = 3;
    private final static int GROUP_SHARE = 4;

    /**
     * Stores type and index first, because the permission dialog and the system request finish
     * asynchronously and their callbacks read the pending fields. With storage permission already
     * granted, the sound is set at once; otherwise a rationale dialog or a direct permission
     * request follows. type must be one of the STORAGE_PERMISSION_REQ_CODE values, since it is
     * also sent as the request code.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the platform says the user has declined before. OK then
            // requests the permission, and Cancel, any other button or dismissing the dialog drops
            // the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(net.mivorio.dev715649.app1005873.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio565597.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        // Wait for onRequestPermissionsResult() to be called.
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // Just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have the permission.
            switch (type) {
                case STORAGE_PERMISSION_REQ_CODE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSION_REQ_CODE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_REQ_CODE_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age passed to the manager. onCreate passes 0 while track info
     * is shown and 86,400,000, one day, otherwise.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        // Asks the playlist manager to load the saved JSON playlist, accepting a file no older
        // than maxAgeMillis. PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
        Intent intent = new Intent("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.action.LOAD", null, this,
                Audio565597_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", "Audio565597_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The same handler serves both buttons and switches on which one was pressed; cancelHandler
     * covers a back press or a tap outside the dialog.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener buttonHandler,
                                      final DialogInterface.OnCancelListener cancelHandler) {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        dialog.show();
    }

    /**
     * grantResults can be empty when the request was interrupted, and then nothing is set.
     * Example: request code 2 with the first result granted sets the pending track as the
     * notification sound. The pending fields are cleared afterwards for every code, including
     * those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQ_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case STORAGE_PERMISSION_REQ_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case STORAGE_PERMISSION_REQ_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev715649.app1005873.R.string.Audio565597_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev715649.app1005873.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, and then picks
     * a playlist source. An expandable list that the manager does not hold yet is requested from
     * it, a plain list is built from resources at once, and a list the manager already holds is
     * reused. Colours are applied last from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565597_activity_title);
        // The controls come from a stub. If inflation returns nothing, the stub is hidden so it
        // takes no space.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields so updateControls can toggle them without further
        // lookups.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler. Later code calls getAdapter on it without a null
        // check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }
        boolean trackInfoActive;
        // On recreation, the track-info view counts as active if it was shown or if a fetch was
        // still in progress. The bundle keys must match the ones written in onSaveInstanceState.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A restored status message is shown again right away rather than waiting for the
            // service to send one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // The manager holds no playlist yet, so the list is either requested from it or built
        // here.
        if (!Audio565597_PlaylistManager.hasCurrentPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio565597_track_types,
                    R.array.Audio565597_track_files);
            // refreshNeeded keeps the refresh spinner in the menu while the manager works on the
            // list.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at once while track info is shown, otherwise accept a day-old playlist.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A plain list is built synchronously from four parallel resource arrays. It is
                // marked for automatic updates, given the saved shuffle and repeat modes, and
                // tagged with this class as owner.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = STREAM_ID;
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio565597_track_files,
                        R.array.Audio565597_track_titles,
                        R.array.Audio565597_track_descriptions,
                        R.array.Audio565597_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start, expandability is recomputed; after recreation, the flags restored
            // from the bundle are kept.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio565597_track_types,
                        R.array.Audio565597_track_files);
            }
            // If the manager is still expanding, the spinner is requested now; showRefreshItem
            // defers it until the menu exists.
            if (Audio565597_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
            playlist = Audio565597_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 tells applyColors to take the colours from the toolbar theme, since no swatch has
        // arrived yet.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the info task stops its listener from posting dialog work into a destroyed
     * activity. Unbinding happens in onStop, not here.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now held and
     * an action is pending, the flow resumes at the storage-permission step. Otherwise the pending
     * action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SYSTEM_SETTINGS_PERMISSION_REQ_CODE:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        // Permission was granted.
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A background of -1 means the swatch has no background colour. The text colour is passed on
     * even when it is -1, and applyColors then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(net.mivorio.dev715649.app1005873.R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * The empty body means no base-class work runs when the user leaves through the home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * getSavedShuffleMode returns null only when no preferences object comes back. With
     * preferences present, an unset key already yields SEQUENTIAL, so the playlist, service and
     * final fallbacks are reached only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference comes first.
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF. An
     * unset key yields OFF from the preference read itself.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference comes first.
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Redraws both toolbar indicators from the resolved modes; it is called after a service
     * connects and after a new playlist arrives.
     */
    private void updateIndicators() {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Saves the first fully visible row and the player state while the activity is still in a
     * known state.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the framework is retaining state for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is updated and
     * stored only while that dialog is shown and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Only expandable lists are refreshed on restart. An EXPANDED status makes the activity expand
     * again from resources, a SAVED status reloads the file if it is at most a day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio565597_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same one-day limit onCreate uses.
                long maxAge = 24 * 60 * 60 * 1000;  // 24 hours
                requestPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to the first row, and
     * scrolls the list there.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (an empty list, or no fully visible
     * row) stored as 0. It also records the playlist's player state name and current index, and
     * commit writes synchronously.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the menu item present, its action view is expanded and nothing stays pending. Without
     * it, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared whether or not the item exists, so a hidden spinner is never
     * replayed later.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }


    /**
     * First gives the manager a placeholder playlist carrying this activity's id, modes and owner,
     * then asks it to expand the four resource arrays and save the result to the JSON file. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio565597_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = STREAM_ID;
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio565597_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev715649.app1005873.R.array.Audio565597_track_files);
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev715649.app1005873.R.array.Audio565597_track_titles);
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev715649.app1005873.R.array.Audio565597_track_descriptions);
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev715649.app1005873.R.array.Audio565597_track_types);
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", "Audio565597_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Update the list view.
     */
    private void refreshAdapter() {
        // Called from onCreate after the recycler is set and from the playlist receiver; the guard
        // covers any call made before the layout exists.
        if (recycler == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener. Later calls only swap in the new playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, net.mivorio.dev715649.app1005873.R.layout.audio_list_row_audio565597));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved row is restored after the data is in place, so it can be reached.
        restoreScroll();
        if (playlist != null && audioService != null) {
            // Autoplay runs here only when a service is bound. It starts only if the service is
            // stopped, or paused on a different list, so it never interrupts playback, yet the
            // request is discarded either way. Example: a service playing another list leaves it
            // playing and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean serviceHasSameTracks = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !serviceHasSameTracks)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean serviceHasSameTracks = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !serviceHasSameTracks)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /*
     * Hands the loaded playlist to the service, keeping the service's current track if it is
     * in the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track. If the
        // service's list is neither this activity's current list nor the same tracks as
        // newPlaylist, nothing is handed over. A service with no list simply receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                // When the service's list matches the activity's current list, the position search
                // is skipped and only the player state is carried over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    int position = serviceList.getCurrentIndex();
                    // The service list's index is used as it is when it still points at the
                    // service's current item. Otherwise the current item is searched in
                    // newPlaylist, first as an item and then by address. Example: index 3 now
                    // holds a different item, and the current item is found at 5, so newPlaylist's
                    // index becomes 5. A result of -1 leaves newPlaylist's own index unchanged.
                    if (position == -1 ||
                            !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes on the service's play state so rows show the right playing or
                // paused marking.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.advanceCount = 0;
        }
    }


    /**
     * Binding is guarded by both flags, so repeated starts do not bind twice. Each receiver is
     * registered at most once per start and unregistered in onStop. The cache service is started
     * before it is bound, so its downloads outlive the screen. updateUi runs at the end to
     * show the idle state until the service connects.
     */
    @Override
    public void onStart() {
        // Binding the playback service with an explicit START action creates it if needed. The
        // four receivers cover player state, ringtone results, playlist manager replies and cache
        // loads.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev715649.app1005873.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev715649.app1005873.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        if (!cacheBound) {
            startService(new Intent("net.mivorio.dev715649.app1005873.AudioCache.action.START", null, this,
                    AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1005873.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1005873.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1005873.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1005873.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev715649.app1005873.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Shows the idle or current state straight away instead of waiting for the services to
        // connect.
        updateUi();
    }

    /**
     * The expandable list is saved unless the manager is already saving. The sync task is
     * cancelled and the service unbound, connected or not. The cached title and seek bar views
     * are cleared, so the next calls look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio565597_PlaylistManager.isSaving(this)) {
            // The manager is asked to save only when it is not already saving, so two saves never
            // overlap.
            savePlaylistToFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (bindRequested) {
            // bindRequested, not serviceBound, decides whether to unbind, because bindService was
            // called even if the connection has not completed.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the next updates look the views up again from the current layout.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * The manager saves whatever it holds as its current playlist, so this activity's list is
     * installed there before the SAVE action is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.action.SAVE", null, this,
                Audio565597_PlaylistManager.class);
        // Pass a filename to save the expanded list to.
        intent.putExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.FILENAME", "Audio565597_playlist.json");
        Audio565597_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Managed dialogs are created once per id and then reused, with onPrepareDialog run before
     * each showing. removeDialog discards one so the next showDialog creates and prepares it
     * again, which is how the progress dialog restarts a fetch. The info layout is kept in
     * infoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(net.mivorio.dev715649.app1005873.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(infoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;

            case DOWNLOAD_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and discards
                // the dialog, so the next request starts clean.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DOWNLOAD_DIALOG);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For INFO_DIALOG, the dialog is filled from the stored track strings; for DOWNLOAD_DIALOG,
     * preparing the progress dialog is what starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DIALOG:
                // Filled only while showingTrackInfo is set, so a managed dialog restored after
                // the flag was cleared keeps its old contents.
                if (showingTrackInfo && infoView != null) {
                    TextView titleText =
                            (TextView) infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.title_text);
                    if (titleText != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.artist_heading);
                    View artistLine = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.artist_text);
                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, rule and text only when its string is non-empty, and
                    // hides all three otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.album_heading);
                    View albumLine = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.year_heading);
                    View yearLine = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.description_heading);
                    View descriptionLine = infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.description_line);
                    TextView descriptionText =
                            (TextView) infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    infoView.findViewById(net.mivorio.dev715649.app1005873.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set description
                                // has been laid out; scrolling earlier would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DOWNLOAD_DIALOG:
                // The item is captured in a final local so the listeners below keep it after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried for stream status, unless their address is the last
                    // one that gave a bad response; in that case the item's own details are shown.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onBadResponse(String uri) {
                                    // Remember the address so it is not queried again.
                                    lastBadHtml = uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album,
                                                    final String artist, final String year) {
                                // Task state is cleared straight away, and the dialog work is
                                // posted through the handler. An empty metadata title falls back
                                // to the item's title, the stream section is emptied, and the
                                // description comes from the item.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DOWNLOAD_DIALOG);
                                            trackTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackAlbum = album;
                                            trackArtist = artist;
                                            trackYear = year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are read through an asset file descriptor; everything else
                        // is fetched by address with RemoteMetadataTask.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.audioFolder;
                                // Example: folder "audio" and address "a.mp3" give "audio/a.mp3";
                                // a null or empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DOWNLOAD_DIALOG);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DOWNLOAD_DIALOG);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * False for a null address or the remembered bad one. Example: with lastBadHtml equal to "u",
     * asking about "u" returns false and the query is skipped.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state and posts the dialog switch through the handler. A stream info object
     * other than the one ShoutcastInfo.empty() returns, compared by reference, adds the current
     * song to the title and builds a status block. Otherwise only the item's title and description
     * are used.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo sc) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DOWNLOAD_DIALOG);
                    if (sc != null && sc != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String title = "";
                        // Example: item title "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune". An empty song leaves just "Radio".
                        if (sc.getSongTitle().length() > 0) {
                            title = item.title + separator + separator +
                                    sc.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackTitle = title;
                        // The status block has five lines, each with a line separator between:
                        // online or offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackShoutcast = getString(sc.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, sc.currentListeners,
                                        sc.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, sc.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, sc.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, sc.bitrate);
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                    }

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }


    /**
     * The menu is inflated fresh, then the share and refresh items are kept or removed by flag. A
     * spinner request made before the menu existed is replayed here once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev715649.app1005873.R.menu.audio_list_options_menu, menu);

        if (shareInOptions) {
            MenuItem shareItem = menu.findItem(net.mivorio.dev715649.app1005873.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev715649.app1005873.R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(net.mivorio.dev715649.app1005873.R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(net.mivorio.dev715649.app1005873.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items set result. The two shuffle items leave it false, so they also reach
     * super.onOptionsItemSelected after the mode change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the re-expanded one.
                saveScroll();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                String shareString = "";
                // While the player is active, the text comes from the service's now-playing text,
                // skipping the no_track placeholder, plus the stream address for streams.
                // Otherwise it comes from the playlist's current item, and an empty result falls
                // back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(
                            getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackName);
                    }
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null && playerItem.isStream()) {
                        // Include the stream address.
                        if (shareString.length() > 0) shareString += " ";
                        shareString += playerItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareString = getNowPlayingText(currentItem);
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getName(this,
                            appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                result = true;
                break;

            default:
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * SHUFFLE keeps the existing drawable and tints it active. SEQUENTIAL and any other mode reset
     * the shuffle icon and tint it inactive.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(net.mivorio.dev715649.app1005873.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the activity's list, then the service's list only when its order now differs from
     * the activity's, so a list shared by both is not reshuffled. The mode is stored under
     * "PLAYLIST_MODE". A toast appears only when text is given, as the toolbar toggle does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        setShuffleIndicator(mode);

        //  Save preference
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * A named preference file, separate from the per-activity preferences that hold the scroll
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev715649.app1005873.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored text names no constant,
            // so only names written by setShuffleMode belong under this key.
            result = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same rule as the shuffle read: the value under "REPEAT_MODE" must be a RepeatMode
            // constant name, with OFF when unset.
            result = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Pushes the mode to the service and the activity's playlist, redraws the indicator, and
     * stores the mode under "REPEAT_MODE". A toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Set repeat flag and indicator.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. OFF
     * ends with the inactive tint, ONE_TRACK and ALL_TRACKS with the active tint, and an unknown
     * mode gets the plain icon with the inactive tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(net.mivorio.dev715649.app1005873.R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this,
                            R.attr.colorPrimary));

                    color = activeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the Toast on first use and then only changes its text, so repeated taps update one
     * message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The Blinker drives the runnable above; stopBlinking is its counterpart.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time label has been looked up. After stopping, the label is forced
     * visible so it never stays hidden on an off tick.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(net.mivorio.dev715649.app1005873.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The pause button is shown only when playing and the service is on this list; in every other
     * case the play button is shown instead.
     */
    private void updateControls(boolean isPlaying) {
        if (isPlaying && isPlayingCurrent()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(net.mivorio.dev715649.app1005873.R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(net.mivorio.dev715649.app1005873.R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(net.mivorio.dev715649.app1005873.R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(net.mivorio.dev715649.app1005873.R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the activity's current index to the track, then, if the adapter supplies that item and
     * a service exists, installs the list in the service and sends a play intent with the index.
     * titleView is cleared so the title is looked up again. An unbound service is bound with the
     * same intent; a bound one triggers an immediate UI refresh. Without a service, only the index
     * changes.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Update the service with the current activity playlist.
            audioService.setPlaylist(playlist);
            audioService.advanceCount = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev715649.app1005873.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * Each failure gets its own toast: no external storage, no playlist, an invalid index, a live
     * stream, or a ringtone on a device without telephony. Otherwise SetRingtoneService gets the
     * item, the audio folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev715649.app1005873.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev715649.app1005873.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("net.mivorio.dev715649.app1005873.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no telephony manager is returned; a phone type of NONE means the
     * device cannot take calls, so ringtones are not offered.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            result = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * The label is cached after its first successful lookup; blinking and stopBlinking rely on it
     * being set here.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(net.mivorio.dev715649.app1005873.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(net.mivorio.dev715649.app1005873.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service plays a different list. For state changes,
         * the text is parsed with valueOf, the controls and blinking are updated per state, and
         * the rows are redrawn after any state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                // This is an update for a different playlist and should not be displayed.
                return;
            }
            if ("net.mivorio.dev715649.app1005873.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.STATE");
                AudioService.State state = AudioService.State.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button at once and
                            // zeroes the progress before the track starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // Don't clobber the name if the user is seeing a message.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing goes through updateUi, which also restarts the one-second
                        // progress polling.
                        updateUi();
                        updateControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and makes the current time blink.
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev715649.app1005873.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("net.mivorio.dev715649.app1005873.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev715649.app1005873.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the player is stopped, a real title is
                // blanked unless the label currently reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev715649.app1005873.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev715649.app1005873.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(net.mivorio.dev715649.app1005873.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Receives broadcasts from the ringtone setting service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone outcomes are received, and neither branch acts on the result.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1005873.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev715649.app1005873.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * LOADED and EXPANDED both adopt the manager's current playlist and carry over the activity's
     * repeat and shuffle modes. Only LOADED saves the list back to file, and only EXPANDED hides
     * the refresh indicator. NOT_LOADED falls back to expanding from resources. LOADED and
     * EXPANDED also rerun the cache sync on the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist is replaced. It is true when the service
                // has no list, or has the same tracks as the outgoing activity list.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeatFlag = getRepeatMode();
                Playlist.ShuffleMode shuffleFlag = getShuffleMode();
                Playlist managerPlaylist = Audio565597_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // The manager's list takes the modes already in effect here, so a reload never
                    // resets the user's shuffle or repeat choice.
                    playlist.repeatMode = repeatFlag;
                    playlist.shuffleMode = shuffleFlag;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Update the indicators.
                    updateIndicators();

                    // The loaded list is written back and the cache rows are re-synced against it.
                    savePlaylistToFile();
                    startSyncTask();

                    // A service that was on the old list is moved to the new object after
                    // syncServicePlaylist, with its advance count reset.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.advanceCount = 0;
                    }

                    updateUi();

                    // Make sure the text is blinking if we are paused on the current item.
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadExpandedPlaylist();
            } else if ("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeatFlag = getRepeatMode();
                Playlist.ShuffleMode shuffleFlag = getShuffleMode();
                Playlist managerPlaylist = Audio565597_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatFlag;
                    playlist.shuffleMode = shuffleFlag;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Update the indicators.
                    updateIndicators();
                    startSyncTask();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.advanceCount = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshItem();
            } else if ("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev715649.app1005873.Audio565597.PlaylistManager.broadcast.ERROR".equals(action)) {
                String cause = intent.getStringExtra("net.mivorio.dev715649.app1005873.PlaylistManager.extra.STATUS");
                if (cause != null) {
                    // valueOf expects the text to be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING needs action, which is hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(cause);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Negative positions are ignored; any other row starts playing that track.
     */
    @Override
    public final void onTrackClick(final int trackNumber) {
        if (trackNumber < 0) {
            return;
        }
        playTrack(trackNumber);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play reinstalls this activity's list in the service and starts the playlist's current
        // index, or 0 when there is no playlist.
        if (id == net.mivorio.dev715649.app1005873.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.advanceCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev715649.app1005873.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("net.mivorio.dev715649.app1005873.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == net.mivorio.dev715649.app1005873.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == net.mivorio.dev715649.app1005873.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == net.mivorio.dev715649.app1005873.R.id.prev) {
            // While the service is on this list it moves to the previous track itself; otherwise
            // only the activity's selection moves and the rows are redrawn.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == net.mivorio.dev715649.app1005873.R.id.next) {
            // Same split as previous: the service advances while it owns this list, otherwise the
            // activity's list steps forward as a manual advance.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == net.mivorio.dev715649.app1005873.R.id.indicator_shuffle) {
            // Toggle shuffle mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == net.mivorio.dev715649.app1005873.R.id.indicator_repeat) {
            // Cycle the repeat mode.
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A textColor of -1 takes the active colour from the toolbar theme, keeping the previous value
     * if the theme attribute is 0. The inactive colour is the theme's secondary text colour
     * derived from the active one, or equals it without a theme. Shuffle and repeat start with the
     * inactive tint; updateIndicators later tints them by mode.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme),
                    activeColor);
        }

        ImageView playButton =
                (ImageView) findViewById(net.mivorio.dev715649.app1005873.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton =
                (ImageView) findViewById(net.mivorio.dev715649.app1005873.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle =
                (TextView) findViewById(net.mivorio.dev715649.app1005873.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime =
                (TextView) findViewById(net.mivorio.dev715649.app1005873.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton =
                (ImageView) findViewById(net.mivorio.dev715649.app1005873.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton =
                (ImageView) findViewById(net.mivorio.dev715649.app1005873.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton =
                (ImageView) findViewById(net.mivorio.dev715649.app1005873.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton =
                (ImageView) findViewById(net.mivorio.dev715649.app1005873.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(net.mivorio.dev715649.app1005873.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }


    /**
     * Check the menu items matching the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the checked state is set here, so the submenu items must be grouped as checkable
        // for one choice to exclude the others.
        MenuItem shuffleMenuItem = menu.findItem(net.mivorio.dev715649.app1005873.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem shuffleSubItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(net.mivorio.dev715649.app1005873.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any unlisted mode, checks the "off" item.
                int repeatItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatSubItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatSubItem != null) {
                    // Select the repeat mode setting.
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setAsSound makes before
            // acting.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                addCacheMenuItems(menu, position, item);
            }
        }
    }

    /**
     * Adds the cache and playback entries (groups 11 to 19) that apply to the row: download while
     * the track is not cached, removal once it is, and play, resume, pause, stop and restart by the
     * player's state on this row.
     */
    private void addCacheMenuItems(ContextMenu menu, int position, AudioItem item) {
        // current requires isPlayingCurrent, so audioService is non-null wherever current is true
        // below. Without a cache service, the record is an empty one and cached is false.
        boolean current = isPlayingCurrent() && playlist.isCurrentIndex(position);
        CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean cached = cacheService != null && cacheService.isCached(item.uri);
        // Download entries appear only for downloadable, non-live tracks that are not cached,
        // queued or downloading.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached
                && cacheItem.state != CacheItem.State.QUEUED && cacheItem.state != CacheItem.State.DOWNLOADING) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cached) {
            // A finished download gets delete group 19, which also works through an intent without
            // a bound cache. A partial cache gets group 13.
            menu.add(cacheItem.state == CacheItem.State.DOWNLOADED ? 19 : 13, position, 0,
                    R.string.audio_context_menu_delete_download);
        }
        // Exactly one of pause, resume or play is added, depending on whether this row is the
        // service's current track and its state.
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.pause);
        } else if (current && audioService.isPaused()) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.play);
        }
        if (current && audioService.isActive()) {
            menu.add(17, position, 0, R.string.stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }


    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 no runtime check exists, so writing settings is assumed allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending action, then on OK opens the system write-settings screen for this
     * package. onActivityResult receives the answer under SYSTEM_SETTINGS_PERMISSION_REQ_CODE and
     * resumes or drops the action.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent  = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev715649.app1005873"));
                                // The result arrives in onActivityResult().
                                startActivityForResult(intent, SYSTEM_SETTINGS_PERMISSION_REQ_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Handles a track context menu item. The item ID is the track's index in the playlist and
     * the group ID tells the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // An item id of -1 does not belong to the track menu, so it goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Each sound action first needs permission to write system settings, then storage
            // permission, then setAsSound runs.
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // Request permission to write to external storage if needed.
                        setSoundWithPermission(STORAGE_PERMISSION_REQ_CODE_RINGTONE, index);
                    } else {
                        // We need to request permission to write to system settings.
                        requestWriteSettings(STORAGE_PERMISSION_REQ_CODE_RINGTONE, index);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(STORAGE_PERMISSION_REQ_CODE_NOTIFICATION, index);
                    } else {
                        // We need to request permission to write to system settings.
                        requestWriteSettings(STORAGE_PERMISSION_REQ_CODE_NOTIFICATION, index);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(STORAGE_PERMISSION_REQ_CODE_ALARM, index);
                    } else {
                        // We need to request permission to write to system settings.
                        requestWriteSettings(STORAGE_PERMISSION_REQ_CODE_ALARM, index);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this,
                                        appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog for
            // DOWNLOAD_DIALOG starts the actual fetch.
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DOWNLOAD_DIALOG);
                    }
                }
                break;

            // Builds a pending play intent carrying the index, playlist id, manager prefix, title
            // and a pending load intent so the service can reload the playlist, and has the cache
            // fire it when the download completes. Fresh request codes keep these PendingIntents
            // distinct, since intents differing only in extras would otherwise be treated as the
            // same one.
            case 11: {
                // Download the track to the cache and play it.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist appPlaylist = playlist;
                        String title = item1.title;

                        Intent playIntent = new Intent("net.mivorio.dev715649.app1005873.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev715649.app1005873.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev715649.app1005873.extra.PLAYER_TYPE", 0);
                        if (appPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev715649.app1005873.extra.PLAYLIST_ID",
                                    appPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev715649.app1005873.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio565597_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev715649.app1005873.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio565597_PlaylistManager.createLoadIntent(
                                this, "Audio565597_playlist.json");
                        // Lets the service reload the playlist.
                        playIntent.putExtra("net.mivorio.dev715649.app1005873.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.
                                getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache is called directly; otherwise a DOWNLOAD intent with
                            // autoplay carries the pending play intent to the service.
                            if (cacheService != null) {
                                cacheService.requestDownload(item1.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev715649.app1005873.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI",
                                        item1.uri);
                                intent.putExtra("net.mivorio.dev715649.app1005873.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev715649.app1005873.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Download the track to the cache.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Without a bound cache, a DOWNLOAD intent is sent with autoplay off; a
                        // bound cache downloads directly.
                        if (cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev715649.app1005873.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", item1.uri);
                            // Don't auto-play from here.
                            intent.putExtra("net.mivorio.dev715649.app1005873.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(item1.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Delete the cache file.
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.deleteCache(item1.uri);
                    }
                }
                break;
            }

            // Resume and play share this path, which restarts the track through playTrack.
            case 14:
            case 15:
                // Play the track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the service's current row of this list, and turn
            // auto-advance off first.
            case 16:
                // Pause.
                if (audioService != null && playlist != null
                        && isPlayingCurrent() && playlist.isCurrentIndex(index)) {
                    audioService.advanceCount = 0;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop.
                if (audioService != null && playlist != null
                        && isPlayingCurrent() && playlist.isCurrentIndex(index)) {
                    audioService.advanceCount = 0;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart seeks to 0 when the row is the current track. In either case the cache
            // record's progress is reset to 0 while keeping its state, and the rows are redrawn
            // when something changed.
            case 18:
                // Reset the track's cache progress.
                if (audioService != null && playlist != null) {
                    boolean updateNeeded = false;
                    if (isPlayingCurrent() && playlist.isCurrentIndex(index)) {
                        audioService.advanceCount = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemState(playlist.getUri(index), 0, cacheService.getItem(playlist.getUri(index)).state);
                        }
                        updateNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setItemState(playlist.getUri(index), 0, cacheService.getItem(playlist.getUri(index)).state);
                        updateNeeded = true;
                    }
                    if (updateNeeded) {
                        // Update the list.
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: {
                // Delete the completed download.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        // Without a bound cache, a DELETE intent reaches the service instead.
                        if (cacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev715649.app1005873.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", item1.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item1.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // The groups handled above report true even when their checks stopped them from acting.
        return true;
    }

}

package net.mivorio.dev715649.app1005873;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Audio player screen: the track list kept by Audio565600_PlaylistManager, played by AudioService
 * through the music controls, and each track's tags from its context menu. Track info is read by
 * a MediaRequest whose listener is Audio565600$16; Audio565600$17 (tags), $18 (no tags) and $19
 * (failure) end it.
 */
public class Audio565600 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * The ID of this screen's list; its asset tracks are in assets/Audio565600/.
     */
    private static final String PLAYLIST_ID = "Audio565600/playlist";
    private static final String PLAYLIST_FILE = "Audio565600_playlist.json";
    private static final String EXTRA = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.";
    private static final String PLAYLIST_LOADED = "net.mivorio.dev715649.app1005873.Audio565600.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev715649.app1005873.Audio565600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "net.mivorio.dev715649.app1005873.Audio565600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYER_ERROR = "net.mivorio.dev715649.app1005873.broadcast.ERROR";
    /**
     * Dialog IDs, as the track-info helpers use them.
     */
    private static final int DOWNLOAD_DIALOG = 3;
    private static final int INFO_DIALOG = 2;
    private static final int GROUP_TRACK_INFO = 6;

    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recycler;
    private SeekBar seekBar;
    private View infoView;

    /**
     * The track whose info is being read; kept in the bundle, so a restored progress dialog reads
     * it again.
     */
    AudioItem pendingItem;
    /**
     * The running track-info request, or null.
     */
    MediaRequest request;
    /**
     * The message of the last track-info request that failed (-1) or found no track file (-3).
     */
    String lastTitle;
    /**
     * What the info dialog shows, set by Audio565600$17 and $18; the duration in seconds.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackGenre;
    int trackDuration;
    boolean showingTrackInfo;
    /**
     * The info dialog's scroll offset, kept across a restart.
     */
    int infoScrollY;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            // A player already on this list keeps its copy, which this screen then shows.
            if (isPlayingCurrent()) {
                showPlaylist(audioService.getPlaylist());
            }
            updateUi();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            audioService = null;
        }
    };

    /**
     * Moves the seek bar and the current time once a second while the player plays this list.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            updateUi();
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager's list is shown at once; without one the list is loaded from its file, or
     * expanded from the arrays when there is no fresh file.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio565600_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        controlsStub.setLayoutResource(R.layout.music_controls);
        controlsStub.inflate();
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen has no shuffle or repeat.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && isPlayingCurrent()) {
                    audioService.seekTo(progress);
                }
            }
        });
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        if (bundle != null) {
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackDuration = bundle.getInt("TrackInfoDuration");
            infoScrollY = bundle.getInt("TrackInfoScrollY");
            String[] info = bundle.getStringArray("TrackInfo");
            if (info != null) {
                trackTitle = info[0];
                trackArtist = info[1];
                trackAlbum = info[2];
                trackYear = info[3];
                trackGenre = info[4];
            }
        }
        if (Audio565600_PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist(Audio565600_PlaylistManager.getCurrentPlaylist());
        } else {
            Intent intent = new Intent("net.mivorio.dev715649.app1005873.Audio565600.PlaylistManager.action.LOAD", null,
                    this, Audio565600_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            // A file older than a day is expanded from the arrays again.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            startService(intent);
        }
    }

    /**
     * An empty list with this screen's ID becomes the manager's list, which EXPAND fills from the
     * arrays, saves, and announces with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_ID;
        builder.ownerClassName = getClass().getName();
        Audio565600_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent("net.mivorio.dev715649.app1005873.Audio565600.PlaylistManager.action.EXPAND", null,
                this, Audio565600_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio565600_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio565600_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio565600_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio565600_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio565597));
        } else {
            ((AudioListAdapter) recycler.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Whether the audio service holds this screen's list (the same ID) with the same tracks.
     */
    private boolean isPlayingCurrent() {
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        return playlist != null && playlist.matches(serviceList) && playlist.hasSameTracks(serviceList);
    }

    /**
     * Shows the player's track, times and play or pause button while it is on this list, and the
     * no-track state otherwise.
     */
    private void updateUi() {
        boolean current = isPlayingCurrent() && !audioService.isStopped();
        boolean playing = current && audioService.isPlaying();
        int position = current ? Math.max(audioService.getPosition(), 0) : 0;
        int duration = current ? Math.max(audioService.getDuration(), 0) : 0;
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(current);
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(duration));
        ((TextView) findViewById(R.id.track_title)).setText(current ? audioService.getNowPlayingText()
                : getString(R.string.no_track));
        handler.removeCallbacks(progressUpdater);
        if (playing) {
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound) {
            Intent intent = new Intent("net.mivorio.dev715649.app1005873.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev715649.app1005873.extra.PLAYER_TYPE", 0);
            serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.broadcast.STATE_CHANGED");
        filter.addAction("net.mivorio.dev715649.app1005873.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("net.mivorio.dev715649.app1005873.broadcast.POSITION_CHANGED");
        filter.addAction(PLAYER_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioReceiver, filter);
        filter = new IntentFilter(PLAYLIST_LOADED);
        filter.addAction(PLAYLIST_NOT_LOADED);
        filter.addAction(PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
        updateUi();
    }

    /**
     * The list is saved unless the manager is saving or expanding it already.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlist != null && !Audio565600_PlaylistManager.isSaving(this)) {
            Audio565600_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent("net.mivorio.dev715649.app1005873.Audio565600.PlaylistManager.action.SAVE", null,
                    this, Audio565600_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            startService(intent);
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            audioService = null;
        }
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * The request is cancelled so that it does not act on the dialogs of a destroyed activity; a
     * restored progress dialog starts it again.
     */
    @Override
    public void onDestroy() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putInt("TrackInfoDuration", trackDuration);
        if (showingTrackInfo && infoView != null) {
            infoScrollY = infoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", infoScrollY);
        outState.putStringArray("TrackInfo", new String[]{trackTitle, trackArtist, trackAlbum, trackYear,
                trackGenre});
    }

    /**
     * Receives the player's broadcasts; those about another screen's list are dropped. The rows
     * are redrawn, as the current track may have changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingCurrent()) {
                return;
            }
            updateUi();
            recycler.getAdapter().notifyDataSetChanged();
            if (PLAYER_ERROR.equals(intent.getAction())) {
                ((TextView) findViewById(R.id.track_title)).setText(
                        intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * A loaded or expanded list is shown (AudioService has taken it over already when it plays the
     * list's earlier version); a list that did not load is expanded from the arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio565600_PlaylistManager.getCurrentPlaylist() != null) {
                showPlaylist(Audio565600_PlaylistManager.getCurrentPlaylist());
                updateUi();
            }
        }
    }

    @Override
    public final void onTrackClick(final int trackNumber) {
        if (trackNumber >= 0) {
            playTrack(trackNumber);
        }
    }

    /**
     * The service gets this list with auto-advance off, then the play intent for the track.
     */
    private void playTrack(int index) {
        if (playlist != null && audioService != null && playlist.isValidIndex(index)) {
            audioService.setPlaylist(playlist);
            audioService.advanceCount = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev715649.app1005873.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    /**
     * Play plays the list's current track (the first when none is); pause, previous and next go to
     * the player while it is on this list.
     */
    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null && playlist != null) {
                audioService.setPlaylist(playlist);
                audioService.advanceCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.TRACK_INDEX", playlist.getCurrentIndex());
                startService(intent);
            }
        } else if (isPlayingCurrent()) {
            String action = id == R.id.pause ? audioService.getPauseAction()
                    : id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Track info shows the progress dialog, which starts the request for the track.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (item.getGroupId() != GROUP_TRACK_INFO || audioItem == null) {
            return super.onContextItemSelected(item);
        }
        pendingItem = audioItem;
        showDialog(DOWNLOAD_DIALOG);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFO_DIALOG:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info_audio565600, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DOWNLOAD_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the request.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (request != null) {
                            request.cancel();
                        }
                        access$5400(Audio565600.this);
                        removeDialog(DOWNLOAD_DIALOG);
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * DOWNLOAD_DIALOG starts the request for pendingItem; INFO_DIALOG fills its rows from the info
     * fields and scrolls to infoScrollY.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DOWNLOAD_DIALOG && pendingItem != null) {
            request = new MediaRequest(new Audio565600$16(this, pendingItem));
            request.start(this, pendingItem, playlist != null ? playlist.audioFolder : null);
        } else if (id == INFO_DIALOG && showingTrackInfo && infoView != null) {
            ((TextView) infoView.findViewById(R.id.title_text)).setText(trackTitle != null && trackTitle.length() > 0
                    ? trackTitle : getString(R.string.track_has_no_title));
            showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
            showInfoRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
            showInfoRow(R.id.duration_heading, R.id.duration_line, R.id.duration_text,
                    trackDuration > 0 ? TimeFormatter.format(trackDuration * 1000) : null);
            final View scrollView = infoView.findViewById(R.id.scrollview);
            // Posted so that the offset is applied once the rows are laid out.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, infoScrollY);
                }
            });
        }
    }

    /**
     * Shows a row's heading, line and text with the value, or hides all three for a null or empty
     * value.
     */
    private void showInfoRow(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        infoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) infoView.findViewById(textId);
        text.setVisibility(visibility);
        text.setText(value);
    }

    /**
     * Ends a track-info request for the item: the info dialog with the track's tags ($17), with
     * its title and duration alone when it has none ($18), or the failure toast ($19).
     */
    static void access$3300(Audio565600 activity, AudioItem item, MediaResult result) {
        if (result.code != 0) {
            activity.handler.post(new Audio565600$19(activity));
        } else if (result.info == null) {
            activity.handler.post(new Audio565600$18(activity, item));
        } else {
            new Audio565600$17(activity, item).onTrackInfo(result.info);
        }
    }

    /**
     * Forgets the request that has ended and its track.
     */
    static void access$5400(Audio565600 activity) {
        activity.request = null;
        activity.pendingItem = null;
    }

    /**
     * New info is shown from its top.
     */
    static void access$5100(Audio565600 activity) {
        activity.infoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so that the next one is built afresh.
     */
    static void access$5600(Audio565600 activity) {
        activity.removeDialog(INFO_DIALOG);
    }
}

/*
 * Ties one screen to a playlist manager service, which loads, expands and saves the list through
 * intents, and to AudioService, which is bound between onStart and onStop. On create the manager's
 * list is shown if it has one; otherwise LOAD is sent, a PLAYLIST_NOT_LOADED reply triggers EXPAND
 * from the four resource arrays, and PLAYLIST_LOADED or PLAYLIST_EXPANDED shows the manager's
 * list. The pause, previous, next and seek controls act only while isPlayingCurrent finds the
 * service holding this screen's list, and updateUi posts itself again each second while it plays.
 * Track info goes through showDialog(DOWNLOAD_DIALOG), whose preparation starts a MediaRequest
 * that the subclass's listener later ends.
 */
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
 * An audio player screen whose track list is kept by its own playlist manager service, played by
 * AudioService through the music controls, with each track's tags from its context menu: the
 * progress dialog starts a MediaRequest, and the screen's track-info helpers end it in the info
 * dialog or a toast. Audio565595 and Audio565600 are built on it; each names its manager, its list
 * and how it keeps and shows the track info.
 */
abstract class AudioPlaylistScreen extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Prefix of the manager intent extras; each key is this prefix followed by a name such as
     * FILENAME.
     */
    private static final String EXTRA = "net.mivorio.dev715649.app1005873.PlaylistManager.extra.";
    /**
     * Kept as a field because onStart registers this action and AudioServiceReceiver compares
     * against it.
     */
    private static final String PLAYER_ERROR = "net.mivorio.dev715649.app1005873.broadcast.ERROR";
    /**
     * Dialog IDs, as the track-info helpers use them.
     */
    static final int DOWNLOAD_DIALOG = 3;
    static final int INFO_DIALOG = 2;
    /**
     * Group ID of the track-info menu item; onContextItemSelected passes items of any other group
     * to the superclass.
     */
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * The screen's name: its list's ID is name + "/playlist" (the asset tracks are in
     * assets/name/), its file name + "_playlist.json".
     */
    private final String name;
    /**
     * The service class that receives the LOAD, EXPAND and SAVE intents.
     */
    private final Class<?> managerClass;
    /**
     * The manager's action prefix, as getActionPrefix gives it.
     */
    private final String managerPrefix;
    private final int titleRes;
    private final int infoLayoutRes;
    /**
     * The files, titles, descriptions and track types arrays.
     */
    private final int[] trackArrays;

    private AudioService audioService;
    /**
     * Set from the result of bindService in onStart and cleared in onStop, so unbindService runs
     * only after a bind that returned true.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Runs progressUpdater on the main thread; updateUi removes any pending run before it posts,
     * so at most one is queued.
     */
    final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recycler;
    private SeekBar seekBar;
    /**
     * Set when INFO_DIALOG is created and null until then, which is why onSaveInstanceState and
     * onPrepareDialog check it before use.
     */
    View infoView;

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
     * The info dialog's scroll offset, kept across a restart.
     */
    int infoScrollY;

    /**
     * trackArrays must hold at least four resource IDs, in the order files, titles, descriptions,
     * track types, since expandPlaylist reads indexes 0 to 3.
     */
    AudioPlaylistScreen(String name, Class<?> managerClass, String managerPrefix, int titleRes, int infoLayoutRes,
                        int... trackArrays) {
        this.name = name;
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.titleRes = titleRes;
        this.infoLayoutRes = infoLayoutRes;
        this.trackArrays = trackArrays;
    }

    /**
     * The manager's current list, or null.
     */
    abstract Playlist getManagerPlaylist();

    /**
     * Called by expandPlaylist and onStop so that the list is in place before the EXPAND or SAVE
     * intent is sent.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Whether the manager is saving (or expanding, and then saving) the list.
     */
    abstract boolean isManagerSaving();

    /**
     * The screen's listener for a track-info request of the item.
     */
    abstract MediaRequest.Listener newRequestListener(AudioItem item);

    /**
     * Whether the info dialog is showing track info; set by the screen's helpers.
     */
    abstract boolean isInfoVisible();

    /**
     * Called with false when the info dialog is closed with OK or cancelled, and with the saved
     * flag in onCreate.
     */
    abstract void setInfoVisible(boolean visible);

    /**
     * Keeps the info fields in, and takes them back from, the saved state.
     */
    abstract void saveInfo(Bundle outState);

    /**
     * Called in onCreate only when there is a saved bundle, after pendingItem, the visibility flag
     * and infoScrollY have been read.
     */
    abstract void restoreInfo(Bundle bundle);

    /**
     * Fills the info dialog's rows from the info fields.
     */
    abstract void showInfo();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is cast to LocalBinder and its serviceRef to AudioService, so this
            // connection only works with a service that returns that binder.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            // A player already on this list keeps its copy, which this screen then shows.
            if (isPlayingCurrent()) {
                showPlaylist(audioService.getPlaylist());
            }
            // Runs whether or not the lists matched, so the controls show the no-track state while
            // the player is on another list.
            updateUi();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Cleared so that isPlayingCurrent and the click handlers treat the player as absent.
            audioService = null;
        }
    };

    /**
     * Moves the seek bar and the current time once a second while the player plays this list.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // updateUi posts this again after 1000 ms only while playing, so the loop ends on
            // pause, stop or a switch to another list.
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
        setToolbarTitle(titleRes);
        // The controls layout is inflated into the stub first, because the play, pause, prev, next
        // and seek bar views can only be found after inflation.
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
                // Only touch-made changes seek; the setProgress calls in updateUi also reach this
                // listener, but with fromUser false.
                if (fromUser && isPlayingCurrent()) {
                    audioService.seekTo(progress);
                }
            }
        });
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // These fields are read back before any dialog is restored, so the restored progress or
        // info dialog finds its track, flag and offset when it is prepared.
        if (bundle != null) {
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            setInfoVisible(bundle.getBoolean("ShowingTrackInfo"));
            infoScrollY = bundle.getInt("TrackInfoScrollY");
            restoreInfo(bundle);
        }
        // A list the manager already holds is shown at once; otherwise the list arrives later
        // through PlaylistManagerReceiver.
        if (getManagerPlaylist() != null) {
            showPlaylist(getManagerPlaylist());
        } else {
            // The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
            // PlaylistManagerReceiver receives once onStart has registered it.
            Intent intent = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
            intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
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
        // The ID that isPlayingCurrent compares through matches, so the player's copy of this list
        // is recognised after a restart.
        builder.id = name + "/playlist";
        builder.ownerClassName = getClass().getName();
        // The empty list is set before EXPAND is sent; when PLAYLIST_EXPANDED arrives the receiver
        // shows whatever getManagerPlaylist then holds.
        setManagerPlaylist(builder.build());
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", trackArrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
        // Saving after expanding writes the file that the next LOAD reads, so the arrays are
        // expanded again only when that file is missing or too old.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // The adapter is created once; later lists go through setPlaylist, which redraws all rows.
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
        // Both the ID and the tracks must match, so a player still on an earlier version of this
        // list with other tracks counts as being on another list.
        return playlist != null && playlist.matches(serviceList) && playlist.hasSameTracks(serviceList);
    }

    /**
     * Shows the player's track, times and play or pause button while it is on this list, and the
     * no-track state otherwise.
     */
    private void updateUi() {
        // A player that holds this list but is stopped is shown the same way as no player.
        boolean current = isPlayingCurrent() && !audioService.isStopped();
        boolean playing = current && audioService.isPlaying();
        // Negative position or duration values from the player are clamped to 0 before they reach
        // the seek bar and the time texts.
        int position = current ? Math.max(audioService.getPosition(), 0) : 0;
        int duration = current ? Math.max(audioService.getDuration(), 0) : 0;
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(current);
        // The maximum is set before the progress, because a ProgressBar clamps the progress to its
        // current maximum.
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(position));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(duration));
        ((TextView) findViewById(R.id.track_title)).setText(current ? audioService.getNowPlayingText()
                : getString(R.string.no_track));
        // Removing first keeps a single pending update even though updateUi is also called from
        // broadcasts and from the service connection.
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
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE extra travel in the bind intent.
            serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1005873.broadcast.STATE_CHANGED");
        filter.addAction("net.mivorio.dev715649.app1005873.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("net.mivorio.dev715649.app1005873.broadcast.POSITION_CHANGED");
        filter.addAction(PLAYER_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        // A new receiver object is made on each start, and onStop unregisters that same object.
        broadcastManager.registerReceiver(audioReceiver, filter);
        filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // Before the service connects audioService is null and the no-track state is shown;
        // onServiceConnected calls updateUi again.
        updateUi();
    }

    /**
     * The list is saved unless the manager is saving or expanding it already.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The screen's list, possibly the player's copy adopted in onServiceConnected, becomes the
        // manager's list just before the SAVE intent is sent.
        if (playlist != null && !isManagerSaving()) {
            setManagerPlaylist(playlist);
            Intent intent = new Intent(managerPrefix + "action.SAVE", null, this, managerClass);
            intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
            startService(intent);
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Cleared here as well, because onServiceDisconnected is not called for an unbind made
            // by the client.
            audioService = null;
        }
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        // Stops the progress loop while the screen is hidden; the updateUi call in onStart
        // restarts it if the player is playing.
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
        // pendingItem may be null, and then a restored progress dialog starts no request.
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", isInfoVisible());
        if (isInfoVisible() && infoView != null) {
            // The offset is read only from a showing dialog; otherwise the last infoScrollY is
            // kept.
            infoScrollY = infoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", infoScrollY);
        saveInfo(outState);
    }

    /**
     * Receives the player's broadcasts; those about another screen's list are dropped. The rows
     * are redrawn, as the current track may have changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked first, so a broadcast that arrives before the service connects, or while the
            // player is on another list, changes nothing.
            if (!isPlayingCurrent()) {
                return;
            }
            updateUi();
            // Each row reads isCurrentIndex again, which moves the current-track mark.
            recycler.getAdapter().notifyDataSetChanged();
            // The error message replaces the track title that updateUi has just set.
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
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both show whatever the manager holds and are
            // ignored when it holds nothing.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                showPlaylist(getManagerPlaylist());
                updateUi();
            }
        }
    }

    @Override
    public final void onTrackClick(final int trackNumber) {
        // A row tapped while the adapter has no position for it reports -1, which is ignored here.
        if (trackNumber >= 0) {
            playTrack(trackNumber);
        }
    }

    /**
     * The service gets this list with auto-advance off, then the play intent for the track.
     */
    private void playTrack(int index) {
        if (playlist != null && audioService != null && playlist.isValidIndex(index)) {
            // The list, advanceCount and auto-advance are set through the bound reference before
            // the intent, which carries only the track index.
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
            // Unlike a row tap, play needs no match with the player's list and leaves auto-advance
            // as the service has it.
            if (audioService != null && playlist != null) {
                audioService.setPlaylist(playlist);
                audioService.advanceCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev715649.app1005873.extra.TRACK_INDEX", playlist.getCurrentIndex());
                startService(intent);
            }
        } else if (isPlayingCurrent()) {
            // Any other clicked control is pause, prev or next, since onCreate registers this
            // listener for only those four IDs.
            String action = id == R.id.pause ? audioService.getPauseAction()
                    : id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // A position with no track adds no menu items.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row position is stored as the item ID, which onContextItemSelected reads back to
            // find the track.
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Track info shows the progress dialog, which starts the request for the track.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // A position that is no longer in the list gives null and falls through to the superclass
        // like an item of another group.
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (item.getGroupId() != GROUP_TRACK_INFO || audioItem == null) {
            return super.onContextItemSelected(item);
        }
        pendingItem = audioItem;
        // The request itself starts in onPrepareDialog, so a progress dialog restored after
        // recreation starts it again from pendingItem.
        showDialog(DOWNLOAD_DIALOG);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFO_DIALOG:
                // infoView keeps the inflated layout, which showInfo, showInfoTitle and
                // showInfoRow fill and onSaveInstanceState scrolls.
                infoView = LayoutInflater.from(this).inflate(infoLayoutRes, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // With the flag cleared, onSaveInstanceState neither reads the
                                // scroll offset nor marks the info for restoring.
                                setInfoVisible(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                setInfoVisible(false);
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
                        // Null-checked because endRequest may already have cleared the request.
                        if (request != null) {
                            request.cancel();
                        }
                        endRequest();
                        // Removing the dialog means a later showDialog builds a new one instead of
                        // reusing the cancelled one.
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
        // Every preparation starts a fresh request; with pendingItem null, as after endRequest,
        // none is started.
        if (id == DOWNLOAD_DIALOG && pendingItem != null) {
            request = new MediaRequest(newRequestListener(pendingItem));
            // The list's audioFolder goes with the item, since an asset track's uri is relative to
            // that folder; without a list, null is passed.
            request.start(this, pendingItem, playlist != null ? playlist.audioFolder : null);
        } else if (id == INFO_DIALOG && isInfoVisible() && infoView != null) {
            // Rows are refilled only while isInfoVisible is true, so a dialog restored with the
            // flag false is left as created.
            showInfo();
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
     * Shows the info dialog's title, or the no-title text for a null or empty one.
     */
    void showInfoTitle(String title) {
        ((TextView) infoView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : getString(R.string.track_has_no_title));
    }

    /**
     * Shows a row's heading, line and text with the value, or hides all three for a null or empty
     * value.
     */
    void showInfoRow(int headingId, int lineId, int textId, String value) {
        // An empty string counts as no value: a blank value hides its heading and line as well as
        // its text.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        infoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) infoView.findViewById(textId);
        text.setVisibility(visibility);
        text.setText(value);
    }

    /**
     * Forgets the request that has ended and its track.
     */
    void endRequest() {
        // Called by the progress dialog's cancel listener and when a request ends; afterwards a
        // recreated progress dialog finds pendingItem null and starts no request.
        request = null;
        pendingItem = null;
    }
}

/*
 * Plays one track at a time through a MediaPlayer that is rebuilt for each track. onStartCommand
 * or takeOver picks a track, and play() either resumes it or calls start(), which opens the source
 * and calls prepareAsync; the player's callbacks then lead to onPrepared, advance() or fail().
 * advance() and fail() loop back into start() until the list's next() finds no more tracks, and
 * then stop() releases everything and ends the service. Every state change goes through setState,
 * which mirrors it into the playlist, broadcasts it and moves the service in or out of the
 * foreground. Playlist managers reach the running instance from their worker threads through a
 * static field, and their lists are handed to the main thread before any state is touched.
 */
package net.mivorio.dev715649.app1005873;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player behind every audio screen. Screens bind it (LocalBinder), hand it their Playlist and
 * drive it with the play, pause, stop, next and prev intents; it plays the list's tracks with a
 * MediaPlayer (asset tracks from the list's audioFolder, a downloaded track from the audio cache,
 * other tracks by their URI), moves on after each track as the repeat and shuffle modes say, and
 * reports through local broadcasts. While it plays it runs in the foreground with a notification
 * that opens the list's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from start() until onPrepared. Stopped is the state at creation and after
     * stop(). Paused only comes from a PAUSE while Playing.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    /**
     * Actions of the intents that screens start this service with. onStartCommand dispatches on
     * them, and the get...Action methods hand them out.
     */
    private static final String ACTION_PLAY = "net.mivorio.dev715649.app1005873.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev715649.app1005873.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev715649.app1005873.audio.action.STOP";
    private static final String ACTION_NEXT = "net.mivorio.dev715649.app1005873.audio.action.NEXT";
    private static final String ACTION_PREV = "net.mivorio.dev715649.app1005873.audio.action.PREV";
    /**
     * Extras of a PLAY intent. PLAYER_TYPE is also read on bind and is sent back with every state
     * broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev715649.app1005873.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev715649.app1005873.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app1005873.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "net.mivorio.dev715649.app1005873.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev715649.app1005873.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Local broadcasts, each sent with CATEGORY_DEFAULT. LocalBroadcastManager keeps them inside
     * this process.
     */
    private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev715649.app1005873.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev715649.app1005873.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev715649.app1005873.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev715649.app1005873.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1005873.broadcast.ERROR";
    /**
     * Channel for the player's notification on Android O and later; buildNotification creates it.
     */
    private static final String CHANNEL_ID = "net.mivorio.dev715649.app1005873.audio.PLAYER";
    /**
     * startForeground needs a non-zero id. Using the same id each time replaces the notification
     * instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running player, for the static hooks the playlist managers call.
     */
    private static AudioService instance;

    private LocalBroadcastManager broadcastManager;
    /**
     * Null after release(), and every start() builds a new one. Callers check the state before
     * touching it, as getDuration, getPosition and the PAUSE branch do.
     */
    private MediaPlayer player;
    /**
     * Set by screens through setPlaylist or swapped in by takeOver. Its current index is the play
     * position, and its playerState mirrors state.
     */
    private Playlist playlist;
    /**
     * Only setState changes it, so every change is broadcast.
     */
    private State state = State.Stopped;
    /**
     * The track in the player; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * start() sets it for non-asset tracks and release() clears it, so asset tracks leave it
     * false.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * The last PLAYER_TYPE sent on bind or PLAY, echoed in every state broadcast.
     */
    private int playerType;
    /**
     * True while the player goes through the list on its own: set when it moves on after a
     * track, cleared by a screen when the user takes over. A track that fails then is skipped.
     */
    private boolean autoAdvance;
    /**
     * Tracks moved over on their own since a screen last reset it (on every hand-over of a list
     * and every user action). Failing tracks are skipped only while it is below the list's size,
     * so a list of unplayable tracks ends in ERROR.
     */
    public int advanceCount;
    /**
     * A PLAY that waits for its list to be reloaded by its manager: the list's id, the track and
     * its title.
     */
    private String pendingId;
    private int pendingIndex;
    private String pendingTitle;

    /**
     * Called on a playlist manager's worker thread with a list it has loaded. A running player
     * whose list has the same id takes the new list over on the main thread, and a PLAY that waits
     * for this list plays its track.
     */
    public static void onPlaylistLoaded(Playlist pl) {
        handOver(pl);
    }

    /**
     * Called on a playlist manager's worker thread with a list it has expanded; see
     * onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(Playlist pl) {
        handOver(pl);
    }

    /**
     * A null list is dropped before posting. The post moves the work to the main thread, where the
     * rest of the service's state is touched. instance is read only when the Runnable runs, so a
     * service destroyed in the meantime is left alone.
     */
    private static void handOver(final Playlist pl) {
        if (pl == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.takeOver(pl);
                }
            }
        });
    }

    /**
     * Plays the waiting track of a reloaded list (found by its title if it has moved), or swaps in
     * a new version of the list being played, keeping its current track, modes and player state.
     */
    private void takeOver(Playlist pl) {
        // A waiting PLAY for this list wins over a plain swap. The list becomes the one played,
        // the counters are reset as for a user action, and play() runs for the chosen index.
        if (pendingId != null && pendingId.equals(pl.id)) {
            int index = pendingIndex;
            AudioItem item = pl.getItem(index);
            // When the track at pendingIndex is missing or has another title, the whole list is
            // searched for pendingTitle, and index takes the position of a match. With no match,
            // or no title sent, pendingIndex stands and play() deals with it.
            for (int i = 0; pendingTitle != null && (item == null || !pendingTitle.equals(item.title))
                    && i < pl.size(); i++) {
                if (pendingTitle.equals(pl.getItem(i).title)) {
                    index = i;
                }
            }
            playlist = pl;
            advanceCount = 0;
            autoAdvance = false;
            play(index);
            return;
        }
        // Nothing is swapped when no list is played, when the same list object arrives again, or
        // when the new list does not match the one played.
        if (playlist == null || playlist == pl || !playlist.matches(pl)) {
            return;
        }
        // The current track is looked up in the new list, first as an item and then by its URI. If
        // both lookups fail, the new list gets -1 as its current index.
        AudioItem current = playlist.getCurrentItem();
        int index = pl.indexOf(current);
        if (index == -1 && current != null) {
            index = pl.indexOfUri(current.uri);
        }
        pl.setCurrentIndex(index);
        // The modes and the state come from the old list, so the user's choices and the player's
        // state survive the swap while the player keeps running its track.
        pl.shuffleMode = playlist.shuffleMode;
        pl.repeatMode = playlist.repeatMode;
        pl.playerState = state;
        playlist = pl;
        // Unlike the pending case, autoAdvance is kept, so a list going through its tracks on its
        // own goes on doing so.
        advanceCount = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static hooks can reach this service from here on.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only cleared while it still points here, so the hook is never cleared for another
        // instance.
        if (instance == this) {
            instance = null;
        }
        // The MediaPlayer is released and the notification removed, whatever the state was.
        release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without PLAYER_TYPE keeps the last value. Each bind gets a fresh binder that
        // holds a weak reference to this service.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new LocalBinder<AudioService>(this);
    }

    /**
     * PLAY plays TRACK_INDEX of the list (or resumes it when it is the paused track); with
     * PLAYLIST_ID and PLAYLIST_LOAD_INTENT it first has the list reloaded by its manager.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when the extra is absent, which play() reads as the list's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Waiting for a reload needs both extras. The manager's answer comes back through
            // onPlaylistLoaded and takeOver, which plays the parked index; until then nothing new
            // starts and the old track goes on.
            if (loadIntent != null && id != null) {
                pendingId = id;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing waiting, so the PLAY is dropped.
                    pendingId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless the player is Playing, so a track that is still preparing is
            // not paused.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next(MANUAL) moves the list's current index. start() runs only when next() found a
            // track, so at the end of the order the player is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                start(playlist.getCurrentItem());
            }
        } else if (ACTION_PREV.equals(action)) {
            // PREV always restarts a track, even when previous() leaves the index where it was.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                start(playlist.getCurrentItem());
            }
        }
        // Not sticky: after the system kills the service it is not restarted with a null intent,
        // so playback does not come back on its own.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the list's current track for -1 (the first of the play order
     * when none is current). The track already in the player goes on, or resumes when paused.
     */
    private void play(int index) {
        // Any direct play cancels a waiting PLAY.
        pendingId = null;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with index -1 and current index 2, track 2 plays. When the current index is not
        // valid either, the list is reset and next(MANUAL) picks the first track of the play
        // order.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceType.MANUAL);
            index = playlist.getCurrentIndex();
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The same track is left alone while Preparing or Playing and is resumed when Paused. Only
        // a different track, or a stopped player, builds a new MediaPlayer.
        if (state != State.Stopped && item.sameAs(currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        start(item);
    }

    private void start(AudioItem item) {
        // The old player is released first, so no more than one MediaPlayer ever holds the audio
        // and its wake lock.
        release();
        currentItem = item;
        // A track without a title shows its URI; for example, an item with title "" and uri a.mp3
        // shows a.mp3.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running during playback with the screen off.
        // MediaPlayer holds it only while it plays.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // All three callbacks come back to this service: onPrepared starts playback, onCompletion
        // moves on, and onError goes to fail().
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens hear the track change first, then Preparing, then the new now-playing text.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        setState(State.Preparing);
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                // Asset tracks sit under the list's audioFolder. For example, folder music and uri
                // a.mp3 open music/a.mp3, while an empty folder opens a.mp3 at the top of the
                // assets. The player no longer needs the descriptor once setDataSource returns, so
                // it is closed here.
                String folder = playlist.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // The audio screens keep their downloads in the cache file "audio_cache.dat".
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The cached file is used only when the cache knows the URI and the file still
                // exists. Otherwise the track streams from its URI, and streaming records which of
                // the two it was.
                String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
                streaming = path.length() == 0 || !new File(path).exists();
                player.setDataSource(streaming ? item.uri : path);
            }
            // prepareAsync returns at once, and the outcome arrives later in onPrepared or
            // onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparing ends here. setState(Playing) also brings the service to the foreground with
        // the track's notification.
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track counts as an automatic advance, as a skipped track does in fail().
        advance();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Moves on after a track: the same one again under ONE_TRACK, else the next of the play order;
     * under OFF playback stops at the end of the order.
     */
    private void advance() {
        // The count covers both finished and skipped tracks, and that is what bounds the skipping
        // in fail().
        advanceCount++;
        autoAdvance = true;
        // When next(AUTOMATIC) returns false the order is done, and the service stops without an
        // error.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            start(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * A track could not be played: skipped while the player goes through the list on its own,
     * else playback stops with an ERROR broadcast.
     */
    private void fail() {
        // Example with a list of 3 and advanceCount reset to 0, while next() keeps finding tracks:
        // failures seen with counts 0, 1 and 2 are skipped, each raising the count by one. A
        // fourth failure in a row finds 3, which is not below 3, and reports. Without autoAdvance
        // the first failure reports.
        if (autoAdvance && playlist != null && advanceCount < playlist.size()) {
            advance();
            return;
        }
        // The message is built before stop(), because stop() empties nowPlayingText.
        String message = getString(R.string.audio_error_playing, nowPlayingText);
        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        // Stopping also drops a waiting PLAY, so a reload that arrives later does not start
        // playback.
        pendingId = null;
        release();
        currentItem = null;
        nowPlayingText = "";
        setState(State.Stopped);
        sendNowPlayingText();
        // stopSelf ends the started service, but screens that are still bound keep it alive until
        // they unbind.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // streaming is reset together with the player, so it never describes a released track.
        streaming = false;
    }

    private void setState(State value) {
        state = value;
        // The state is mirrored into the list so that takeOver can carry it into a new version of
        // the list.
        if (playlist != null) {
            playlist.playerState = value;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.STATE", value.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (value == State.Playing) {
            // Every change to Playing, including a resume, posts a fresh notification built from
            // the current title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (value != State.Preparing) {
            // A paused player keeps its notification, so the user can get back to it.
            stopForeground(value == State.Stopped);
        }
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("net.mivorio.dev715649.app1005873.extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    /**
     * Shows the track's title; a tap opens the list's owner screen with "fromNotification".
     */
    private Notification buildNotification() {
        // Notifications need a channel on Android O and later, and creating a channel that already
        // exists changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Without an owner class, tapping the notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player, the counters or the track in play.
     */
    public void setPlaylist(Playlist value) {
        playlist = value;
    }

    public void setAutoAdvance(boolean value) {
        autoAdvance = value;
    }

    /**
     * The track in the player, or null while stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing or paused.
     */
    public boolean isActive() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * The track in the player comes over the network, not from assets or the audio cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Length of the track in ms, or -1 when unknown.
     */
    public int getDuration() {
        // Read only while Playing or Paused, when the player exists and is prepared; while
        // Preparing or Stopped it is -1.
        return isActive() ? player.getDuration() : -1;
    }

    /**
     * Position in the track in ms, or -1 when unknown.
     */
    public int getPosition() {
        return isActive() ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored while Preparing or Stopped. The broadcast carries the position asked for, not one
     * read back from the player.
     */
    public void seekTo(int position) {
        if (isActive()) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("net.mivorio.dev715649.app1005873.extra.SEEK_POSITION", position));
        }
    }

    /**
     * The title of the track in the player (its URI when it has none), or "" while stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // These defaults apply when no list is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a list, the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}

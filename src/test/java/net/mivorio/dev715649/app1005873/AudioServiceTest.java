/*
 * Drives AudioService through ServiceController with its own action strings and records each local
 * broadcast as "ACTION extra" in events, so tests can compare exact sequences. MediaPlayer's
 * shadow gives every source 1000 ms with no preparation delay, so advancing the main looper by
 * 1000 ms in finishTrack ends the current track and lets the service choose the next one by repeat
 * and shuffle mode. Broadcasts and player callbacks run only when the looper is idled, which is
 * why send() idles after each command. list() builds asset playlists for the list id
 * "Audio565597/test", owned by Audio565597.
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The player driven by the screens' intents. Robolectric's MediaPlayer shadow stands in for the
 * decoder: every source it is given is a track of one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix for the action, extra and class names the service uses.
     */
    private static final String P = "net.mivorio.dev715649.app1005873.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast received, as "ACTION extra". */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source is a 1000 ms track that is ready at once; the cached-file test narrows this
        // to one path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String extra = null;
                // If an intent carries more than one of these extras, the last key in this order
                // wins; if it carries none, the entry ends in "null".
                for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + key)) {
                        extra = String.valueOf(intent.getExtras().get(P + "extra." + key));
                    }
                }
                // Keeps only the action's last segment, for example "STATE_CHANGED".
                events.add(action.substring(action.lastIndexOf('.') + 1) + " " + extra);
            }
        }, filter);
        // Created once per test, and destroyed in tearDown.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        service.setPlaylist(list("silence_1.wav", "silence_2.wav"));
        // Index 1 selects the second track, and the sequence runs TRACK_CHANGED, Preparing, the
        // new title, then Playing.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("TRACK_CHANGED null", "STATE_CHANGED Preparing",
                "NOW_PLAYING_TEXT_CHANGED silence_2.wav", "STATE_CHANGED Playing"), events);
        // 1000 is the duration the MediaInfo provider gave.
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification opens the list's ownerClassName, set in list(), with fromNotification
        // set to true.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio565597", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        events.clear();
        // send always puts a TRACK_INDEX extra; -1 goes with the actions where the test picks no
        // track.
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        service.seekTo(500);
        idle();
        // Stop empties the now-playing text, resets the position to -1 and takes the service out
        // of the foreground.
        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 500",
                "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), events);
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void movesOnAsRepeatAndShuffleSay() {
        Playlist pl = list("silence_1.wav", "silence_2.wav", "silence_3.wav");
        service.setPlaylist(pl);
        send(service.getPlayAction(), 1);
        // From index 1, NEXT moves to 2, and two PREV commands return to 0.
        send(service.getNextAction(), -1);
        assertEquals(2, pl.getCurrentIndex());
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals(0, pl.getCurrentIndex());

        // With ONE_TRACK, finishing the track keeps index 0.
        pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        finishTrack();
        assertEquals(0, pl.getCurrentIndex());
        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, finishing the last track (index 2) wraps around to 0 and keeps playing.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, pl.getCurrentIndex());
        assertTrue(service.isPlaying());

        // shuffled, without repeat: each track once, then stop
        pl.repeatMode = Playlist.RepeatMode.OFF;
        pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        pl.shuffle();
        Set<Integer> played = new HashSet<>();
        // Three finished tracks visit the indexes 0, 1 and 2 once each in shuffled order; after
        // the third, the player stops.
        for (int i = 0; i < 3; i++) {
            played.add(pl.getCurrentIndex());
            finishTrack();
        }
        assertEquals(Set.of(0, 1, 2), played);
        assertTrue(service.isStopped());
    }

    /** A track that cannot be played ends in ERROR, unless the player reached it on its own. */
    @Test
    public void failingTracksEndInErrorOrAreSkipped() {
        Playlist pl = list("silence_1.wav", "missing.wav", "silence_2.wav");
        service.setPlaylist(pl);
        // Playing missing.wav directly ends in Stopped, an empty title and an ERROR naming the
        // file.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("TRACK_CHANGED null", "STATE_CHANGED Preparing",
                "NOW_PLAYING_TEXT_CHANGED missing.wav", "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ",
                "ERROR Unable to play missing.wav"), events);

        // Starting from index 0 and finishing it brings the player to missing.wav by itself, and
        // it moves on to index 2 without an error.
        send(service.getPlayAction(), 0);
        finishTrack();
        assertEquals(2, pl.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /** A downloaded track plays from its cached file (the only source the decoder knows here). */
    @Test
    public void playsADownloadedTrackFromTheCache() throws Exception {
        File file = new File(app.getFilesDir(), "track.mp3");
        // An empty file is enough, because the provider decides playability by path alone.
        assertTrue(file.createNewFile());
        String uri = "https://never-fetched.invalid/track.mp3";
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // Maps the remote URI to the local file as DOWNLOADED and registers the map under
        // "audio_cache.dat", where the service looks it up.
        cache.setPath(uri, file.getPath());
        cache.setState(uri, CacheItem.State.DOWNLOADED);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // Only the cached file's path gets MediaInfo, so the track plays only if the service uses
        // that file and not the URL.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(file.getPath())) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
        service.setPlaylist(new Playlist("Audio565597/test",
                List.of(new AudioItem(AudioItem.Type.REMOTE, uri, "Track", null))));
        send(service.getPlayAction(), 0);
        // Unregisters right after the play command, so the map does not reach other tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    /** The PLAY that the cache sends after a download has the list reloaded, then plays its track. */
    @Test
    public void autoPlayReloadsItsListThenPlays() throws Exception {
        Playlist saved = list("silence_1.wav", "silence_2.wav");
        saved.id = "Audio565597/playlist_2";
        // Writes the list with id "Audio565597/playlist_2" to the file that the load intent names.
        new Playlist.PlaylistLoader(saved).write(app, "Audio565597_playlist.json");
        Intent load = Audio565597_PlaylistManager.createLoadIntent(app, "Audio565597_playlist.json");
        Intent play = new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio565597/playlist_2")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio565597_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "silence_2.wav")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The service does not have the list yet, so it starts the load intent instead of playing,
        // and getPlaylist stays null.
        controller.withIntent(play).startCommand(0, 1);
        assertNull(service.getPlaylist());

        // The next started service is the load intent, sent through the PendingIntent in the PLAY
        // extras.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Runs the manager's load on the test thread; the idle that follows delivers its result to
        // the service.
        Robolectric.buildService(Audio565597_PlaylistManager.class).create().get().onHandleIntent(started);
        idle();
        assertEquals("Audio565597/playlist_2", service.getPlaylist().id);
        // The current index is 1, the track whose title was sent, even though TRACK_INDEX was 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /** Asset tracks of the list "Audio565597/test", titled by their file names. */
    private static Playlist list(String... files) {
        List<AudioItem> items = new ArrayList<>();
        for (String file : files) {
            items.add(new AudioItem(AudioItem.Type.ASSET, file, file, null));
        }
        Playlist pl = new Playlist("Audio565597/test", items);
        // The notification's content intent opens this class.
        pl.ownerClassName = P + "Audio565597";
        return pl;
    }

    private void send(String action, int index) {
        // The intent is delivered with startCommand, and the looper is idled so its broadcasts
        // reach events before send returns.
        controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void finishTrack() {
        // Moves the clock forward by the 1000 ms track length, so the completion fires along with
        // whatever the service does next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}

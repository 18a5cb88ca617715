/*
 * Drives the three screens' playlist manager services with LOAD, SAVE, EXPAND and CANCEL intents,
 * then checks the status each job leaves, the playlist the manager holds and the local broadcasts
 * it sends. run starts a fresh service for each batch. send pauses the worker looper so that every
 * intent in a batch is queued before any is handled, which is what lets a CANCEL reach the jobs
 * queued ahead of it. The receiver registered in listen records each broadcast as its last action
 * segment plus its STATUS extra, so one list assertion checks both order and outcome.
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist managers' jobs, run as the framework runs them: each intent goes through
 * onStartCommand and is then handled in order on the service's worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This package prefix starts every action and extra name the managers use.
     */
    private static final String P = "net.mivorio.dev715649.app1005873.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds. It is the maximum age passed to loads and the amount used to age a
     * saved file past that limit.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast received, as "ACTION STATUS". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // One filter covers all three managers' broadcasts, so a job reported under the wrong
        // screen's action still shows up in events.
        for (String screen : new String[]{"Audio565595", "Audio565597", "Audio565600"}) {
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + action);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The action's text after its last dot, such as PLAYLIST_SAVED, is joined with the
                // STATUS extra. A broadcast without that extra is recorded as "PLAYLIST_SAVED
                // null".
                events.add(action.substring(action.lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @Test
    public void expandsTheArraysSavesAndLoadsTheFileBack() {
        // A live AudioService is created so the test can check that the expanded playlist is also
        // handed to the player, as the assertSame below does.
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        AudioService player = service.get();
        player.setPlaylist(builderList("Audio565597/playlist_2"));
        // EXPAND works on the manager's current list, so the player's empty list with the screen's
        // id is set first.
        Audio565597_PlaylistManager.setCurrentPlaylist(player.getPlaylist());

        // Because the expand intent carries SAVE_AFTER_EXPANDING, one job sends both the EXPANDED
        // and the SAVED broadcast.
        run(Audio565597_PlaylistManager.class, expand("Audio565597", "Audio565597_playlist.json"));
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), events);
        assertEquals(PlaylistStatus.SAVED, Audio565597_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("Audio565597_playlist.json").exists());
        Playlist expanded = Audio565597_PlaylistManager.getCurrentPlaylist();
        // the M3U entry became its two tracks, titled by #EXTINF, from the list's asset folder
        assertEquals(4, expanded.size());
        assertEquals("silence_3.wav", expanded.getUri(2));
        assertEquals("Silence Four", expanded.getItem(3).title);
        assertEquals(1, expanded.getItem(3).duration);
        assertTrue(expanded.getItem(3).isAsset());
        assertEquals("Audio565597", expanded.audioFolder);
        // builderList took the owner from the id's prefix: "Audio565597/playlist_2" gives P +
        // "Audio565597".
        assertEquals(P + "Audio565597", expanded.ownerClassName);
        assertSame(expanded, player.getPlaylist());

        events.clear();
        // Clearing the current list makes the load below read the file back instead of finding the
        // expanded list still held in memory.
        Audio565597_PlaylistManager.setCurrentPlaylist(null);
        // The file was written moments ago, so a one-day maximum age leaves it FRESH.
        run(Audio565597_PlaylistManager.class, load("Audio565597", "Audio565597_playlist.json", DAY));
        assertEquals(List.of("PLAYLIST_LOADED null"), events);
        assertEquals(PlaylistStatus.FRESH, Audio565597_PlaylistManager.getStatus(app));
        Playlist loaded = Audio565597_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.hasSameTracks(expanded));
        assertEquals(P + "Audio565597", loaded.ownerClassName);
        service.destroy();
    }

    @Test
    public void reportsStaleMissingAndUnsavableLists() {
        // Nothing has saved this file in this test yet, so the load reports NOT_FOUND.
        run(Audio565597_PlaylistManager.class, load("Audio565597", "Audio565597_playlist.json", DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio565597_PlaylistManager.getStatus(app));

        Audio565597_PlaylistManager.setCurrentPlaylist(null);
        // With no current list there is nothing to write, so SAVE ends in ERROR_SAVING and is
        // broadcast as ERROR.
        run(Audio565597_PlaylistManager.class, save("Audio565597", "Audio565597_playlist.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio565597_PlaylistManager.getStatus(app));

        saveBuilderList();
        File file = app.getFileStreamPath("Audio565597_playlist.json");
        // Moving the modification time two days back puts the file past the one-day maximum age.
        // setLastModified returns false if the file system refuses the change, which is why its
        // result is asserted.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        run(Audio565597_PlaylistManager.class, load("Audio565597", "Audio565597_playlist.json", DAY));
        assertEquals(PlaylistStatus.STALE, Audio565597_PlaylistManager.getStatus(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_SAVING", "PLAYLIST_SAVED null",
                "PLAYLIST_NOT_LOADED STALE"), events);
    }

    /** A cancel stops the jobs queued before it, each reported once, and not the jobs after it. */
    @Test
    public void cancelStopsTheQueuedJobsOnly() {
        // A saved file gives the queued LOAD something to read, and the save's own event is
        // cleared so only the cancel's effects are compared.
        saveBuilderList();
        events.clear();
        // All three intents are queued before the worker handles any of them. The load and the
        // expand ahead of the cancel each report one ERROR, and the status left behind is that of
        // the last cancelled job.
        ServiceController<Audio565597_PlaylistManager> manager =
                run(Audio565597_PlaylistManager.class, load("Audio565597", "Audio565597_playlist.json", 0),
                        expand("Audio565597", "Audio565597_playlist.json"),
                        new Intent(P + "Audio565597.PlaylistManager.action.CANCEL"));
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio565597_PlaylistManager.getStatus(app));

        events.clear();
        // The same service instance is still running, so this shows that a job queued after a
        // cancel is not affected by it. A maximum age of 0 still gives FRESH here.
        send(manager, load("Audio565597", "Audio565597_playlist.json", 0));
        assertEquals(List.of("PLAYLIST_LOADED null"), events);
        assertEquals(PlaylistStatus.FRESH, Audio565597_PlaylistManager.getStatus(app));

        // Audio565600's manager, too, reports an expand that the cancel came before once.
        events.clear();
        Audio565600_PlaylistManager.setCurrentPlaylist(builderList("Audio565600/playlist_1"));
        run(Audio565600_PlaylistManager.class, expand("Audio565600", "Audio565600_playlist.json"),
                new Intent(P + "Audio565600.PlaylistManager.action.CANCEL"));
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), events);
    }

    @Test
    public void audio565595ManagerExpandsSavesAndLoads() {
        Audio565595_PlaylistManager.setCurrentPlaylist(builderList("Audio565595/playlist_1"));
        run(Audio565595_PlaylistManager.class, expand("Audio565595", "Audio565595_playlist.json"));
        Audio565595_PlaylistManager.setCurrentPlaylist(null);
        run(Audio565595_PlaylistManager.class, load("Audio565595", "Audio565595_playlist.json", DAY));
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), events);
        assertEquals(2, Audio565595_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Silence Two", Audio565595_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void audio565600ManagerExpandsSavesAndLoads() {
        Audio565600_PlaylistManager.setCurrentPlaylist(builderList("Audio565600/playlist_1"));
        run(Audio565600_PlaylistManager.class, expand("Audio565600", "Audio565600_playlist.json"));
        Audio565600_PlaylistManager.setCurrentPlaylist(null);
        run(Audio565600_PlaylistManager.class, load("Audio565600", "Audio565600_playlist.json", DAY));
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "PLAYLIST_LOADED null"), events);
        assertEquals(2, Audio565600_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(Audio565600_PlaylistManager.getCurrentPlaylist().getItem(0).isStream());
    }

    /** An empty list with a screen's id, as the screens hand to EXPAND. */
    private Playlist builderList(String id) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        builder.ownerClassName = P + id.substring(0, id.indexOf('/'));
        return builder.build();
    }

    /**
     * Writes Audio565597's playlist file straight from its four resource arrays, without
     * expanding, by making that list current and running SAVE. Afterwards the list stays the
     * manager's current one, and a "PLAYLIST_SAVED null" event has been recorded.
     */
    private void saveBuilderList() {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio565597_track_files,
                R.array.Audio565597_track_titles, R.array.Audio565597_track_descriptions,
                R.array.Audio565597_track_types);
        builder.id = "Audio565597/playlist_2";
        Audio565597_PlaylistManager.setCurrentPlaylist(builder.build());
        run(Audio565597_PlaylistManager.class, save("Audio565597", "Audio565597_playlist.json"));
    }

    private Intent load(String screen, String filename, long maxAge) {
        return new Intent(P + screen + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent save(String screen, String filename) {
        return new Intent(P + screen + ".PlaylistManager.action.SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The four array ids are looked up by names built from the screen, for example
     * Audio565597_track_files. SAVE_AFTER_EXPANDING makes the same job then write to FILENAME.
     */
    private Intent expand(String screen, String filename) {
        String arrays = screen + "_track_";
        return new Intent(P + screen + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(arrays + "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(arrays + "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays + "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays + "types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * getIdentifier returns 0 when no array of that name exists, so a mistyped screen sends
     * resource id 0 rather than failing here.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** Starts a new manager, hands it the intents and lets it work through them. */
    private <T extends IntentService> ServiceController<T> run(Class<T> service, Intent... intents) {
        // create runs onCreate, which sets up the IntentService's worker thread and looper that
        // send later reaches.
        ServiceController<T> controller = Robolectric.buildService(service).create();
        send(controller, intents);
        return controller;
    }

    private static void send(ServiceController<? extends IntentService> controller, Intent... intents) {
        // mServiceLooper is IntentService's private worker looper, read by reflection. Pausing it
        // keeps any job from running while the whole batch is queued.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        for (int i = 0; i < intents.length; i++) {
            // Each intent gets its own start id, 1, 2, 3 and so on, in the order they were passed.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Idling the worker runs the queued jobs in order. The main looper is idled afterwards
        // because LocalBroadcastManager delivers to receivers on the main thread.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

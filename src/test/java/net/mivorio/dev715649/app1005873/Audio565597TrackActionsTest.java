/*
 * Robolectric tests of the Audio565597 context menu against a small HTTP server on a free local
 * port. setUp writes a three-item playlist file, registers for the ringtone service's broadcasts
 * and opens the screen. The three items are an asset, a live stream and a remote track served by
 * that server. Tests pick menu entries by title and use services.runUntil to wait for background
 * work.
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The track context menu of Audio565597: track info, sounds and the cache, with the list read from
 * its playlist file and the remote tracks served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565597TrackActionsTest {
    /**
     * P must be the prefix that makes the filter actions below equal the service's action strings.
     */
    private static final String P = ScreenServices.P;
    private HttpServer server;
    /**
     * Set by the tests and read on the server's handler thread, hence volatile. statusPage is the
     * body served for /7.html, and gone turns track requests into 404 replies.
     */
    private volatile String statusPage;
    private volatile boolean gone;
    private ScreenServices services;
    private ActivityController<Audio565597> controller;
    private Audio565597 activity;
    /**
     * The last segment of each action received, in order of arrival, such as RINGTONE_SET.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            // Every path except /7.html gets 4,096 zero bytes typed audio/mpeg, which the download
            // test checks as the cached file's length.
            byte[] body = status ? statusPage.getBytes("UTF-8") : new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            // The status page always answers 200; other paths answer 404 once gone is set, still
            // with a body.
            exchange.sendResponseHeaders(status || !gone ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem(AudioItem.Type.ASSET, "silence_1.wav", "Silence One", "One second of silence"));
        items.add(new AudioItem(AudioItem.Type.STREAM, host + "/stream", "Radio", "A live stream"));
        items.add(new AudioItem(AudioItem.Type.REMOTE, host + "/track.mp3", "Remote", "A remote track"));
        // The file is written and the current playlist cleared before the screen opens, so rows 0,
        // 1 and 2 are the asset, the stream and the remote track.
        new Playlist.PlaylistLoader(new Playlist("Audio565597/playlist_2", items)).write(
                org.robolectric.RuntimeEnvironment.getApplication(), "Audio565597_playlist.json");
        Audio565597_PlaylistManager.setCurrentPlaylist(null);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        services = new ScreenServices();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // The service adds CATEGORY_DEFAULT to its broadcasts, so the filter must hold it as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(services.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so a full action name becomes RINGTONE_SET or
                // ERROR.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.close();
        server.stop(0);
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    private void pick(int row, int titleRes) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.getChildAt(row).performLongClick();
        // The long press shows an AlertDialog whose list items are MenuItems; the entry is matched
        // on its title text.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (activity.getString(titleRes).equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no entry " + activity.getString(titleRes));
    }

    /** Picks a context menu entry and runs the services. */
    private void choose(int row, int titleRes) throws Exception {
        pick(row, titleRes);
        services.run();
    }

    private String infoText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view counts as a missing tag and gives null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoForAnAssetTrackAndALiveStream() throws Exception {
        // Every source opened from a file descriptor maps to the key "asset", so the asset track
        // receives the metadata registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quiet");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        choose(0, R.string.audio_context_menu_track_info);
        // Waits until the latest dialog holds a title view before any field is read.
        services.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Silence One", infoText(R.id.title_text));
        assertEquals("The Quiet", infoText(R.id.artist_text));
        assertEquals("2001", infoText(R.id.year_text));
        assertEquals(null, infoText(R.id.album_text));
    }

    @Test
    public void liveStreamInfoComesFromTheServerStatusPage() throws Exception {
        // Parses to 3 current and 2 unique listeners, status 1 (online) and the song Artist -
        // Song.
        statusPage = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";
        choose(1, R.string.audio_context_menu_track_info);
        services.runUntil(() -> activity.showingTrackInfo);
        String separator = System.getProperty("line.separator");
        // The song from the status page follows the track title after one empty line.
        assertEquals("Radio" + separator + separator + "Artist - Song", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Stream is online" + separator + "Listeners: 3 (2 unique)"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button closes the info dialog and clears showingTrackInfo.
        services.run();
        assertFalse(activity.showingTrackInfo);

        // A body without commas fails to parse, so the task reports the stream address as a bad
        // response.
        statusPage = "<html><body>Not a status page</body></html>";
        choose(1, R.string.audio_context_menu_track_info);
        services.runUntil(() -> activity.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it, so the fields are read here.
        assertEquals("Radio", activity.trackTitle);
        assertEquals("", activity.trackShoutcast);
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", activity.lastBadHtml);
    }

    @Test
    public void setsANotificationSoundAndRefusesALiveStream() throws Exception {
        // The storage permission and a mounted external storage are in place before the service
        // writes its file.
        shadowOf(services.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(0, R.string.audio_context_menu_notification_sound);
        // The service reports only by broadcast, so the test waits for the first one to arrive.
        services.runUntil(() -> !broadcasts.isEmpty());
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        // setActualDefaultRingtoneUri stores the new sound in this system setting.
        assertNotNull(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        choose(1, R.string.audio_context_menu_notification_sound);
        // The screen refuses the stream with a toast and no broadcast follows, which is why the
        // list later holds only two entries.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // A track the server answers with 404: its media store row is deleted again.
        gone = true;
        // The row is inserted first, then opening the 404 address fails, so the row is deleted and
        // ERROR is sent.
        choose(2, R.string.audio_context_menu_notification_sound);
        services.runUntil(() -> broadcasts.size() == 2);
        assertEquals(List.of("RINGTONE_SET", "ERROR"), broadcasts);
        ShadowContentResolver store = shadowOf(activity.getContentResolver());
        // Insert 1 is the second insert, the remote track's, because the refused stream inserted
        // nothing.
        assertEquals("Remote", store.getInsertStatements().get(1).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(1, store.getDeletedUris().size());
    }

    @Test
    public void downloadsARemoteTrackToTheCachePlaysItAndDeletesIt() throws Exception {
        AudioCacheService cache = services.cache.get();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        choose(2, R.string.audio_context_menu_download_and_play);
        // Waits for both the cached copy and its playback.
        services.runUntil(() -> cache.isCached(uri) && services.audio.get().isPlaying());
        assertEquals("Remote", services.audio.get().getCurrentItem().title);
        // Not streaming: the track plays from the cached download.
        assertFalse(services.audio.get().isStreaming());
        File file = new File(cache.getFilePath(uri));
        // 4,096 is the size of the body the server sends for the track.
        assertEquals(4096, file.length());

        choose(2, R.string.audio_context_menu_delete_download);
        services.runUntil(() -> !cache.isCached(uri));
        // Deleting the download removes the file itself, not only the cache entry.
        assertFalse(file.exists());
    }

    /** Opens the screen and runs its services. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio565597.class).setup();
        activity = controller.get();
        services.run();
    }

    @Test
    public void aDownloadOutlivesTheScreen() throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // pick, unlike choose, leaves the services unrun, so the download has not started when the
        // screen goes away.
        pick(2, R.string.audio_context_menu_download);
        // The screen is left before the downloader runs; an unbound service that was never
        // started is destroyed.
        controller.pause().stop().destroy();
        if (!services.cacheStarted) {
            services.cache.destroy();
        }
        // Runs the pending work after the screen is gone, then reopens the screen to check that
        // the download finished.
        services.run();
        open();
        assertTrue(services.cache.get().isCached(uri));
        choose(2, R.string.audio_context_menu_delete_download);
    }

    @Test
    public void theFirstStartUnpinsATrackWhoseCachedFileIsGone() throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        choose(2, R.string.audio_context_menu_download);
        // A plain download leaves the track pinned, as checked after a warm reopen.
        services.runUntil(() -> services.cache.get().isCached(uri));
        controller.pause().stop().destroy();
        open();
        assertTrue(services.cache.get().getItem(uri).pinned);
        File file = new File(services.cache.get().getFilePath(uri));

        // A cold start: the services and the in-memory lists are gone, the saved cache file stays.
        controller.pause().stop().destroy();
        services.close();
        services.run();
        // The cached file is removed while nothing is running, so the next start finds an entry
        // whose file is gone.
        assertTrue(file.delete());
        // With the null registration and the cleared playlist, the next open builds its state
        // again from the saved files.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio565597_PlaylistManager.setCurrentPlaylist(null);
        services = new ScreenServices();
        open();
        AudioCacheService cache = services.cache.get();
        // The track must still count as downloaded but lose its pin once the start notices that
        // the file is missing.
        services.runUntil(() -> cache.isDownloaded(uri) && !cache.getItem(uri).pinned);
    }
}

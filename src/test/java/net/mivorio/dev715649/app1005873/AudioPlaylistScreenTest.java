/*
 * Opens the Audio565595 and Audio565600 screens through ActivityController, while a ScreenServices
 * object runs the services they start and collects the results. MediaPlayer's shadow reports every
 * source as 1000 ms long. Every file-descriptor source maps to the data source "asset", so
 * metadata added with tag() applies to whichever asset track is queried, and tests reset it
 * between rows. The tests cover list size, saving and reloading the list file, tap-to-play and
 * pause, and the track info dialog, whose fields are read through text().
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The Audio565595 and Audio565600 screens with the real player and playlist managers behind
 * them; track info through MediaRequest and each screen's InfoRequestListener,
 * ShowTags, ShowNoTags and ShowFailure.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistScreenTest {
    /**
     * Holds the ScreenServices helper that open() and trackInfo() use to run started services;
     * tearDown closes it.
     */
    private ScreenServices services;
    /**
     * The screen opened last. tearDown pauses, stops and destroys it, so every test ends with a
     * screen still open.
     */
    private ActivityController<? extends AudioPlaylistScreen> controller;

    @Before
    public void setUp() {
        // Each source lasts 1000 ms and has no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Maps every file descriptor to the data source "asset", which is the key tag() stores
        // metadata under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Clears both managers' static current playlists, so each test starts without a list kept
        // from an earlier one.
        Audio565595_PlaylistManager.setCurrentPlaylist(null);
        Audio565600_PlaylistManager.setCurrentPlaylist(null);
        services = new ScreenServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.close();
    }

    private void open(Class<? extends AudioPlaylistScreen> screen) throws Exception {
        controller = Robolectric.buildActivity(screen).setup();
        // Runs the services the new screen started, such as list loading or saving, before the
        // test inspects it.
        services.run();
    }

    private RecyclerView recycler() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    /** Picks "Track info" in the row's context menu and waits for the info dialog or a toast. */
    private Dialog trackInfo(int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // The row view fills the menu as a long press would, and item 0 is taken to be "Track
        // info".
        recycler().getChildAt(row).createContextMenu(menu);
        controller.get().onContextItemSelected(menu.getItem(0));
        // Stops once an AlertDialog is the latest dialog or any toast has appeared. In the toast
        // case the returned dialog may be an earlier one, and callers ignore it.
        services.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                || ShadowToast.getLatestToast() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a field that is not VISIBLE, so a null expectation means the field is
        // hidden, not empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void tag(int key, String value) {
        // Tags are stored against the single "asset" source, so they apply to every track until
        // ShadowMediaMetadataRetriever.reset().
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), key, value);
    }

    /** Expanded from the arrays and saved at first, loaded from the file once the manager lost it. */
    @Test
    public void eachScreenShowsItsListAndPlaysATappedTrack() throws Exception {
        open(Audio565595.class);
        assertEquals(2, recycler().getAdapter().getItemCount());
        // The first open builds the two-item list and writes it to Audio565595_playlist.json.
        assertTrue(new File(services.app.getFilesDir(), "Audio565595_playlist.json").exists());
        controller.pause().stop().destroy();
        services.run();
        // Clearing the manager's list after the first screen is destroyed makes the reopened
        // screen load the list from the file, which the test checks as FRESH.
        Audio565595_PlaylistManager.setCurrentPlaylist(null);
        open(Audio565595.class);
        assertEquals(PlaylistStatus.FRESH, Audio565595_PlaylistManager.getStatus(controller.get()));
        controller.pause().stop().destroy();

        open(Audio565600.class);
        assertEquals(2, recycler().getAdapter().getItemCount());
        // Tapping row 1 plays the second track, so the title shows "Silence Two" and the pause
        // button becomes visible.
        recycler().getChildAt(1).performClick();
        services.run();
        assertTrue(services.audio.get().isPlaying());
        assertEquals("Silence Two", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
        controller.get().findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(services.audio.get().isPaused());
    }

    /**
     * The tags (ShowTags), no tags: title and path alone (ShowNoTags), a missing track file: the
     * toast (ShowFailure).
     */
    @Test
    public void audio565595TrackInfo() throws Exception {
        open(Audio565595.class);
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        tag(MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Silence One", text(dialog, R.id.title_text));
        assertEquals("An Artist", text(dialog, R.id.artist_text));
        assertEquals("Ambient", text(dialog, R.id.genre_text));
        // No comment tag was added, so the comment field stays hidden.
        assertEquals(null, text(dialog, R.id.comment_text));
        assertEquals("silence_1.wav", text(dialog, R.id.path_text));

        // With no tags at all, row 1 shows only its title and path.
        ShadowMediaMetadataRetriever.reset();
        dialog = trackInfo(1);
        assertEquals("Silence Two", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals("silence_2.wav", text(dialog, R.id.path_text));

        ((AudioItem) ((AudioListAdapter) recycler().getAdapter()).getItem(0)).uri = "missing.wav";
        trackInfo(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /** The tags with the item's duration (ShowTags), no tags: the title and duration alone (ShowNoTags). */
    @Test
    public void audio565600TrackInfo() throws Exception {
        open(Audio565600.class);
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        tag(MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ((AudioItem) ((AudioListAdapter) recycler().getAdapter()).getItem(0)).duration = 83;
        Dialog dialog = trackInfo(0);
        assertEquals("Silence One", text(dialog, R.id.title_text));
        assertEquals("An Artist", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("1:23", text(dialog, R.id.duration_text));

        ShadowMediaMetadataRetriever.reset();
        dialog = trackInfo(1);
        assertEquals("Silence Two", text(dialog, R.id.title_text));
        // Without tags the year field is hidden and the title alone remains.
        assertEquals(null, text(dialog, R.id.year_text));
    }
}

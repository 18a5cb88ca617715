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
 * The Audio565600 screen with the real player and playlist manager behind it; track info through
 * MediaRequest and Audio565600$16-$19.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565600Test {
    private ScreenServices services;
    private ActivityController<Audio565600> controller;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        Audio565600_PlaylistManager.setCurrentPlaylist(null);
        services = new ScreenServices();
        controller = Robolectric.buildActivity(Audio565600.class).setup();
        services.run();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.close();
    }

    private RecyclerView recycler() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    /** Picks "Track info" in the row's context menu and waits for the info dialog or a toast. */
    private Dialog trackInfo(int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        recycler().getChildAt(row).createContextMenu(menu);
        controller.get().onContextItemSelected(menu.getItem(0));
        services.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                || ShadowToast.getLatestToast() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Expanded from the arrays and saved at first, loaded from the file once the manager lost it. */
    @Test
    public void showsItsListAndPlaysATappedTrack() throws Exception {
        assertEquals(2, recycler().getAdapter().getItemCount());
        assertTrue(new File(services.app.getFilesDir(), "Audio565600_playlist.json").exists());
        controller.pause().stop().destroy();
        services.run();
        Audio565600_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildActivity(Audio565600.class).setup();
        services.run();
        assertEquals(PlaylistStatus.FRESH, Audio565600_PlaylistManager.getStatus(controller.get()));

        recycler().getChildAt(1).performClick();
        services.run();
        assertTrue(services.audio.get().isPlaying());
        assertEquals("Silence Two", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
        controller.get().findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(services.audio.get().isPaused());
    }

    @Test
    public void trackInfoShowsTheTags() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        ((AudioItem) ((AudioListAdapter) recycler().getAdapter()).getItem(0)).duration = 83;
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Silence One", text(dialog, R.id.title_text));
        assertEquals("An Artist", text(dialog, R.id.artist_text));
        assertEquals("An Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.genre_text));
        assertEquals("1:23", text(dialog, R.id.duration_text));
    }

    /** No tags: the title alone ($18); a track file that is missing: the toast ($19). */
    @Test
    public void untaggedTrackShowsTheTitleAndAMissingOneAToast() throws Exception {
        Dialog dialog = trackInfo(1);
        assertEquals("Silence Two", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.year_text));

        ((AudioItem) ((AudioListAdapter) recycler().getAdapter()).getItem(0)).uri = "missing.wav";
        trackInfo(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests that drive the Audio565597 activity through its views and options menu, then
 * check both the views and the audio service's state. Every test starts from the screen's four
 * silent tracks. services.run is called after each action so the services' effects are in place
 * before the asserts.
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Audio565597 screen with the real player, cache and playlist manager behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio565597Test {
    private ScreenServices services;
    private ActivityController<Audio565597> controller;

    @Before
    public void setUp() throws Exception {
        // Every media source reports a duration of 1,000 ms and no preparation delay, which is why
        // the total time label reads 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Clears the static current playlist so the screen builds its list again instead of
        // reusing one left by an earlier test.
        Audio565597_PlaylistManager.setCurrentPlaylist(null);
        services = new ScreenServices();
        controller = Robolectric.buildActivity(Audio565597.class).setup();
        services.run();
    }

    @After
    public void tearDown() {
        // The activity goes first, while the services it talks to are still open.
        controller.pause().stop().destroy();
        services.close();
    }

    private Audio565597 activity() {
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity().findViewById(id).getVisibility();
    }

    private void click(int id) throws Exception {
        activity().findViewById(id).performClick();
        // Every click is followed by a services run, so callers can assert right after it.
        services.run();
    }

    private List<String> rowTitles() {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Titles come from the adapter, not from row views, so rows that were never laid out
            // still count.
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /** The list is expanded from the arrays (the M3U entry gives two tracks), saved, and kept. */
    @Test
    public void showsTheExpandedListAndKeepsItOnReopening() throws Exception {
        List<String> expected = List.of("Silence One", "Silence Two", "Silence Three", "Silence Four");
        assertEquals(expected, rowTitles());
        // The expanded list is saved under this name in the app's files directory.
        assertTrue(new File(services.app.getFilesDir(), "Audio565597_playlist.json").exists());

        // A new activity must show the same four titles, read back from the state the first one
        // left.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio565597.class).setup();
        assertEquals(expected, rowTitles());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        RecyclerView recycler = (RecyclerView) activity().findViewById(R.id.recycler);
        // Child 1 is the second row, so Silence Two starts.
        recycler.getChildAt(1).performClick();
        services.run();
        assertTrue(services.audio.get().isPlaying());
        assertEquals("Silence Two", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        click(R.id.pause);
        assertTrue(services.audio.get().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Half a second of main-looper time while paused leaves the current-time label hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        assertEquals("Silence Three", text(R.id.track_title));
        // Starting from Silence Three, each prev moves back one track: first Two, then One.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Silence One", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveARestart() throws Exception {
        // Each indicator tap moves its mode on and announces it in a toast; repeat goes from off
        // to the current song and then to all songs.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, services.audio.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.get().getRepeatMode());

        // recreate builds a new activity instance, so the menu checks below must come from the
        // modes that were kept.
        controller.recreate();
        services.run();
        Menu menu = shadowOf(activity()).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the checked items reflect the current modes.
        activity().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // Picking the off items directly must switch both modes off again.
        activity().onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        activity().onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        activity().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.OFF, services.audio.get().getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        ((RecyclerView) activity().findViewById(R.id.recycler)).getChildAt(0).performClick();
        services.run();
        Menu menu = shadowOf(activity()).getOptionsMenu();
        activity().onOptionsItemSelected(menu.findItem(R.id.share));
        Intent send = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the fixed phrase followed by the title that is playing.
        assertEquals("Listening to Silence One", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

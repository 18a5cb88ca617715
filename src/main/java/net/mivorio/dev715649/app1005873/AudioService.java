package net.mivorio.dev715649.app1005873;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player behind every audio screen.
 */
public class AudioService extends Service {
    public enum State {Preparing, Playing, Paused, Stopped}

    /**
     * The running player, for the static hooks the playlist managers call.
     */
    private static AudioService instance;

    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Reset to 0 whenever a list is handed over.
     */
    public int advanceCount;

    /**
     * Called on a playlist manager's worker thread with a list it has loaded. A running player
     * whose list has the same id takes the new list over on the main thread.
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
     * Swaps in a new version of the list being played, keeping its current track, modes and
     * player state.
     */
    private void takeOver(Playlist pl) {
        if (playlist == null || playlist == pl || !playlist.matches(pl)) {
            return;
        }
        AudioItem current = playlist.getCurrentItem();
        int index = pl.indexOf(current);
        if (index == -1 && current != null) {
            index = pl.indexOfUri(current.uri);
        }
        pl.setCurrentIndex(index);
        pl.shuffleMode = playlist.shuffleMode;
        pl.repeatMode = playlist.repeatMode;
        pl.playerState = state;
        playlist = pl;
        advanceCount = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist value) {
        playlist = value;
    }
}

package net.mivorio.dev715649.app1005873;

import android.os.Bundle;

/**
 * Audio player screen: the track list kept by Audio565595_PlaylistManager, played by AudioService
 * through the music controls, and each track's tags from its context menu. Track info is read by
 * a MediaRequest whose listener is Audio565595$16; Audio565595$17 (tags), $18 (no tags) and $19
 * (failure) end it.
 */
public class Audio565595 extends AudioPlaylistScreen {
    /**
     * The message of the last track-info request that failed (-1) or found no track file (-3).
     */
    String errorMessage;
    /**
     * What the info dialog shows, set by Audio565595$17 and $18.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean trackInfoVisible;

    public Audio565595() {
        super("Audio565595", Audio565595_PlaylistManager.class, Audio565595_PlaylistManager.getActionPrefix(),
                R.string.Audio565595_activity_title, R.layout.audio_track_info_audio565595,
                R.array.Audio565595_track_files, R.array.Audio565595_track_titles,
                R.array.Audio565595_track_descriptions, R.array.Audio565595_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio565595_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio565595_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerSaving() {
        return Audio565595_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    MediaRequest.Listener newRequestListener(AudioItem item) {
        return new Audio565595$16(this, item);
    }

    @Override
    boolean isInfoVisible() {
        return trackInfoVisible;
    }

    @Override
    void setInfoVisible(boolean visible) {
        trackInfoVisible = visible;
    }

    @Override
    void saveInfo(Bundle outState) {
        outState.putStringArray("TrackInfo", new String[]{infoTitle, infoArtist, infoAlbum, infoGenre,
                infoComment, infoPath});
    }

    @Override
    void restoreInfo(Bundle bundle) {
        String[] info = bundle.getStringArray("TrackInfo");
        if (info != null) {
            infoTitle = info[0];
            infoArtist = info[1];
            infoAlbum = info[2];
            infoGenre = info[3];
            infoComment = info[4];
            infoPath = info[5];
        }
    }

    @Override
    void showInfo() {
        showInfoTitle(infoTitle);
        showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showInfoRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, infoGenre);
        showInfoRow(R.id.comment_heading, R.id.comment_line, R.id.comment_text, infoComment);
        showInfoRow(R.id.path_heading, R.id.path_line, R.id.path_text, infoPath);
    }

    /**
     * Ends a track-info request for the item: the info dialog with the track's tags ($17), with
     * its title and path alone when it has none ($18), or the failure toast ($19).
     */
    static void access$3300(Audio565595 activity, AudioItem item, MediaResult result) {
        if (result.code != 0) {
            activity.handler.post(new Audio565595$19(activity));
        } else if (result.info == null) {
            activity.handler.post(new Audio565595$18(activity, item));
        } else {
            new Audio565595$17(activity, item).onTrackInfo(result.info);
        }
    }

    /**
     * Forgets the request that has ended and its track.
     */
    static void access$5400(Audio565595 activity) {
        activity.endRequest();
    }

    /**
     * New info is shown from its top.
     */
    static void access$5100(Audio565595 activity) {
        activity.infoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so that the next one is built afresh.
     */
    static void access$5600(Audio565595 activity) {
        activity.removeDialog(INFO_DIALOG);
    }
}

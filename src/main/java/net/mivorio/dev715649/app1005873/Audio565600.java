package net.mivorio.dev715649.app1005873;

import android.os.Bundle;

/**
 * Audio player screen: the track list kept by Audio565600_PlaylistManager, played by AudioService
 * through the music controls, and each track's tags from its context menu. Track info is read by
 * a MediaRequest whose listener is Audio565600$16; Audio565600$17 (tags), $18 (no tags) and $19
 * (failure) end it.
 */
public class Audio565600 extends AudioPlaylistScreen {
    /**
     * The message of the last track-info request that failed (-1) or found no track file (-3).
     */
    String lastTitle;
    /**
     * What the info dialog shows, set by Audio565600$17 and $18; the duration in seconds.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackGenre;
    int trackDuration;
    boolean showingTrackInfo;

    public Audio565600() {
        super("Audio565600", Audio565600_PlaylistManager.class, Audio565600_PlaylistManager.getActionPrefix(),
                R.string.Audio565600_activity_title, R.layout.audio_track_info_audio565600,
                R.array.Audio565600_track_files, R.array.Audio565600_track_titles,
                R.array.Audio565600_track_descriptions, R.array.Audio565600_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio565600_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio565600_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerSaving() {
        return Audio565600_PlaylistManager.isSaving(this);
    }

    @Override
    MediaRequest.Listener newRequestListener(AudioItem item) {
        return new Audio565600$16(this, item);
    }

    @Override
    boolean isInfoVisible() {
        return showingTrackInfo;
    }

    @Override
    void setInfoVisible(boolean visible) {
        showingTrackInfo = visible;
    }

    @Override
    void saveInfo(Bundle outState) {
        outState.putInt("TrackInfoDuration", trackDuration);
        outState.putStringArray("TrackInfo", new String[]{trackTitle, trackArtist, trackAlbum, trackYear,
                trackGenre});
    }

    @Override
    void restoreInfo(Bundle bundle) {
        trackDuration = bundle.getInt("TrackInfoDuration");
        String[] info = bundle.getStringArray("TrackInfo");
        if (info != null) {
            trackTitle = info[0];
            trackArtist = info[1];
            trackAlbum = info[2];
            trackYear = info[3];
            trackGenre = info[4];
        }
    }

    @Override
    void showInfo() {
        showInfoTitle(trackTitle);
        showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showInfoRow(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
        showInfoRow(R.id.duration_heading, R.id.duration_line, R.id.duration_text,
                trackDuration > 0 ? TimeFormatter.format(trackDuration * 1000) : null);
    }

    /**
     * Ends a track-info request for the item: the info dialog with the track's tags ($17), with
     * its title and duration alone when it has none ($18), or the failure toast ($19).
     */
    static void access$3300(Audio565600 activity, AudioItem item, MediaResult result) {
        if (result.code != 0) {
            activity.handler.post(new Audio565600$19(activity));
        } else if (result.info == null) {
            activity.handler.post(new Audio565600$18(activity, item));
        } else {
            new Audio565600$17(activity, item).onTrackInfo(result.info);
        }
    }

    /**
     * Forgets the request that has ended and its track.
     */
    static void access$5400(Audio565600 activity) {
        activity.endRequest();
    }

    /**
     * New info is shown from its top.
     */
    static void access$5100(Audio565600 activity) {
        activity.infoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so that the next one is built afresh.
     */
    static void access$5600(Audio565600 activity) {
        activity.removeDialog(INFO_DIALOG);
    }
}

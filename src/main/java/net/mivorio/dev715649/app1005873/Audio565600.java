/*
 * Binds AudioPlaylistScreen to this screen's resources and to Audio565600_PlaylistManager's static
 * playlist, and fills a track-info dialog that adds year and duration to the tags.
 * newRequestListener makes one InfoRequestListener per item, and its result goes through
 * showInfoResult to ShowFailure, ShowNoTags or ShowTags. The last two write the track fields, take
 * the duration from the item, reset infoScrollY, set showingTrackInfo and rebuild INFO_DIALOG;
 * showInfo copies the fields into the dialog's rows. saveInfo and restoreInfo keep them across a
 * recreated activity, with the duration under its own int key.
 */
package net.mivorio.dev715649.app1005873;

import android.os.Bundle;
import android.widget.Toast;

/**
 * Audio player screen: the track list kept by Audio565600_PlaylistManager, played by AudioService
 * through the music controls, and each track's tags from its context menu. Track info is read by
 * a MediaRequest whose listener is InfoRequestListener; ShowTags, ShowNoTags and ShowFailure end
 * it.
 */
public class Audio565600 extends AudioPlaylistScreen {
    /**
     * The message of the last track-info request that failed (-1) or found no track file (-3).
     */
    String errorMessage;
    /**
     * What the info dialog shows, set by ShowTags and ShowNoTags; the duration in seconds.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackGenre;
    int trackDuration;
    /**
     * Backs isInfoVisible and setInfoVisible for the base screen.
     */
    boolean showingTrackInfo;

    public Audio565600() {
        // Passes the tag, the manager class and its action prefix, then the title, the info layout
        // and the files, titles, descriptions and types track arrays.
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
        // Asks the manager's isSaving, where Audio565595 asks isSavingOrExpanding.
        return Audio565600_PlaylistManager.isSaving(this);
    }

    @Override
    MediaRequest.Listener newRequestListener(AudioItem item) {
        return new InfoRequestListener(this, item);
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
        // The duration goes in its own int entry because the string array holds only the five text
        // fields, in the order restoreInfo reads them back.
        outState.putInt("TrackInfoDuration", trackDuration);
        outState.putStringArray("TrackInfo", new String[]{trackTitle, trackArtist, trackAlbum, trackYear,
                trackGenre});
    }

    @Override
    void restoreInfo(Bundle bundle) {
        // getInt gives 0 for a missing key, and 0 leaves the duration row without a value.
        trackDuration = bundle.getInt("TrackInfoDuration");
        String[] info = bundle.getStringArray("TrackInfo");
        // A bundle with no "TrackInfo" array leaves the text fields as they were.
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
        // Seconds become milliseconds for TimeFormatter, so a 185 s track passes 185000; zero or
        // less passes null instead.
        showInfoRow(R.id.duration_heading, R.id.duration_line, R.id.duration_text,
                trackDuration > 0 ? TimeFormatter.format(trackDuration * 1000) : null);
    }

    /**
     * Ends a track-info request for the item: the info dialog with the track's tags (ShowTags),
     * with its title and duration alone when it has none (ShowNoTags), or the failure toast
     * (ShowFailure).
     */
    static void showInfoResult(Audio565600 activity, AudioItem item, MediaResult result) {
        // Code 0 is success, and any other code ends in ShowFailure. ShowFailure and ShowNoTags
        // are posted to the activity's handler, while ShowTags runs at once on the thread that
        // delivered the result.
        if (result.code != 0) {
            activity.handler.post(new ShowFailure(activity));
        } else if (result.info == null) {
            activity.handler.post(new ShowNoTags(activity, item));
        } else {
            new ShowTags(activity, item).onTrackInfo(result.info);
        }
    }

    /**
     * Listens for info request updates for one item and passes the final result to
     * showInfoResult.
     */
    static final class InfoRequestListener implements MediaRequest.Listener {
        final Audio565600 activity;
        final AudioItem item;

        InfoRequestListener(Audio565600 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 record the message. Every other code is ignored.
            if (code == -3 || code == -1) {
                activity.errorMessage = message;
            }
        }

        @Override
        public final void onResult(MediaResult result) {
            // Whatever onStatus stored, only result.code and result.info decide how the request
            // ends.
            showInfoResult(activity, item, result);
        }
    }

    /**
     * Shows the info dialog with the track's tags.
     */
    static final class ShowTags implements TrackInfoListener {
        final Audio565600 activity;
        final AudioItem item;

        ShowTags(Audio565600 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Closes the download dialog and fills the track fields before the info dialog is shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo result) {
            activity.removeDialog(DOWNLOAD_DIALOG);
            // Ends the request before the fields change, in the same order as ShowNoTags.
            activity.endRequest();
            activity.trackTitle = item.title;
            // With no result, artist, album and year are set to empty strings rather than null.
            // Genre is always empty.
            if (result != null) {
                activity.trackArtist = result.artist;
                activity.trackAlbum = result.album;
                activity.trackYear = result.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            activity.trackGenre = "";
            // The duration always comes from the item, never from the result.
            activity.trackDuration = item.duration;
            // Reset so no scroll offset carries over from the previous dialog.
            activity.infoScrollY = 0;
            // Set before showDialog so the flag is already true when the dialog appears.
            activity.showingTrackInfo = true;
            // Removing the managed dialog first makes showDialog create it anew from the fields
            // just set, instead of reusing the instance built for an earlier track.
            activity.removeDialog(INFO_DIALOG);
            activity.showDialog(INFO_DIALOG);
        }
    }

    /**
     * Used when no track info is available: shows the info dialog with only the item's title and
     * duration filled in.
     */
    static final class ShowNoTags implements Runnable {
        final Audio565600 activity;
        final AudioItem item;

        ShowNoTags(Audio565600 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(DOWNLOAD_DIALOG);
            activity.endRequest();
            // Removed before the fields change, so the following showDialog builds a fresh dialog
            // from them.
            activity.removeDialog(INFO_DIALOG);
            activity.trackTitle = item.title;
            // Artist, album, year and genre are set to empty strings so that no values from the
            // previous track remain.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackGenre = "";
            // Taken from the item, as in ShowTags, so the duration row can still have a value when
            // no tags were read.
            activity.trackDuration = item.duration;
            activity.infoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(INFO_DIALOG);
        }
    }

    /**
     * Closes the download dialog and shows a long toast when track info cannot be fetched.
     */
    static final class ShowFailure implements Runnable {
        final Audio565600 activity;

        ShowFailure(Audio565600 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Leaves the track fields and showingTrackInfo as they were, so the saved data is
            // still that of the last shown track.
            activity.removeDialog(DOWNLOAD_DIALOG);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

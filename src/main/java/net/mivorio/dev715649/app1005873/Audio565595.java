/*
 * Binds AudioPlaylistScreen to this screen's resources and to Audio565595_PlaylistManager's static
 * playlist, and fills the track-info dialog. newRequestListener makes one InfoRequestListener per
 * item, and its result goes through showInfoResult to ShowFailure, ShowNoTags or ShowTags. The
 * last two write the info fields, reset infoScrollY, set trackInfoVisible and rebuild INFO_DIALOG,
 * and showInfo copies the same fields into the dialog's rows. saveInfo and restoreInfo keep those
 * fields, in one fixed order, across a recreated activity.
 */
package net.mivorio.dev715649.app1005873;

import android.os.Bundle;
import android.widget.Toast;

/**
 * Audio player screen: the track list kept by Audio565595_PlaylistManager, played by AudioService
 * through the music controls, and each track's tags from its context menu. Track info is read by
 * a MediaRequest whose listener is InfoRequestListener; ShowTags, ShowNoTags and ShowFailure end
 * it.
 */
public class Audio565595 extends AudioPlaylistScreen {
    /**
     * The message of the last track-info request that failed (-1) or found no track file (-3).
     */
    String errorMessage;
    /**
     * What the info dialog shows, set by ShowTags and ShowNoTags.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    /**
     * Backs isInfoVisible and setInfoVisible for the base screen; ShowTags and ShowNoTags set it
     * to true just before showing INFO_DIALOG.
     */
    boolean trackInfoVisible;

    public Audio565595() {
        // Passes the tag, the manager class and its action prefix, then the title, the info layout
        // and the files, titles, descriptions and types track arrays.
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
        // Asks the manager's isSavingOrExpanding with this activity, where Audio565600 asks
        // isSaving.
        return Audio565595_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    MediaRequest.Listener newRequestListener(AudioItem item) {
        return new InfoRequestListener(this, item);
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
        // Positions 0 to 5 are fixed: restoreInfo reads them back by index, so a field added here
        // must be added there at the same place.
        outState.putStringArray("TrackInfo", new String[]{infoTitle, infoArtist, infoAlbum, infoGenre,
                infoComment, infoPath});
    }

    @Override
    void restoreInfo(Bundle bundle) {
        String[] info = bundle.getStringArray("TrackInfo");
        // A bundle with no "TrackInfo" array leaves every field as it was.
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
        // The comment row gets infoComment, which ShowTags and ShowNoTags always set to the empty
        // string.
        showInfoRow(R.id.comment_heading, R.id.comment_line, R.id.comment_text, infoComment);
        showInfoRow(R.id.path_heading, R.id.path_line, R.id.path_text, infoPath);
    }

    /**
     * Ends a track-info request for the item: the info dialog with the track's tags (ShowTags),
     * with its title and path alone when it has none (ShowNoTags), or the failure toast
     * (ShowFailure).
     */
    static void showInfoResult(Audio565595 activity, AudioItem item, MediaResult result) {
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
     * Listens to the track-info request for one item and hands its result to showInfoResult.
     */
    static final class InfoRequestListener implements MediaRequest.Listener {
        final Audio565595 activity;
        final AudioItem item;

        InfoRequestListener(Audio565595 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Other codes leave any earlier errorMessage in place. Nothing here clears it.
         */
        @Override
        public final void onStatus(String message, int code) {
            // only the messages of these two codes are kept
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
        final AudioItem item;
        final Audio565595 activity;

        ShowTags(Audio565595 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Removes the download dialog before showing the info dialog. A null info leaves artist,
         * album and genre blank, and the comment is always blank.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(DOWNLOAD_DIALOG);
            // Ends the request before the fields change, in the same order as ShowNoTags.
            activity.endRequest();
            activity.infoTitle = item.title;
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoPath = item.path;
            // Reset so no scroll offset carries over from the previous dialog.
            activity.infoScrollY = 0;
            activity.trackInfoVisible = true;
            // Removing the managed dialog first makes showDialog create it anew from the fields
            // just set, instead of reusing the instance built for an earlier track.
            activity.removeDialog(INFO_DIALOG);
            activity.showDialog(INFO_DIALOG);
        }
    }

    /**
     * Shows the info dialog for a track with no tags.
     */
    static final class ShowNoTags implements Runnable {
        final AudioItem item;
        final Audio565595 activity;

        ShowNoTags(Audio565595 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows the info dialog with only the title and path, the same as for a null TrackInfo.
         */
        @Override
        public final void run() {
            activity.removeDialog(DOWNLOAD_DIALOG);
            activity.endRequest();
            // Removed before the fields change, so the following showDialog builds a fresh dialog
            // from them.
            activity.removeDialog(INFO_DIALOG);
            activity.infoTitle = item.title;
            // Blank strings, not null, so no tag from the previous track stays in the dialog.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.infoScrollY = 0;
            activity.trackInfoVisible = true;
            activity.showDialog(INFO_DIALOG);
        }
    }

    /**
     * Reports a failed track-info request.
     */
    static final class ShowFailure implements Runnable {
        final Audio565595 activity;

        ShowFailure(Audio565595 activity) {
            this.activity = activity;
        }

        /**
         * Removes the download dialog and reports the failure in a long toast.
         */
        @Override
        public final void run() {
            // Leaves the info fields and trackInfoVisible as they were, so the saved dialog data
            // is still that of the last shown track.
            activity.removeDialog(DOWNLOAD_DIALOG);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

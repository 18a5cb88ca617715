/*
 * Base class for the background tasks that look up track details. Subclasses supply the work, and
 * readTags gives them one shared way to pull tags from a MediaMetadataRetriever.
 */
package net.mivorio.dev715649.app1005873;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches information about a track off the main thread. The task can be cancelled; a cancelled
 * task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Receives the tags of a track; each may be null when the track has none.
     */
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist, year and genre, in that order, from a retriever whose data source
     * is set, and releases it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            // The array always has five entries, each null when the source lacks that tag.
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)};
        } finally {
            try {
                // release declares IOException, which is ignored so the tags already read are
                // still returned; the finally block releases the retriever on failure too.
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
        }
    }
}

/*
 * Reads a network track's tags on a background thread and passes four of them to a
 * TrackInfoTask.Listener on the main thread.
 */
package net.mivorio.dev715649.app1005873;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a network address. A track that cannot be read reports no tags.
 */
class RemoteMetadataTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    RemoteMetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Five nulls give the array the same length as a readTags result, so onPostExecute
            // indexes it the same way.
            return new String[5];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}

/*
 * Reads one asset's tags. doInBackground feeds the first descriptor's byte range to
 * MediaMetadataRetriever, collects the tags with readTags and always closes the descriptor, and
 * onPostExecute hands tags 0 to 3 to the listener.
 */
package net.mivorio.dev715649.app1005873;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets. A track that cannot be read reports no
 * tags.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    AssetMetadataTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length select the asset's bytes within the file the descriptor opens.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Five null entries, so onPostExecute can still index 0 to 3 and the listener receives
            // only nulls.
            return new String[5];
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}

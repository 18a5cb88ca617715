/*
 * Wraps one metadata task per request. start() chooses asset or remote reading and keeps the task
 * so that cancel() can reach it; the task's tags are then turned into a MediaResult for the
 * listener.
 */
package net.mivorio.dev715649.app1005873;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the tags of one track for a screen: an asset track through AssetMetadataTask, any other
 * through RemoteMetadataTask. A track that cannot be opened is reported to the listener's onStatus
 * with FAILED or NOT_FOUND and an error message; onResult always follows, on the main thread,
 * unless the request was cancelled.
 */
class MediaRequest {
    /**
     * Hears how a request goes and how it ends.
     */
    interface Listener {
        /**
         * A status of the request; FAILED and NOT_FOUND carry an error message.
         */
        void onStatus(String message, int code);

        void onResult(MediaResult result);
    }

    /**
     * The track's file could not be read.
     */
    static final int FAILED = -1;
    /**
     * The track's file does not exist.
     */
    static final int NOT_FOUND = -3;

    private final Listener listener;
    /**
     * Null before start() and after an asset that could not be opened; cancel() then does nothing.
     */
    private TrackInfoTask task;

    MediaRequest(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts reading the item's tags. An asset track is opened in assets/&lt;audioFolder&gt;/ (or
     * at the top of the assets when the folder is null or empty).
     */
    void start(Context context, AudioItem item, String audioFolder) {
        if (item.isAsset()) {
            // For example, folder music and uri a.mp3 give music/a.mp3.
            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + item.uri : item.uri;
            AssetFileDescriptor file;
            try {
                // FileNotFoundException must be caught first, as it is a subclass of IOException.
                // For NOT_FOUND the message is the path alone; for FAILED it is the path and the
                // cause.
                file = context.getAssets().openFd(path);
            } catch (FileNotFoundException e) {
                fail(path, NOT_FOUND);
                return;
            } catch (IOException e) {
                fail(path + ": " + e.getMessage(), FAILED);
                return;
            }
            // The task is built with null, and its onPostExecute sends the tags here. AsyncTask
            // skips onPostExecute after cancel(), which is why a cancelled request stays silent.
            AssetMetadataTask assetTask = new AssetMetadataTask(null) {
                @Override
                protected void onPostExecute(String[] tags) {
                    finish(tags);
                }
            };
            task = assetTask;
            assetTask.execute(file);
        } else {
            RemoteMetadataTask remoteTask = new RemoteMetadataTask(null) {
                @Override
                protected void onPostExecute(String[] tags) {
                    finish(tags);
                }
            };
            task = remoteTask;
            remoteTask.execute(item.uri);
        }
    }

    /**
     * Stops the request; its listener hears nothing more.
     */
    void cancel() {
        if (task != null) {
            // true lets the worker thread be interrupted if the task is running.
            task.cancel(true);
        }
    }

    /**
     * Runs inside start(), before it returns: onStatus first, then onResult with the code and no
     * track info.
     */
    private void fail(String message, int code) {
        listener.onStatus(message, code);
        listener.onResult(new MediaResult(code, null));
    }

    /**
     * Hands on the tags read by the task (title, album, artist, year, genre).
     */
    private void finish(String[] tags) {
        // Only indices 1 to 4 are checked and passed on, and when all four are null the result
        // carries no TrackInfo. Code 0 marks success.
        boolean tagged = tags[2] != null || tags[1] != null || tags[4] != null || tags[3] != null;
        listener.onResult(new MediaResult(0, tagged ? new TrackInfo(tags[2], tags[1], tags[4], tags[3]) : null));
    }
}

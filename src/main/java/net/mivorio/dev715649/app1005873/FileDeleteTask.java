/*
 * Runs File.delete on each given path in the background and passes the combined result to an
 * optional callback.
 */
package net.mivorio.dev715649.app1005873;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onResult(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        // &= keeps going after a failed delete, so every path is tried. With no paths the result
        // is true.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // A null callback simply drops the result.
        if (callback != null)
            callback.onResult(deleted);
    }
}

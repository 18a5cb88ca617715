/*
 * Runs once per process before any screen and fills the static Context and cache path that
 * NetworkUtils and AudioCacheMap read, so those statics are unset until it has run.
 */
package net.mivorio.dev715649.app1005873;

import android.app.Application;

import java.io.File;

/**
 * Hands the application Context to the helpers that have none of their own when the app starts:
 * NetworkUtils, and AudioCacheMap's cache directory ("audio_cache" in the files directory).
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.context = this;
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
    }
}

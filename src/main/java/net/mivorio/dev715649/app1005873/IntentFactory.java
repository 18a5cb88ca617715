/*
 * Both methods hand back the Uri they were given, unchanged, so callers can pass the result
 * straight into an Intent.
 */
package net.mivorio.dev715649.app1005873;

import android.net.Uri;

/**
 * Gives the Uri an outside app is started with for a link.
 */
public final class IntentFactory {

    /**
     * The Uri to start the link's app with. The links arrive in the form their apps take, and the
     * code (5432, 5418, 5383, by kind of app) asks for no change, so the Uri goes on as it is.
     */
    public static Uri prepare(Uri uri, int code) {
        return uri;
    }

    /**
     * The Uri an outside app opens for a link the WebView does not show: the link as it is.
     */
    public static Uri toExternal(Uri uri) {
        return uri;
    }
}

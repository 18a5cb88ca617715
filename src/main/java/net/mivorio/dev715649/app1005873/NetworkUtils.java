/*
 * Answers whether the device has a connected network, using the application Context that
 * MivorioApplication stores at startup.
 */
package net.mivorio.dev715649.app1005873;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand.
 */
public final class NetworkUtils
{
    /**
     * The application Context; MivorioApplication sets it when the app starts.
     */
    static volatile Context context;

    private NetworkUtils()
    {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both lead to false rather than an
        // error.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

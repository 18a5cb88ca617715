package net.mivorio.dev715649.app1005873;

import android.content.Context;

/**
 * Stand-in for the ad network's state, which is not rebuilt here.
 */
public final class AdState {

    /**
     * The ad state; -1 would mean not fetched yet. The stand-in has it at once: 0, no ads.
     */
    public static int get(Context context) {
        return 0;
    }
}

package net.mivorio.dev715649.app1005873;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's content ads, which are not rebuilt here: the ad slot stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would fill the layout with a content ad; the stand-in leaves it empty.
     */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would refresh ads when a screen comes back; the stand-in has none.
     */
    static void onActivityRestart() {
    }
}

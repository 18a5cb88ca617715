package net.mivorio.dev715649.app1005873;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader, which is not rebuilt here: the ad slot stays empty.
 */
public final class AdLoader {

    /**
     * Would fill the layout with a banner for the placement; the stand-in leaves it empty.
     */
    public static void loadBanner(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }
}

package net.mivorio.dev715649.app1005873;

/**
 * Stand-in for the ad network's configuration, which is not rebuilt here.
 */
public final class AdConfig {

    /**
     * Where on a screen an ad goes.
     */
    public enum AdPlacement {
        CONTENT
    }
}

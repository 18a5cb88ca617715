/*
 * A single callback that delivers a TrackInfo, possibly null.
 */
package net.mivorio.dev715649.app1005873;

/**
 * Receives the tags of a track, or null when there are none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}

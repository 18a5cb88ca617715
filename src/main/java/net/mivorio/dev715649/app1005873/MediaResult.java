/*
 * Pairs the outcome code of a media request with the track metadata it read, so a caller should
 * check code before it uses info.
 */
package net.mivorio.dev715649.app1005873;

/**
 * The end of a MediaRequest.
 */
class MediaResult {
    /**
     * 0 when the track was read, else the failure code its listener's onStatus was given
     * (MediaRequest.FAILED or MediaRequest.NOT_FOUND).
     */
    final int code;
    /**
     * The track's artist, album, genre and year; null when it has none of them or was not read.
     */
    final TrackInfo info;

    MediaResult(int code, TrackInfo info) {
        this.code = code;
        this.info = info;
    }
}

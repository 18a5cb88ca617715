/*
 * A plain holder for four tags, set by its constructor; the fields stay writable and may be null.
 */
package net.mivorio.dev715649.app1005873;

/**
 * The tags of a track that a track-info dialog shows; each is null when the track has none.
 */
class TrackInfo {
    String artist, album, genre, year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}

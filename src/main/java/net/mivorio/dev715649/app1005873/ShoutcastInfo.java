/*
 * Holds one parsed SHOUTCAST status line. parse turns text into a new instance or null, and one
 * shared instance, all zeros with an empty title, stands for a server that could not be reached.
 */
package net.mivorio.dev715649.app1005873;

/**
 * The status of a SHOUTCAST stream server, as its /7.html page reports it: current listeners,
 * stream status, peak listeners, maximum listeners, unique listeners, bitrate and song title.
 */
final class ShoutcastInfo {
    /**
     * Its status is 0, so it reads as offline, and its song title is empty rather than null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /**
     * Nonzero while the stream is online.
     */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no status"; callers compare against it with ==.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a /7.html page, e.g. "3,1,10,100,2,128,Artist - Song". Returns null when
     * the text is not seven comma-separated values with numbers first; the song title may itself
     * hold commas.
     */
    static ShoutcastInfo parse(String body) {
        // The limit of 7 keeps every comma after the sixth inside the title.
        // "3,1,10,100,2,128,Artist - Song" gives 3 current, status 1, 10 peak, 100 max, 2 unique,
        // bitrate 128 and "Artist - Song".
        String[] values = body.trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is trimmed and may be empty.
        info.songTitle = values[6].trim();
        return info;
    }

    /**
     * Never null; empty when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}

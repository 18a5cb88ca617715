/*
 * Holds one playlist and moves a cursor through it: the tracks are fixed at construction,
 * currentIndex points into them, and next/previous walk either the index order or a shuffled
 * permutation drawn when first needed. Every way of building a list goes through the
 * package-private constructor, which derives audioFolder and records the list in lastBuilt for
 * logState. Builder and PlaylistLoader.open store the application Context in the static
 * appContext, and PlaylistExpander reads it to open asset M3U files, so one of them must run
 * before an asset playlist is expanded. The loader and the expander report progress through
 * volatile state, so another thread can poll or cancel them.
 */
package net.mivorio.dev715649.app1005873;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and a play order, its shuffle and repeat modes,
 * the player's state and the list's metadata (title, creator, info, annotation and image, named
 * as in XSPF). A list is built from a screen's four track arrays (Builder), read from or written
 * to a JSON file in the app's private files (PlaylistLoader), or built from the arrays with their
 * "playlist" entries resolved into tracks (PlaylistExpander).
 * <p>
 * The id names the list and its asset folder: the part before the first "/" is the audioFolder,
 * so "Audio565597/playlist_2" plays its asset tracks from assets/Audio565597/.
 * <p>
 * The playlist file: {"id", "title", "creator", "info", "annotation", "image", "ownerClassName",
 * "shuffleMode", "repeatMode" (enum names), "currentIndex", "tracks": [{"type" (see
 * AudioItem.Type), "uri", "title", "artist", "album", "year", "description", "duration"
 * (seconds)}]}; absent strings are left out.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * How the list is kept up to date. AUTOMATIC: its screen reloads it from file or expands it
     * again from its arrays.
     */
    public enum UpdateMode {AUTOMATIC}

    /**
     * MANUAL: the user asked for another track. AUTOMATIC: the player moves on after a track.
     */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    public String id;
    public String title, creator, info, annotation, image;
    /**
     * Asset subfolder of the asset tracks, from the id; null when the id has no "/".
     */
    public String audioFolder;
    /**
     * Class name of the screen that owns the list; the player's notification opens it.
     */
    public String ownerClassName;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex keeps this either -1 or a valid index.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order (track indexes), made by shuffle() or on first use in SHUFFLE mode.
     */
    private int[] order;

    private static final Random random = new Random();
    /**
     * The application context, kept by Builder and PlaylistLoader so that PlaylistExpander, which
     * gets none, can open asset playlists.
     */
    private static Context appContext;
    /**
     * Held weakly so that logState never keeps a discarded list alive; each constructor call
     * replaces it.
     */
    private static WeakReference<Playlist> lastBuilt = new WeakReference<Playlist>(null);

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // Derived once here, so audioFolder does not follow later changes to the public id.
        audioFolder = folderOf(id);
        lastBuilt = new WeakReference<Playlist>(this);
    }

    private static String folderOf(String id) {
        // slash > 0 also rejects an id that starts with "/": "/x" gives null while "Audio/x" gives
        // "Audio".
        int slash = id != null ? id.indexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : null;
    }

    /**
     * Whether the arrays hold a "playlist" entry, so the list must be built by a manager's EXPAND.
     */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArr);
        String[] files = res.getStringArray(filesArr);
        // Stops at the shorter of the two arrays, and an entry with an empty file name does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the state of the list built last.
     */
    public static void logState() {
        // Read into a local once so the list cannot be collected between the null check and the
        // log line.
        Playlist pl = lastBuilt.get();
        if (pl != null) {
            Log.d("Playlist", pl.id + ": " + pl.size() + " tracks, current " + pl.currentIndex
                    + ", " + pl.shuffleMode + ", " + pl.repeatMode + ", " + pl.playerState);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The track at index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range makes no track current.
     */
    public void setCurrentIndex(int index) {
        // On a 3-track list, both 3 and -5 leave currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an absent index from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Index of the first track that is the same as item (AudioItem.sameAs), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so later duplicates of the same track are never found.
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first track with this address, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track whose uri AudioItem.equal accepts wins, as in indexOf.
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same tracks in the same places; false for null.
     */
    public boolean hasSameTracks(Playlist other) {
        // Lists of different sizes fail before any per-track comparison.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).sameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks played in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // In SHUFFLE mode playOrder() draws an order on either list when none exists yet, so this
        // check can shuffle a list as a side effect. A SEQUENTIAL list compares as the identity
        // order 0..n-1.
        return hasSameTracks(other) && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * The same list, perhaps in another version: the same object or the same id; false for null.
     */
    public boolean matches(Playlist other) {
        // With a null id, only the same object matches.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            // Inside-out Fisher-Yates: each i lands in a random slot j in 0..i, and the value
            // there moves up to i. For 3 tracks with draws j=0,0,1 the order goes [0], then [1,0],
            // then [1,2,0].
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        // Swaps the current track to the front so play goes on from it; with currentIndex -1
        // nothing matches and the order stays as drawn. Continuing the example with current track
        // 2, [1,2,0] becomes [2,1,0].
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        // Replaces any earlier order, so the tracks after the current one come in a new sequence.
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. AUTOMATIC stays on the current track under
     * ONE_TRACK and, under OFF, stops at the end of the order and returns false; otherwise the
     * order wraps round. With no current track the first of the order becomes current.
     */
    public boolean next(AdvanceType type) {
        // An empty list has no track to move to.
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only on an automatic advance and only when a track is current; a
        // MANUAL advance still moves on.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int[] playOrder = playOrder();
        // positionOf returns -1 when no track is current, so position becomes 0, the first of the
        // order.
        int position = positionOf(playOrder, currentIndex) + 1;
        // SEQUENTIAL with 3 tracks and current track 2: position 3 is past the end. AUTOMATIC
        // under OFF then returns false and leaves the current track at 2, while MANUAL or
        // ALL_TRACKS wraps to 0.
        if (position >= playOrder.length) {
            if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the previous track of the play order, from the first to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        // From no current track, position is -2 and the last of the order becomes current; from
        // the first track it also wraps to the last. Repeat mode plays no part here.
        int position = positionOf(playOrder, currentIndex) - 1;
        currentIndex = playOrder[position < 0 ? playOrder.length - 1 : position];
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A new order is drawn the first time SHUFFLE needs one, or when the stored length no
            // longer matches. Switching back to SEQUENTIAL keeps the stored order for later.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // SEQUENTIAL builds a fresh identity array on every call: 3 tracks give [0,1,2].
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        // Every play order holds each index exactly once, so -1 comes back only when no track is
        // current.
        return -1;
    }

    /**
     * Builds a list from a screen's track arrays. The fields set on it go to the list.
     */
    public static class Builder {
        public String id;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Adds one track per entry of the four parallel arrays, each entry as it is written.
         */
        public Builder fromResources(Context context, int filesArr, int titlesArr, int descsArr, int typesArr) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArr);
            String[] titles = res.getStringArray(titlesArr);
            String[] descriptions = res.getStringArray(descsArr);
            String[] types = res.getStringArray(typesArr);
            // Loops over the files array, so the other three arrays must be at least as long, or
            // an ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Type.of(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * The list of the tracks added so far; empty when none were.
         */
        public Playlist build() {
            // The tracks are copied, so later fromResources calls on this builder do not change
            // lists already built.
            Playlist pl = new Playlist(id, new ArrayList<AudioItem>(items));
            // The metadata fields (title, creator and the rest) stay null; only these settings
            // carry over.
            pl.updateMode = updateMode;
            pl.shuffleMode = shuffleMode;
            pl.repeatMode = repeatMode;
            pl.ownerClassName = ownerClassName;
            return pl;
        }
    }

    /**
     * Reads a list from its JSON file (open, then read) or writes one to it (write). The file is
     * in the app's private files. state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum State {IDLE, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * volatile so that a CANCELLED set from another thread is seen by open, write and the is*
         * checks.
         */
        public volatile State state = State.IDLE;
        /**
         * Time the opened file was last written, in ms since the epoch.
         */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file; throws FileNotFoundException when there is none, and an
         * IOException when it cannot be read or parsed.
         */
        public void open(Context context, String filename) throws IOException {
            appContext = context.getApplicationContext();
            // begin never overwrites CANCELLED, so a cancel issued before open still shows after
            // the read.
            begin(State.READING);
            try {
                // getFileStreamPath names the same private file that openFileInput opens; it is
                // used here only for its modification time.
                File file = context.getFileStreamPath(filename);
                // readText reads the whole file as UTF-8 and closes the stream. A missing file
                // raises FileNotFoundException, which the catch rethrows unchanged.
                String text = readText(context.openFileInput(filename));
                // A cancel during the read skips parsing: playlist keeps its previous value and
                // state stays CANCELLED.
                if (state == State.CANCELLED) {
                    return;
                }
                lastModified = file.lastModified();
                // A malformed document, or missing tracks, type or uri, throws JSONException. An
                // unknown shuffleMode or repeatMode name throws IllegalArgumentException from
                // valueOf.
                playlist = fromJson(new JSONObject(text));
                state = State.DONE;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                // IOExceptions pass through unchanged; the other two kinds are wrapped so that
                // callers handle a single checked type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The list that open read.
         */
        public Playlist read(Context context) {
            // Returns null on a loader made without a list until an open succeeds; the context is
            // not used.
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            begin(State.WRITING);
            // MODE_PRIVATE replaces any existing content, and try-with-resources closes the stream
            // even when the write fails.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Encoded as UTF-8, the encoding that readText decodes with.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void begin(State value) {
            // begin cannot clear a cancel; only the catch blocks can replace CANCELLED, with
            // FAILED.
            if (state != State.CANCELLED) {
                state = value;
            }
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        private static JSONObject toJson(Playlist pl) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : pl.items) {
                // Android's JSONObject.put removes the key when the value is null, which is how
                // absent strings end up left out; duration is always written.
                tracks.put(new JSONObject().put("type", item.type.toName()).put("uri", item.uri)
                        .put("title", item.title).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("description", item.description)
                        .put("duration", item.duration));
            }
            // The shuffled order is not saved, so a reloaded SHUFFLE list draws a new one on first
            // use.
            return new JSONObject().put("id", pl.id).put("title", pl.title).put("creator", pl.creator)
                    .put("info", pl.info).put("annotation", pl.annotation).put("image", pl.image)
                    .put("ownerClassName", pl.ownerClassName).put("shuffleMode", pl.shuffleMode.name())
                    .put("repeatMode", pl.repeatMode.name()).put("currentIndex", pl.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // The tracks array and each track's type and uri are required, because getJSONArray
            // and getString throw when they are absent. Every other field falls back to null, 0,
            // SEQUENTIAL, OFF or -1.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.of(track.getString("type")),
                        track.getString("uri"), track.optString("title", null),
                        track.optString("description", null));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                item.duration = track.optInt("duration");
                items.add(item);
            }
            Playlist pl = new Playlist(json.optString("id", null), items);
            pl.title = json.optString("title", null);
            pl.creator = json.optString("creator", null);
            pl.info = json.optString("info", null);
            pl.annotation = json.optString("annotation", null);
            pl.image = json.optString("image", null);
            pl.ownerClassName = json.optString("ownerClassName", null);
            pl.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            pl.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // setCurrentIndex turns a stored index outside the loaded tracks into -1; for example,
            // 5 with 3 tracks becomes -1.
            pl.setCurrentIndex(json.optInt("currentIndex", -1));
            return pl;
        }
    }

    /**
     * Builds a list from a screen's track arrays, resolving each "playlist" entry (an M3U file:
     * an asset name in the list's audioFolder, or an http(s) URL) into the tracks it lists. In an
     * M3U, "#EXTINF:seconds,title" names the next entry; an http(s) entry of -1 seconds is a live
     * stream. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        public final String id;
        public String title, creator, info, annotation, image, ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * volatile so that cancel() from another thread stops the loops in addTracks and addM3u at
         * their next check, and the status getters see current values.
         */
        private volatile boolean pending = true, running, cancelled, failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of the four parallel arrays. An M3U that cannot be read makes build()
         * return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // From here on isPending is false, even if the run ends early.
            pending = false;
            running = true;
            try {
                // cancelled is checked before each entry. Tracks already added stay, and build
                // still returns them, because a cancel does not set failed.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.of(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        // The entry's description goes to every track the M3U lists; the entry's
                        // title is not used.
                        addM3u(files[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException e) {
                // One unreadable M3U ends the whole run: later entries are skipped and failed
                // makes build return null. A MalformedURLException is an IOException and lands
                // here too.
                e.printStackTrace();
                failed = true;
            } finally {
                // running is cleared on every exit, including exceptions other than IOException.
                running = false;
            }
            return this;
        }

        private void addM3u(String location, String description) throws IOException {
            // The location's prefix decides both how the M3U is opened and how its lines are read
            // below.
            boolean remote = location.startsWith("http://") || location.startsWith("https://");
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                // Connecting and reading each give up after 15000 ms with an IOException.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                // Asset names are relative to the folder taken from the id: id "Pod/set1" with
                // location "a.m3u" opens Pod/a.m3u in the assets. An id without a folder opens the
                // name as it is. appContext must already be set here.
                String folder = folderOf(id);
                in = appContext.getAssets().open(folder != null ? folder + "/" + location : location);
            }
            String name = null;
            int seconds = 0;
            // Splits on LF or CRLF, and each line is trimmed so that indented tags still match.
            for (String line : readText(in).split("\r?\n")) {
                line = line.trim();
                // Cancel is checked on every line, and the tracks already read from this M3U stay.
                if (cancelled) {
                    return;
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // 8 skips the "#EXTINF:" prefix, and the text up to the first comma is the
                    // length. "#EXTINF:215,Song" gives 215 and the name Song, while
                    // "#EXTINF:-1,Radio" gives -1.
                    String length = comma > 0 ? line.substring(8, comma) : line.substring(8);
                    try {
                        seconds = Integer.parseInt(length.trim());
                    } catch (NumberFormatException e) {
                        // An unreadable length counts as 0, a normal entry that is not live.
                        seconds = 0;
                    }
                    // Without a comma there is no name, and the entry below falls back to its own
                    // line as the title.
                    name = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    boolean web = remote || line.startsWith("http://") || line.startsWith("https://");
                    // In a remote M3U, relative lines resolve against the M3U's own URL, so b.mp3
                    // in .../dir/list.m3u becomes .../dir/b.mp3. Lines of a local M3U are kept as
                    // they are written.
                    String uri = remote ? new URL(new URL(location), line).toString() : line;
                    // Lines of a local M3U that are not http(s) are assets. A web entry is STREAM
                    // only when its #EXTINF length was negative, and REMOTE otherwise.
                    AudioItem.Type type = !web ? AudioItem.Type.ASSET
                            : seconds < 0 ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE;
                    AudioItem item = new AudioItem(type, uri, name != null && name.length() > 0 ? name : line,
                            description);
                    // A negative length marks a stream but is stored as 0 seconds.
                    item.duration = Math.max(seconds, 0);
                    tracks.add(item);
                    // Reset so that an #EXTINF applies only to the one entry after it.
                    name = null;
                    seconds = 0;
                }
            }
        }

        /**
         * The expanded list, or null when an M3U could not be read.
         */
        public Playlist build() {
            // Only an IOException during addTracks makes the result null.
            if (failed) {
                return null;
            }
            // The tracks are copied, and the shuffle and repeat modes keep their defaults,
            // SEQUENTIAL and OFF.
            Playlist pl = new Playlist(id, new ArrayList<AudioItem>(tracks));
            pl.title = title;
            pl.creator = creator;
            pl.info = info;
            pl.annotation = annotation;
            pl.image = image;
            pl.ownerClassName = ownerClassName;
            return pl;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Made but not started yet.
         */
        public boolean isPending() {
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // Closing the reader also closes the stream passed in, so callers need not close it, even
        // when a read fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            // Reads in chunks of 4096 chars until read returns -1 at the end of the stream.
            for (int n; (n = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
        }
        return text.toString();
    }
}

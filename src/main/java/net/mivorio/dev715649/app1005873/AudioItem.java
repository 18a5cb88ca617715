/*
 * Holds one track's type, address and tags, and carries it between components as a Parcelable. The
 * constructor sets path to the same value as uri, while artist, album, year and duration stay
 * unset until assigned. writeToParcel and CREATOR must keep the same field order, type first,
 * because the reader takes the values back in sequence. sameAs compares only type, uri and title,
 * so two items that differ only in tags or duration count as the same track.
 */
package net.mivorio.dev715649.app1005873;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist, as listed by a screen's four track arrays (file, title, description,
 * type) or by an expanded M3U playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types, written in lower case in the *_track_types arrays and the playlist file:
     * "asset" is a file under assets/&lt;audioFolder&gt;/, "remote" a downloadable http(s) file,
     * "stream" a live http(s) stream, and "playlist" an M3U playlist (an asset name or an http(s)
     * URL) that Playlist.PlaylistExpander resolves into its tracks.
     */
    public enum Type {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a type as written in the arrays, e.g. "remote".
         */
        static Type of(String name) {
            // Trimming and upper-casing with Locale.US maps " Remote " to REMOTE on any device
            // locale; an unknown name makes valueOf throw IllegalArgumentException, and a null
            // name throws NullPointerException at trim.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        String toName() {
            // The inverse of of(): REMOTE gives "remote".
            return name().toLowerCase(Locale.US);
        }
    }

    public Type type;
    /**
     * The asset name (relative to the playlist's audioFolder) or the http(s) URL.
     */
    public String uri;
    /**
     * The address shown to the user; the same value as uri.
     */
    public String path;
    public String title, artist, album, year, description;
    /**
     * Length in seconds, 0 when unknown.
     */
    public int duration;

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.path = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * A placeholder that is the same as no real track.
     */
    public static AudioItem empty() {
        // An ASSET with an empty uri and title, so sameAs treats any two such placeholders as the
        // same track.
        return new AudioItem(Type.ASSET, "", "", "");
    }

    /**
     * Played over the network (a remote file or a live stream).
     */
    public boolean isStream() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        // Only REMOTE; a STREAM is also played over the network but is not downloadable.
        return type == Type.REMOTE;
    }

    /**
     * The same track: same type, address and title.
     */
    public boolean sameAs(AudioItem other) {
        // Artist, album, year, description and duration are not compared, and equal lets a null
        // uri or title match only another null.
        return other != null && type == other.type && equal(uri, other.uri)
                && equal(title, other.title);
    }

    /**
     * Null-safe sameAs: two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the identical object; a non-null a with a null b gives false
        // through sameAs.
        return a == b || (a != null && a.sameAs(b));
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The enum constant name is written so that createFromParcel can read it back with
        // valueOf, and the order of these writes is the order of the reads there.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(path);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the type and then the uri are read first;
            // the path the constructor copied from uri is then replaced by the parcel's own path
            // value.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), null, null);
            item.path = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Value type for one playlist track, passed between components as a Parcelable. The constructors
 * turn null strings into "" and a null type into REMOTE, so the other methods use the fields
 * without checks; album, artist and genre start empty and are filled in later. Playback decides
 * whether two items are the same track with isSame, which compares normalized URIs, while equals
 * compares every field.
 */
package com.rennono.baby.crying.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Strings are never null: a missing value is "".
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as the track-types array names it.
     */
    public enum Type {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "asset" is a file in the app's assets, "stream" or "live" a live stream, and anything
         * else a remote file.
         */
        public static Type parse(String name) {
            // The name is trimmed and lower-cased first, so " Asset " and "ASSET" both give ASSET;
            // null becomes "" and so gives REMOTE.
            String type = (name != null) ? name.trim().toLowerCase() : "";
            if (type.equals("asset"))
                return ASSET;
            if (type.equals("stream") || type.equals("live"))
                return LIVE_STREAM;
            return REMOTE;
        }
    }

    public String uri, title, description, album, artist, genre;
    public Type type;

    /**
     * One instance is shared by every call of empty(), so a change to its public fields would be
     * seen by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = nonNull(uri);
        this.title = nonNull(title);
        this.description = nonNull(description);
        this.album = "";
        this.artist = "";
        this.genre = "";
        this.type = (type != null) ? type : Type.REMOTE;
    }

    private AudioItem(Parcel in) {
        // The read order has to match writeToParcel: uri, title, description, the type name, then
        // album, artist and genre. A type name that is not an enum constant makes valueOf throw.
        this(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        album = nonNull(in.readString());
        artist = nonNull(in.readString());
        genre = nonNull(in.readString());
    }

    private static String nonNull(String s) {
        return (s != null) ? s : "";
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache: assets are on the device already and a
     * live stream never ends.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean hasShareUrl() {
        String lower = uri.toLowerCase();
        return !isAsset() && (lower.startsWith("http://") || lower.startsWith("https://"));
    }

    /**
     * The URI without surrounding blanks or a trailing slash, so "http://a/b/" and " http://a/b"
     * name the same track.
     */
    public static String normalizeUri(String uri) {
        String normal = nonNull(uri).trim();
        while (normal.endsWith("/"))
            normal = normal.substring(0, normal.length() - 1);
        return normal;
    }

    /**
     * Two items are the same track when both exist and their normalized URIs match, whatever
     * their titles say.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // This is stricter than isSame: the exact uri and every text field must match, along with
        // the type.
        return uri.equals(other.uri) && title.equals(other.title) && description.equals(other.description)
                && album.equals(other.album) && artist.equals(other.artist) && genre.equals(other.genre)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // The hash uses only uri and title, both of which equals also compares, so equal items get
        // equal hashes.
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written as its enum name; the parcel constructor reads it back with valueOf.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

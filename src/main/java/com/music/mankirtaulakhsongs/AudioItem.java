package com.music.mankirtaulakhsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** The track kinds of the track types array. */
    public enum Type {
        ASSET, FILE, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** "asset", "remote" and "stream" as written in the track types array; "" guesses from the URI. */
        static Type fromString(String type, String uri) {
            if ("stream".equalsIgnoreCase(type)) {
                return LIVE_STREAM;
            } else if ("remote".equalsIgnoreCase(type) || (("".equals(type) || type == null) && isRemote(uri))) {
                return REMOTE;
            } else if ("file".equalsIgnoreCase(type) || (uri != null && uri.startsWith("/"))) {
                return FILE;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String category;
    public String site;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isRemote(String uri) {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same URI, ignoring case; two nulls are the same item. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return (a.uri == null) ? b.uri == null : a.uri.equalsIgnoreCase(b.uri);
    }

    /** The last path segment without query or extension: "http://h/a/song.mp3?x=1" gives "song". */
    static String getBaseName(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote tracks and streams have a URL others can open. */
    boolean isShareable() {
        return isRemote(uri);
    }

    /** Only remote files can be downloaded into the cache. */
    boolean isCacheable() {
        return type == Type.REMOTE && isRemote(uri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return (uri == null) ? 0 : uri.hashCode();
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
        out.writeString(artist);
        out.writeString(category);
        out.writeString(site);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.category = in.readString();
            item.site = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.mivorio.dev130378.app158040;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: a local asset, a remote audio file or a live stream. Assets are opened
 * relative to the playlist folder: folder "audio" and uri "a.mp3" give "audio/a.mp3".
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, read from the RadioNNNN_track_types arrays by its name ("asset",
     * "remote", "stream", "playlist"). A "playlist" entry is a station address on a server (an M3U
     * or PLS list, or the stream itself) that the PlaylistManager expands into its live streams.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("stream"),
        PLAYLIST("playlist");

        private final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }

        /** stream info (status page) is only there for live items */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** a live stream's rate is given in bits per second, a file's in kB per second */
        public boolean usesBitsPerSecond() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /** unknown or empty names are assets */
        public static Type fromTypeName(String name) {
            if (name != null) {
                for (Type t : values()) {
                    if (t.typeName.equalsIgnoreCase(name.trim()) || t.name().equalsIgnoreCase(name.trim())) {
                        return t;
                    }
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String album;
    public String artist;
    public String year;
    public String artwork;
    public String genre;
    public String composer;
    public String bitrate;
    public String format;
    public String details;

    public AudioItem() {
        this(null, null, null, Type.ASSET);
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type == null ? Type.ASSET : type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        artwork = in.readString();
        genre = in.readString();
        composer = in.readString();
        bitrate = in.readString();
        format = in.readString();
        details = in.readString();
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(artwork);
        dest.writeString(genre);
        dest.writeString(composer);
        dest.writeString(bitrate);
        dest.writeString(format);
        dest.writeString(details);
    }

    /** the item of an empty selection: no uri, no title */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /** same track: same type and uri; null only matches null */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.type == b.type && (a.uri == null ? b.uri == null : a.uri.equals(b.uri));
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type == Type.REMOTE;
    }

    /** remote files can be downloaded into the audio cache; assets and streams cannot */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** a web address (stream or remote file) that a share text can carry; assets have none */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }
}

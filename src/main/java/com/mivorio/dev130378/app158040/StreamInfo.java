package com.mivorio.dev130378.app158040;

/**
 * What a track info task found out about one item: for a live stream the values of its server's
 * status page (7.html), for a file the title, artist, album, year, comment and genre from its
 * tags and the size, bit rate and duration from its MP3 frames.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** STREAMSTATUS of the status page: non-zero when the stream is on the air. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;

    String songTitle = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** A file's size in megabytes, as text with two decimals. */
    public String fileSizeMb;
    /** A file's duration in milliseconds. */
    public int duration;
    public String comment = "";
    /** Whether a file's genre tag is Podcast. */
    public boolean isPodcast;
    /** A podcast file's duration in whole minutes, rounded; null for other files. */
    public Long podcastMinutes;

    /**
     * The marker for "no info": screens show only the item's own title for it.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The song playing on a live stream, or a file's title tag; "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}

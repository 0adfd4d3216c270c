package com.mivorio.dev130378.app158040;

/**
 * The tags of one audio file: title, artist, album and year ("" when a tag is missing).
 */
public class MediaMetadata {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}

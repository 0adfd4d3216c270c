package com.mivorio.dev130378.app158040;

import android.os.AsyncTask;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Fetches the info shown in a track info dialog on a worker thread and hands it to its listener
 * on the main thread. A cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    final TrackInfoListener listener;
    /** takes the tags of a file task instead of the listener, when given */
    private final MetadataCallback metadataCallback;
    /** the tags the file task read, or null */
    MediaMetadata metadata;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
        this.metadataCallback = null;
    }

    TrackInfoTask(MetadataCallback callback) {
        this.listener = null;
        this.metadataCallback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (metadataCallback != null) {
            metadataCallback.onMetadata(metadata);
        } else if (listener != null) {
            listener.onTrackInfo(info);
        }
    }

    /**
     * Reads a whole audio file: its tags (kept in metadata) and its file info. The file is copied
     * to a temporary file for mp3agic, which is deleted afterwards.
     */
    StreamInfo readAudioFile(InputStream in) throws IOException {
        File file = copyToTempFile(in);
        try {
            InputStream tags = new FileInputStream(file);
            try {
                metadata = readTags(tags);
            } finally {
                tags.close();
            }
            StreamInfo info = toStreamInfo(metadata);
            readFileInfo(info, file);
            return info;
        } finally {
            file.delete();
        }
    }

    /**
     * Reads the ID3v2 tag at the start of an audio file. A file without one gives empty tags.
     */
    static MediaMetadata readTags(InputStream in) throws IOException {
        MediaMetadata metadata = new MediaMetadata();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        try {
            data.readFully(header);
        } catch (EOFException e) {
            return metadata;
        }
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return metadata;
        }
        // The tag size is stored in four 7-bit bytes and leaves out the 10-byte header.
        int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14
                | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
        byte[] tag = new byte[10 + size];
        System.arraycopy(header, 0, tag, 0, 10);
        data.readFully(tag, 10, size);
        try {
            ID3v2 id3 = ID3v2TagFactory.createTag(tag);
            metadata.title = orEmpty(id3.getTitle());
            metadata.artist = orEmpty(id3.getArtist());
            metadata.album = orEmpty(id3.getAlbum());
            metadata.year = orEmpty(id3.getYear());
        } catch (Exception e) {
            throw new IOException("Unreadable ID3v2 tag", e);
        }
        return metadata;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * The tags as the info a TrackInfoListener receives: the title as the song title.
     */
    static StreamInfo toStreamInfo(MediaMetadata metadata) {
        if (metadata == null) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        info.songTitle = metadata.title;
        info.artist = metadata.artist;
        info.album = metadata.album;
        info.year = metadata.year;
        return info;
    }

    /**
     * Copies a whole audio file to a temporary file, for mp3agic, which reads files only.
     */
    static File copyToTempFile(InputStream in) throws IOException {
        File file = File.createTempFile("trackinfo", ".mp3");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * Adds a file's size, and the bit rate (kbit/s), duration, comment and podcast genre that
     * mp3agic reads from its MP3 frames and tags, to its info. A file mp3agic can't read keeps
     * its size only (mp3agic fails with IllegalArgumentException on one shorter than 128 bytes).
     */
    static void readFileInfo(StreamInfo info, File file) throws IOException {
        info.fileSizeMb = String.format(Locale.US, "%.2f", file.length() / (1024.0 * 1024.0));
        Mp3File mp3;
        try {
            mp3 = new Mp3File(file);
        } catch (UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
            return;
        }
        info.bitrate = mp3.getBitrate();
        info.duration = (int) mp3.getLengthInMilliseconds();
        if (mp3.hasId3v2Tag()) {
            ID3v2 id3 = mp3.getId3v2Tag();
            info.comment = orEmpty(id3.getComment());
            info.isPodcast = "Podcast".equalsIgnoreCase(id3.getGenreDescription());
        }
        if (info.isPodcast) {
            info.podcastMinutes = Math.round(info.duration / 60000.0);
        }
    }
}

/*
 * Keeps one screen's tracks as AudioItems together with a current index and a shuffle/repeat
 * order, and moves that index with next() and previous(). PlaylistExpander appends the files,
 * titles, descriptions and track-type arrays to what it already holds. It rebuilds its item list
 * from all entries, resolving expandable entries over HTTP into live-stream items, and build()
 * copies its fields and items into a new Playlist. PlaylistLoader writes a Playlist through
 * toJson() into a temporary file that is renamed over the target, and reads it back through
 * fromJson(). Each helper tracks its progress in a volatile state field, and once that state is
 * CANCELLED it does no further work.
 */
package com.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one radio screen with the current index and the play order (shuffle, repeat).
 * Built from the screen's four arrays by a PlaylistExpander; saved to and read from a JSON file
 * in the app's files folder by a PlaylistLoader.
 */
public class Playlist {

    /**
     * Only value there is; it is the default for source and the fallback when the JSON has no
     * "source" key.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * next() keeps a completed track under ONE_TRACK and wraps from the last track to the first
     * under ALL_TRACKS; OFF lets sequential play stop after the last track.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE takes effect in next() only when there are at least two tracks; previous() always
     * steps back in list order, whatever this mode is.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** why the playlist moves on: a user's request, or the end of the current track */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Descriptive fields copied from the expander and stored in JSON under their own names; within
     * this class only id takes part in any logic (isSameAs and matches).
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String album;
    public String artist;
    public String artwork;
    public String imageUrl;
    public String link;
    public String category;
    public String folder;
    /**
     * source, shuffleMode and repeatMode are written to JSON by enum name, and fromJson reads them
     * back with valueOf.
     */
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a playlist read from a file starts as Stopped; the screen copies
     * the service's state into it in syncServicePlaylist.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** the array entries this playlist was built from */
    public String[] files;
    /**
     * Parallel to files by index. Like files, these arrays are not written to JSON, so they are
     * null on a playlist read back by fromJson.
     */
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Filled only by addItem, fromJson and PlaylistExpander.build; nothing removes items, so an
     * index that was once valid stays valid.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 (no current track) or a valid index: setCurrentIndex range-checks its argument,
     * and next() and previous() only produce -1 or indexes below size.
     */
    private int currentIndex = -1;
    /**
     * One generator per playlist, used only for shuffle picks in next().
     */
    private final Random random = new Random();

    public Playlist() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** null for an index out of range */
    public AudioItem getItem(int index) {
        // Returns null for an out-of-range index instead of throwing, so callers can pass -1
        // straight from getCurrentIndex().
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        // null when the index is out of range or when the item itself has no uri.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** an index out of range clears the current track (-1) */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track (currentIndex
        // is also -1 then).
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        // null when there is no current track, through getItem's range check.
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Compares with AudioItem.areSame and returns the first match, or -1; syncServicePlaylist
        // falls back to indexOfUri when this finds nothing.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Items whose uri is null are skipped, so a null argument never matches and returns -1.
        for (int i = 0; i < items.size(); i++) {
            String u = items.get(i).uri;
            if (u != null && u.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** the same playlist: the same id (its screen) */
    public boolean isSameAs(Playlist other) {
        // Two distinct playlists whose ids are both null are never the same; only the very same
        // object is.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** the same playlist with the same tracks in the same order */
    public boolean matches(Playlist other) {
        // Cheap checks first: a different id or a different size rejects before any item is
        // compared.
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Items are compared position by position, so the same tracks in another order do not
            // match.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track. Sequential order stops after the last track (index -1) unless
     * repeat is ALL_TRACKS; shuffle picks another track at random. A track that ends under
     * ONE_TRACK repeat plays again.
     */
    public void next(AdvanceReason reason) {
        int size = items.size();
        // With no tracks there is no current track, whatever the reason or mode.
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        // Only a natural end under ONE_TRACK keeps the index; a MANUAL advance still moves on, and
        // so does the case with no current track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With a single track, shuffle falls through to the sequential code, which can stop or
        // wrap.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Picks from size-1 slots when a track is current so the current one can never be
            // picked again; with no current track all slots are possible.
            int next = random.nextInt(isValidIndex(currentIndex) ? size - 1 : size);
            // Shifts picks at or above the current index up by one. Example: size 5, current 2,
            // nextInt(4) gives 0..3, mapped to 0,1,3,4. Shuffle never ends playback on its own.
            currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
            return;
        }
        int next = currentIndex + 1;
        if (next >= size) {
            // Example with 3 tracks, current 2: COMPLETED under OFF or ONE_TRACK gives -1 (stop),
            // while ALL_TRACKS or a MANUAL press wraps to 0. From -1, next is 0.
            next = (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) ? 0 : -1;
        }
        currentIndex = next;
    }

    /** Moves to the previous track; before the first it wraps to the last. */
    public void previous() {
        int size = items.size();
        // As in next(), an empty list clears the current track.
        if (size == 0) {
            currentIndex = -1;
            return;
        }
        // Example with 3 tracks: from 0 or from -1 (none) it goes to 2, and from 2 it goes to 1.
        currentIndex = currentIndex <= 0 ? size - 1 : currentIndex - 1;
    }

    /**
     * Package-private, so only code in this package can add items; there is no matching remove.
     */
    void addItem(AudioItem item) {
        items.add(item);
    }

    /** The static hook the screens call before merging playlists; nothing to check. */
    public static void checkState() {
    }

    /**
     * Whether the screen's list needs the PlaylistManager: true when any of its track types is
     * "playlist" (an M3U list on a server, expanded on a worker thread).
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // Reads the arrays at call time, so it costs resource lookups but no network.
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Walks only the pairs present in both arrays; a type with no matching file entry is
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromTypeName(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * org.json's put drops a key whose value is null, so absent fields are simply missing from the
     * file, and fromJson's optString(key, null) turns them back into null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("title", title);
        o.put("description", description);
        o.put("author", author);
        o.put("album", album);
        o.put("artist", artist);
        o.put("artwork", artwork);
        o.put("imageUrl", imageUrl);
        o.put("link", link);
        o.put("category", category);
        o.put("folder", folder);
        o.put("source", source.name());
        o.put("shuffleMode", shuffleMode.name());
        o.put("repeatMode", repeatMode.name());
        // currentIndex is stored but fromJson range-checks it again after the tracks are read.
        o.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        // Only uri, title, description, type, album, artist and year are kept per track.
        for (AudioItem item : items) {
            JSONObject t = new JSONObject();
            t.put("uri", item.uri);
            t.put("title", item.title);
            t.put("description", item.description);
            // The type is stored by its type name, so fromJson can map it back with
            // AudioItem.Type.fromTypeName.
            t.put("type", item.type.getTypeName());
            t.put("album", item.album);
            t.put("artist", item.artist);
            t.put("year", item.year);
            tracks.put(t);
        }
        o.put("tracks", tracks);
        return o;
    }

    /**
     * Throws JSONException when "tracks" is missing, and IllegalArgumentException from valueOf for
     * an unknown enum name; PlaylistLoader.load turns both into an IOException.
     */
    static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = o.optString("id", null);
        p.name = o.optString("name", null);
        p.title = o.optString("title", null);
        p.description = o.optString("description", null);
        p.author = o.optString("author", null);
        p.album = o.optString("album", null);
        p.artist = o.optString("artist", null);
        p.artwork = o.optString("artwork", null);
        p.imageUrl = o.optString("imageUrl", null);
        p.link = o.optString("link", null);
        p.category = o.optString("category", null);
        p.folder = o.optString("folder", null);
        p.source = PlaylistSource.valueOf(o.optString("source", PlaylistSource.AUTOMATIC.name()));
        p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
        // getJSONArray rather than optJSONArray: a file without a track list is rejected, not read
        // as an empty playlist.
        JSONArray tracks = o.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                    t.optString("description", null), AudioItem.Type.fromTypeName(t.optString("type", null)));
            item.album = t.optString("album", null);
            item.artist = t.optString("artist", null);
            item.year = t.optString("year", null);
            p.items.add(item);
        }
        // Set after the items are added, so the stored index is checked against the loaded track
        // count; an index out of range becomes -1.
        p.setCurrentIndex(o.optInt("currentIndex", -1));
        return p;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder ({"timestamp": saved time,
     * "playlist": {..., "tracks": [...]}}). A cancelled loader stays CANCELLED.
     */
    public static class PlaylistLoader {
        /**
         * begin() moves any state except CANCELLED to RUNNING, so one loader can run several loads
         * or saves in a row.
         */
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a state written on one thread is seen by another; nothing in this class sets
         * CANCELLED, callers assign it directly.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** when the file was saved (ms since the epoch) */
        public long timestamp;
        /**
         * Set by the constructor for saving, and replaced only when a load succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException when the file is not there; IOException when it is unreadable */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns quietly without throwing and without touching the file.
            if (!begin()) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            // Checked before opening so a missing file is reported as FileNotFoundException, which
            // the catch blocks below never see.
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            try (InputStream in = new FileInputStream(file)) {
                JSONObject o = new JSONObject(readAll(in));
                Playlist p = fromJson(o.getJSONObject("playlist"));
                // Falls back to the file's modification time when the JSON has no "timestamp".
                long time = o.optLong("timestamp", file.lastModified());
                // Cancellation during parsing drops the result: the state stays CANCELLED and the
                // old playlist and timestamp are kept.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                playlist = p;
                timestamp = time;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            // Saving needs a playlist, so a loader made with the no-argument constructor can only
            // load until a load has succeeded.
            if (playlist == null) {
                state = LoaderState.FAILED;
                throw new IOException("No playlist to save");
            }
            File file = context.getFileStreamPath(filename);
            // The JSON goes to "<name>.tmp" first and is renamed over the target only when fully
            // written, so a failed write leaves the previous file in place.
            File tmp = new File(file.getPath() + ".tmp");
            try {
                long now = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", now);
                // toJson runs before the temporary file is opened, so a JSONException never leaves
                // a partial file behind.
                o.put("playlist", playlist.toJson());
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    // Written as UTF-8 to match the UTF-8 decoding in readAll.
                    out.write(o.toString().getBytes("UTF-8"));
                }
                // renameTo reports failure by returning false; turning that into an IOException
                // sends it to the cleanup below.
                if (!tmp.renameTo(file)) {
                    throw new IOException("Cannot write " + file.getPath());
                }
                timestamp = now;
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                // Deletes the temporary file on any I/O failure, including the failed rename.
                state = LoaderState.FAILED;
                tmp.delete();
                throw e;
            }
        }

        /**
         * The single gate for load and save; its only refusal is the CANCELLED state.
         */
        private boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /** the loaded playlist, null before a successful load */
        public Playlist getPlaylist(Context context) {
            // The context is not used; this returns whatever playlist the loader holds, which may
            // be the one given to the constructor.
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a Playlist from the four track arrays (files, titles, descriptions, types). Entries
     * of type "playlist" are station addresses on a server (an M3U or PLS list, or the stream
     * itself): expand() resolves each into its live streams. Other entries become one AudioItem
     * each.
     */
    public static class PlaylistExpander {
        /**
         * Per-request limits for each station address; a station that does not answer in time adds
         * no items.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        /**
         * There is no failure state: a station that cannot be reached just adds nothing, and the
         * expansion still ends as DONE.
         */
        private enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public String album;
        public String artist;
        public String artwork;
        public String imageUrl;
        public String link;
        public String category;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** entries expanded before the new ones */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * Volatile so that cancel() called from another thread stops the loops in expand() and
         * resolveStation().
         */
        private volatile State state = State.PENDING;
        /**
         * Rebuilt from scratch on every expand(); build() copies it, so a later rebuild does not
         * change a playlist that was already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /** id is the screen's class name */
        public PlaylistExpander(Context context) {
            // The id is the class name of the given context, which isSameAs then uses to recognise
            // the same screen.
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** adds the tracks of the four array resources */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            // Reads all four arrays and expands them at once, so the call may do network work when
            // any type is expandable.
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds the entries of the given arrays after those already in files/titles/descriptions/
         * trackTypes. Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions,
                                       String[] newTrackTypes) {
            // Cancellation is final: once cancelled, later calls add nothing and return at once.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // concat never returns null, so the loop below can rely on files being present.
            files = concat(files, newFiles);
            titles = concat(titles, newTitles);
            descriptions = concat(descriptions, newDescriptions);
            trackTypes = concat(trackTypes, newTrackTypes);
            // Every call resolves all entries again, old ones included. Example: expanding 2 files
            // and then 1 more resolves 3 entries on the second call.
            items.clear();
            // The loop runs over files; at() gives null for titles, descriptions or types that are
            // shorter.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                String entryTitle = at(titles, i);
                String entryDescription = at(descriptions, i);
                AudioItem.Type type = AudioItem.Type.fromTypeName(at(trackTypes, i));
                if (type.isExpandable()) {
                    // A station can add zero, one or many items, so item positions do not line up
                    // with entry positions.
                    items.addAll(resolveStation(files[i], entryTitle, entryDescription));
                } else {
                    items.add(new AudioItem(files[i], entryTitle, entryDescription, type));
                }
            }
            // A cancelled run keeps whatever items it resolved before stopping, and its state
            // stays CANCELLED.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The arrays are shared with the new playlist by reference, while the item list is copied;
         * build() before any expand() gives an empty playlist.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.description = description;
            p.author = author;
            p.album = album;
            p.artist = artist;
            p.artwork = artwork;
            p.imageUrl = imageUrl;
            p.link = link;
            p.category = category;
            p.folder = folder;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.files = files;
            p.titles = titles;
            p.descriptions = descriptions;
            p.trackTypes = trackTypes;
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            // There is no reset, so a cancelled expander must be replaced by a new one.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Resolves a station address: an M3U or PLS list gives its streams (titles from #EXTINF or
         * TitleN, else the entry's title); an address that answers with audio is the stream
         * itself. An unreachable address or any other answer adds nothing; the other entries
         * still make the playlist.
         */
        private List<AudioItem> resolveStation(String url, String entryTitle, String entryDescription) {
            List<AudioItem> result = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                // A URL that cannot be parsed, or a connection failure, ends in the IOException
                // handler and returns whatever was collected so far.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Any answer other than 200 gives no items; redirects are left to
                // HttpURLConnection's own handling.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return result;
                }
                String contentType = connection.getContentType();
                contentType = contentType != null ? contentType.toLowerCase() : "";
                // Only the path is tested, so a query string after ".m3u" or ".pls" does not hide
                // the extension. Both the path and the content type are lowercased first.
                String path = new URL(url).getPath().toLowerCase();
                boolean list = contentType.contains("mpegurl") || contentType.contains("scpls")
                        || path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
                if (!list) {
                    if (contentType.startsWith("audio/") || contentType.startsWith("application/ogg")) {
                        result.add(new AudioItem(url, entryTitle, entryDescription, AudioItem.Type.LIVE_STREAM));
                    }
                    return result;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> plsFiles = new ArrayList<>();
                List<String> plsTitles = new ArrayList<>();
                String line;
                String extTitle = null;
                // Cancellation stops reading here, but the PLS entries already collected are still
                // added below.
                while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title after the first comma of #EXTINF belongs to the next URL line
                        // only; an #EXTINF with no comma leaves no title, so the entry's title is
                        // used instead.
                        extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        plsFiles.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
                            && !line.contains("=")) {
                        try {
                            result.add(stream(url, line, extTitle, entryTitle, entryDescription));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        // Resets after each address so a title does not carry over to later lines.
                        extTitle = null;
                    }
                }
                reader.close();
                // PLS streams are added after any M3U streams found in the same answer.
                for (int i = 0; i < plsFiles.size(); i++) {
                    try {
                        result.add(stream(url, plsFiles.get(i), i < plsTitles.size() ? plsTitles.get(i) : null,
                                entryTitle, entryDescription));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // disconnect runs on every path, including the early returns and the IOException
                // handler.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        private static AudioItem stream(String listUrl, String entry, String listTitle, String entryTitle,
                                        String entryDescription) throws IOException {
            // An empty list title also falls back to the entry title from the resources.
            String t = listTitle != null && !listTitle.isEmpty() ? listTitle : entryTitle;
            return new AudioItem(new URL(new URL(listUrl), entry).toString(), t, entryDescription,
                    AudioItem.Type.LIVE_STREAM);
        }

        private static String at(String[] array, int i) {
            // Null-safe and range-safe, so parallel arrays shorter than files give null instead of
            // throwing.
            return array != null && i < array.length ? array[i] : null;
        }

        private static String[] concat(String[] a, String[] b) {
            // Never returns null: a null first array gives the second one, or an empty array when
            // both are null.
            if (a == null) {
                return b != null ? b : new String[0];
            }
            if (b == null) {
                return a;
            }
            // Example: a of length 2 and b of length 1 give a new array of length 3 with b's entry
            // at position 2.
            String[] r = new String[a.length + b.length];
            System.arraycopy(a, 0, r, 0, a.length);
            System.arraycopy(b, 0, r, a.length, b.length);
            return r;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until read() returns -1; the bytes are decoded only at the end, so UTF-8
        // characters split across two reads stay whole.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}

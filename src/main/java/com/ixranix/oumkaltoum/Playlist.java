package com.ixranix.oumkaltoum;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks, with its current index, its play order and its shuffle and repeat
 * modes. Instances come from PlaylistExpander.build() and PlaylistLoader.getPlaylist().
 */
public class Playlist extends PlaylistInfo {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /** MANUAL: next/previous asked for; COMPLETED: the current track has played to its end. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The owner: class name of the screen that built this playlist. */
    public String id;

    /** Assets folder that asset tracks are relative to. */
    public String folder;

    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;

    private int currentIndex = -1;

    /** Play order while shuffled: indices into items, built by shuffle(). */
    private int[] shuffleOrder;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes a valid index or -1; other values are ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String urlAt(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The previous track in play order. */
    public void previous() {
        step(-1, AdvanceReason.MANUAL);
    }

    /** The next track in play order. */
    public void advance(AdvanceReason reason) {
        step(1, reason);
    }

    /**
     * Moves the current index along the play order (the shuffle order while shuffleMode is
     * SHUFFLE). A completed track stays current under ONE_TRACK. Past either end, ALL_TRACKS and
     * ONE_TRACK wrap around; OFF keeps the end track on a MANUAL move and ends the playlist (-1)
     * when it is COMPLETED. From no current track, forward starts at the first track, back at the
     * last.
     */
    private void step(int direction, AdvanceReason reason) {
        final int count = size();
        if (count == 0 || (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))) {
            return;
        }
        final int[] order = playOrder();
        int position = direction > 0 ? -1 : count;
        for (int p = 0; p < count; p++) {
            if (order[p] == currentIndex) {
                position = p;
            }
        }
        position += direction;
        if (position < 0 || position >= count) {
            if (repeatMode == null || repeatMode == RepeatMode.OFF) {
                if (reason != AdvanceReason.MANUAL) {
                    currentIndex = -1;
                }
                return;
            }
            position = (position + count) % count;
        }
        currentIndex = order[position];
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        final int[] order = new int[size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /** A new random play order; the display order stays. */
    public void shuffle() {
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, new Random());
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** The same playlist (same owner), even another instance holding other items. */
    public boolean matches(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        final int[] mine = playOrder(), theirs = other.playOrder();
        for (int p = 0; p < mine.length; p++) {
            if (!AudioItem.areSame(getItem(mine[p]), other.getItem(theirs[p]))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the tracks include an entry that the playlist manager must expand (README). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesRes), files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioStreamSource.forType(types[i]) == AudioStreamSource.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen syncs its playlist with the service's; there is nothing to prepare. */
    public static void prepare() {
    }

    /**
     * Builds a playlist from track arrays (index i = one track). The screens build templates with
     * it and the playlist managers expand them: a PLAYLIST entry is replaced by the tracks of the
     * remote playlist file (M3U) it names. The expansion can be cancelled from another thread.
     */
    public static class PlaylistExpander extends PlaylistInfo {

        /** Folders of the playlists built so far, by owner: a manager's expander gets only the id. */
        private static final Map<String, String> folders = Collections.synchronizedMap(new HashMap<String, String>());

        /** The owner, Playlist.id */
        public String activityClassName;

        /** The assets folder, Playlist.folder */
        public String key;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.activityClassName = id;
            this.title = title;
            this.key = folders.get(id);
            this.loadMode = LoadMode.AUTOMATIC;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds the tracks, fetching the remote playlist files; stops between steps once cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    final AudioStreamSource source = AudioStreamSource.forType(types[i]);
                    if (source == AudioStreamSource.PLAYLIST) {
                        fetch(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source, null, null, null));
                    }
                }
                setState(PlaylistLoader.LoaderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** Adds the entries of an M3U file; an entry of length -1 is a live stream. */
        private void fetch(String playlistUrl, String description) throws IOException {
            final URL base = new URL(playlistUrl);
            final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(playlistUrl + ": HTTP " + connection.getResponseCode());
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line, title = null;
                boolean live = false;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        live = line.substring(8, line.indexOf(',')).trim().equals("-1");
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(), title != null ? title : line, description,
                                live ? AudioStreamSource.LIVE : AudioStreamSource.REMOTE, null, null, null));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null if the expansion failed. Works with no tracks (a template). */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            if (activityClassName != null && key != null) {
                folders.put(activityClassName, key);
            }
            final Playlist playlist = new Playlist(activityClassName, key, new ArrayList<AudioItem>(items));
            playlist.copyInfo(this);
            setState(PlaylistLoader.LoaderState.DONE);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
     * was saved. A load can be cancelled from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;

        /** When the loaded file was saved, in epoch milliseconds. */
        public long timestamp;

        private final Playlist playlist;

        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; content that is no playlist fails the loader. */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                    setState(LoaderState.DONE);
                }
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        /** The playlist that load() read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject item = array.getJSONObject(i);
                    list.add(new AudioItem(item.getString("url"), string(item, "title"), string(item, "description"),
                            AudioStreamSource.valueOf(item.getString("type")), string(item, "artist"),
                            string(item, "album"), string(item, "year")));
                }
                final Playlist ret = new Playlist(string(json, "id"), string(json, "folder"), list);
                ret.title = string(json, "title");
                ret.loadMode = json.isNull("loadMode") ? null : LoadMode.valueOf(json.getString("loadMode"));
                ret.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                ret.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray values = json.getJSONArray("metadata");
                final String[] metadata = new String[values.length()];
                for (int i = 0; i < metadata.length; i++) {
                    metadata[i] = values.isNull(i) ? null : values.getString(i);
                }
                ret.setMetadataValues(metadata);
                return ret;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                final JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                out.put("title", playlist.title);
                out.put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("metadata", new JSONArray(Arrays.asList(playlist.metadataValues())));
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject o = new JSONObject();
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.source.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    array.put(o);
                }
                out.put("items", array);
                final OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static String string(JSONObject o, String name) throws JSONException {
            return o.isNull(name) ? null : o.getString(name);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was read but holds no playlist. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void setState(LoaderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }
    }
}

/**
 * What a Playlist and its PlaylistExpander both carry: the title, the modes and the metadata that
 * the playlist managers copy from a playlist to the expander of its expansion.
 */
abstract class PlaylistInfo {

    public String title;
    public Playlist.LoadMode loadMode;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    public String description, language, author, version, creator, info, annotation, image, startDate, endDate,
            maxSeq, source, category, baseUrl, album, artist, artwork, metadata, settings, attributes, extras, url,
            iconUrl, genre, mode, order, position, year, imageUrl;

    String[] metadataValues() {
        return new String[] {description, language, author, version, creator, info, annotation, image, startDate,
                endDate, maxSeq, source, category, baseUrl, album, artist, artwork, metadata, settings, attributes,
                extras, url, iconUrl, genre, mode, order, position, year, imageUrl};
    }

    void setMetadataValues(String[] v) {
        description = v[0]; language = v[1]; author = v[2]; version = v[3]; creator = v[4]; info = v[5];
        annotation = v[6]; image = v[7]; startDate = v[8]; endDate = v[9]; maxSeq = v[10]; source = v[11];
        category = v[12]; baseUrl = v[13]; album = v[14]; artist = v[15]; artwork = v[16]; metadata = v[17];
        settings = v[18]; attributes = v[19]; extras = v[20]; url = v[21]; iconUrl = v[22]; genre = v[23];
        mode = v[24]; order = v[25]; position = v[26]; year = v[27]; imageUrl = v[28];
    }

    void copyInfo(PlaylistInfo other) {
        title = other.title;
        loadMode = other.loadMode;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        setMetadataValues(other.metadataValues());
    }
}

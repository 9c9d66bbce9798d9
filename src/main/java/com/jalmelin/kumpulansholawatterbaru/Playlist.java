package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, in play order, with a cursor on the current track. The
 * screen and AudioService share one instance on the main thread.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionPolicy { AUTOMATIC }

    /** Why the cursor moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Class name of the screen that owns the playlist. */
    public String id;
    /** Asset folder of the playlist's bundled tracks. */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String category;
    public String image;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpansionPolicy expansionPolicy = ExpansionPolicy.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The playing order of the track indexes once shuffled; null until then. */
    private List<Integer> order;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null if there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current track's index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Moves the cursor to index; an index out of range is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameInstance(Object other) {
        return other == this;
    }

    /** The same playlist (same owner id), maybe another instance or order. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order, and the same playing order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size() || (order == null ? other.order != null : !order.equals(other.order))) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the tracks a random playing order that starts with the current track. The tracks keep
     * their places in the list, so an index names the same track on the screen and in the service.
     */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** Plays in the shuffled order: shuffle is on and the order covers the tracks. */
    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size();
    }

    /** The current track's place in the playing order, -1 for none. */
    private int position() {
        return isShuffled() ? order.indexOf(currentIndex) : currentIndex;
    }

    /** The current track is the last one of the playing order. */
    public boolean isLast() {
        return position() >= items.size() - 1;
    }

    /**
     * Moves the cursor to the next track of the playing order, wrapping at the end. A completed
     * track stays current when the repeat mode is ONE_TRACK. With shuffle on and no order yet
     * (a playlist loaded with shuffle on) an order is made first.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty() || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex >= 0)) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) {
            shuffle();
        }
        int next = (position() + 1) % items.size();
        currentIndex = isShuffled() ? order.get(next) : next;
    }

    /** Moves the cursor to the previous track of the playing order, wrapping at the start. */
    public void previous() {
        if (!items.isEmpty()) {
            int previous = (position() <= 0 ? items.size() : position()) - 1;
            currentIndex = isShuffled() ? order.get(previous) : previous;
        }
    }

    /** True when a track of the arrays is a remote playlist that must be fetched to be listed. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before the screens compare their playlist with the service's; nothing to check. */
    public static void validate() {
    }

    /**
     * Builds a playlist: from the screen's four string arrays at once (fromResources), or on a
     * worker thread with remote playlist entries fetched and expanded into their tracks
     * (addTracks), which a cancel stops between entries.
     */
    public static class PlaylistExpander {
        private static final String TAG = "PlaylistExpander";

        public String id;
        public String folder;
        public String title;
        public String description;
        public String author;
        public String category;
        public String image;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public ExpansionPolicy expansionPolicy = ExpansionPolicy.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** For the screen given: the playlist's id is the screen's class name. */
        public PlaylistExpander(Context context) {
            id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds one track per entry of the four arrays, as they stand (no fetching). */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            String[] f = context.getResources().getStringArray(files);
            String[] t = context.getResources().getStringArray(titles);
            String[] d = context.getResources().getStringArray(descriptions);
            String[] k = context.getResources().getStringArray(types);
            for (int i = 0; i < f.length; i++) {
                add(f, t, d, k, i);
            }
            return this;
        }

        /**
         * Adds one track per entry; a remote playlist entry is fetched and its tracks are added
         * in its place (an entry that can't be fetched is left out).
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.RUNNING;
                }
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (AudioItem.TrackType.parse(at(types, i), files[i]) != AudioItem.TrackType.PLAYLIST) {
                    add(files, titles, descriptions, types, i);
                    continue;
                }
                try {
                    fetch(files[i]);
                } catch (IOException e) {
                    Log.w(TAG, "Could not fetch playlist " + files[i], e);
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** Reads an M3U playlist: one URL a line, titled by the #EXTINF line before it. */
        private void fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.startsWith("#EXTINF:-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A length of -1 marks a live stream.
                        items.add(new AudioItem(line, title != null ? title : line, "",
                                AudioItem.TrackType.parse(live ? "STREAM" : null, line), "", "", ""));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.TrackType.parse(at(types, i), files[i]), "", "", ""));
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.expansionPolicy = expansionPolicy;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's private files. The file's
     * age is its last-modified time.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last written (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException if there is none, state FAILED if it is not a playlist. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            DataInputStream in = new DataInputStream(context.openFileInput(filename));
            byte[] data = new byte[(int) file.length()];
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            timestamp = file.lastModified();
            try {
                json = new JSONObject(new String(data, "UTF-8"));
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                Log.w("PlaylistLoader", "Not a playlist: " + filename, e);
                state = LoaderState.FAILED;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.folder = json.optString("folder", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.image = json.optString("image", null);
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                p.items.add(new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
                        AudioItem.TrackType.valueOf(o.optString("type")), o.optString("artist"),
                        o.optString("album"), o.optString("year")));
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            JSONObject o = new JSONObject();
            try {
                o.put("id", playlist.id).put("folder", playlist.folder).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("image", playlist.image)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", array);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(o.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}

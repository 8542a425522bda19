/*
 * Holds an ordered track list, the index of the current track, the shuffle and repeat modes and a
 * shuffle permutation, and steps through the list with next and previous in list or shuffle order.
 * PlaylistExpander gathers tracks from parallel string arrays and builds a new playlist that is
 * already shuffled and set to its first track. PlaylistStore writes a playlist with a save
 * timestamp to a private JSON file and reads it back. The Playlist constructor that takes a store
 * copies the loaded playlist's fields and shares its lists. Both helpers keep a volatile state
 * that can be set to CANCELLED, and their loops check it at each step.
 */
package com.music.mankirtaulakhsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current track, shuffle order and play modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationMode { AUTOMATIC, MANUAL }

    /** MANUAL is a user's next or previous; AUTOMATIC is the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    String id;
    String name;
    String title;
    String subtitle;
    String description;
    String artwork;
    String ownerClassName;
    /** The assets folder of the playlist's bundled tracks. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    CreationMode creationMode = CreationMode.AUTOMATIC;
    PlaylistExpander.Source source = PlaylistExpander.Source.RESOURCES;
    ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /** A permutation of the item indexes, played in this order while shuffling. */
    ArrayList<Integer> shuffleOrder = new ArrayList<Integer>();
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means there is no current track; an empty playlist keeps it, since setCurrentIndex
     * ignores indexes out of range.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Takes its fields from the store's playlist, so a load must have succeeded first or
     * store.playlist is null; items and shuffleOrder end up as the same list objects, not copies.
     */
    Playlist(PlaylistStore store, Context context) {
        Playlist stored = store.playlist;
        id = stored.id;
        name = stored.name;
        title = stored.title;
        subtitle = stored.subtitle;
        description = stored.description;
        artwork = stored.artwork;
        ownerClassName = stored.ownerClassName;
        folder = stored.folder;
        shuffleMode = stored.shuffleMode;
        repeatMode = stored.repeatMode;
        creationMode = stored.creationMode;
        source = stored.source;
        items = stored.items;
        shuffleOrder = stored.shuffleOrder;
        currentIndex = stored.currentIndex;
    }

    /**
     * True when the activity's track list holds a remote track, so the list is worth expanding
     * and keeping in a file.
     */
    static boolean isExpandable(Context context) {
        // One http or https entry is enough; a list of only bundled file names gives false.
        for (String file : context.getResources().getStringArray(R.array.Audio465448_track_files)) {
            if (AudioItem.isRemote(file)) {
                return true;
            }
        }
        return false;
    }

    /** Called before two playlists are compared field by field; the fields need no preparation. */
    static void prepareComparison() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range, which includes any index on an empty list, leaves the current track
     * unchanged.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A null id matches nothing, not even another null id.
     */
    boolean hasSameId(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** Makes a new random play order of all the items. */
    void shuffle() {
        // Builds a new list rather than reordering the old one; three items give 0, 1, 2 in a
        // random order such as 2, 0, 1.
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** The play order: the shuffle order while shuffling, else the list order. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Items added or removed since the last shuffle leave the permutation the wrong size,
            // for example 3 entries for 4 items, so a new one is made; a null order is replaced
            // the same way.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In list order each position holds its own index, and the list is built anew on each
        // call.
        ArrayList<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it, and
     * past the last track only ALL_TRACKS (or a user's next) wraps to the first. Returns false
     * when there is no next track.
     */
    boolean next(AdvanceMode advanceMode) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the same track only at the end of a track; a user's next still moves
        // on.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        // A current index missing from the order, such as -1, gives indexOf -1 and so position 0,
        // the first track in play order.
        int position = order.indexOf(currentIndex) + 1;
        // With order 2, 0, 1 and current track 1, position is 3: at the end of a track without
        // ALL_TRACKS this returns false and leaves the index, otherwise it wraps to order[0],
        // which is track 2.
        if (position >= order.size()) {
            if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = order();
        // With order 2, 0, 1 at track 2 this gives -1 and wraps to track 1; an index missing from
        // the order gives -2 and also lands on the last position. Repeat mode plays no part here.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /** Builds playlists from the track arrays. */
    static class PlaylistExpander {
        /**
         * RESOURCES is the default; addTracks switches the source to EXPANDED.
         */
        enum Source { RESOURCES, EXPANDED }

        enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so a cancel made on another thread is seen by the checks in setTracks and
         * addTracks.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        String id;
        String name;
        String title;
        String subtitle;
        String description;
        String artwork;
        String ownerClassName;
        String folder;
        CreationMode creationMode = CreationMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        Source source = Source.RESOURCES;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The id stays null, so build keeps the folder only if one is set.
         */
        PlaylistExpander(Context owner) {
            name = owner.getClass().getSimpleName();
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Adds one item a track; the four arrays are read in step. */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel stops the loop at its next check, and the items added so far are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter title, description or type arrays give empty strings for the missing
                // entries; the files array alone sets the count.
                items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "",
                        AudioItem.Type.fromString((i < types.length) ? types[i] : "", files[i])));
            }
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // A cancel before the call changes nothing. A cancel partway leaves the state
            // CANCELLED, the source already EXPANDED and only some of the tracks added.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
                source = Source.EXPANDED;
                setTracks(files, titles, descriptions, types);
                if (!isCancelled()) {
                    state = ExpanderState.FINISHED;
                }
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.ownerClassName = ownerClassName;
            // Bundled tracks sit in the assets folder named after the owner: the id's first part.
            playlist.folder = (folder != null || id == null) ? folder : id.split("/")[0];
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.source = source;
            // The playlist gets its own copy of the items, so tracks added to the expander later
            // do not reach it.
            playlist.items = new ArrayList<AudioItem>(items);
            // The shuffle runs even in SEQUENTIAL mode, so a permutation matching the items
            // already exists when shuffling is switched on. For an empty list setCurrentIndex(0)
            // does nothing, and the index stays -1.
            playlist.shuffle();
            playlist.setCurrentIndex(0);
            return playlist;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's files folder. */
    static class PlaylistStore {
        enum StoreState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile StoreState state = StoreState.IDLE;
        /** When the stored playlist was saved, in ms since the epoch. */
        long timestamp;
        Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /** Throws FileNotFoundException when no file was saved, IOException when it can't be read. */
        void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException before any reading when no file exists,
            // and the state then stays LOADING.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                // readLine drops line breaks, which the JSON does not need. A cancel stops the
                // reading, and the check below returns without touching playlist or timestamp.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line);
                }
            } finally {
                reader.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // A key the file lacks loads as null here; org.json's put leaves out keys whose
                // value is null, so fields saved as null come back as null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.folder = json.optString("folder", null);
                // Modes, source, items, shuffleOrder, currentIndex and timestamp are required. A
                // missing key throws JSONException and an unknown enum name throws
                // IllegalArgumentException; the catch below turns both into an IOException.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.creationMode = CreationMode.valueOf(json.getString("creationMode"));
                loaded.source = PlaylistExpander.Source.valueOf(json.getString("source"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.getString("uri"),
                            item.optString("title"), item.optString("description"),
                            AudioItem.Type.valueOf(item.getString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.category = item.optString("category", null);
                    audioItem.site = item.optString("site", null);
                    loaded.items.add(audioItem);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // The playlist and the LOADED state are set only after every field has parsed, so
                // a failure leaves the previously loaded playlist in place.
                playlist = loaded;
                state = StoreState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        /**
         * Needs a non-null playlist with non-null modes, source and item types, because their
         * names are written unconditionally.
         */
        void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("subtitle", playlist.subtitle);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("creationMode", playlist.creationMode.name());
                json.put("source", playlist.source.name());
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("category", audioItem.category);
                    item.put("site", audioItem.site);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                // The shuffle order is written as it is, even if its size no longer matches the
                // items; order() rebuilds a mismatched one the next time it is used while
                // shuffling.
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("currentIndex", playlist.currentIndex);
                // The timestamp is set before the file is written, so it holds the new time even
                // if the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = StoreState.SAVED;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }
    }
}

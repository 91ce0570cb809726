/*
 * Keeps tracks in items and moves a current index through them, either directly or, in shuffle
 * mode, through shuffleOrder, which maps play positions to item indices. The private helpers
 * positionOf and indexAt convert between the two and rebuild the order when its size no longer
 * matches; repair checks the order more strictly after a load. Builder makes a playlist from
 * resource arrays, and Expander fills one on a worker thread that can be cancelled. Serializer
 * writes the fields as JSON and hands the parsed object to the loading constructor. A current
 * index is either -1 or a valid item index.
 */
package com.rennono.baby.crying.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current position, the play order and the repeat rule. Asset
 * tracks are files under the playlist's folder in the app's assets.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a user's next or previous; TRACK_COMPLETED is the end of a track, which repeats a
     * single track in ONE_TRACK mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id, name, title, folder, description, artwork, category, author;
    /**
     * Index order of the tracks; getItem and currentIndex refer to positions in this list.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The play order in shuffle mode: shuffleOrder.get(position) is an index into items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public Builder.Source sourceType = Builder.Source.RESOURCES;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex and repair keep any other value inside items.
     */
    private int currentIndex = -1;

    /**
     * Every text field starts as an empty string rather than null, and folder comes from the name.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(name);
        this.title = "";
        this.description = "";
        this.artwork = "";
        this.category = "";
        this.author = "";
    }

    /**
     * A playlist read back by the serializer. The app's name stands in for a missing title.
     */
    public Playlist(Serializer loader, Context context) {
        // optString yields an empty string for a missing id or name.
        this(loader.json.optString("id"), loader.json.optString("name"));
        final JSONObject json = loader.json;
        title = json.optString("title", "");
        if (title.length() == 0)
            title = appName(context);
        // A stored folder wins; the one derived from the name stays only when the key is missing.
        folder = json.optString("folder", folder);
        description = json.optString("description", "");
        artwork = json.optString("artwork", "");
        category = json.optString("category", "");
        author = json.optString("author", "");
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, so a
        // stored mode must match the current enum.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        updateMode = UpdateMode.valueOf(json.optString("updateMode", updateMode.name()));
        sourceType = Builder.Source.valueOf(json.optString("sourceType", sourceType.name()));
        JSONArray jsonItems = json.optJSONArray("items");
        for (int i = 0; (jsonItems != null) && (i < jsonItems.length()); ++i) {
            JSONObject jsonItem = jsonItems.optJSONObject(i);
            // An entry without a type is read as REMOTE.
            AudioItem item = new AudioItem(jsonItem.optString("uri"), jsonItem.optString("title"), jsonItem.optString("description"), AudioItem.Type.valueOf(jsonItem.optString("type", AudioItem.Type.REMOTE.name())));
            item.album = jsonItem.optString("album", "");
            item.artist = jsonItem.optString("artist", "");
            item.genre = jsonItem.optString("genre", "");
            items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        for (int i = 0; (order != null) && (i < order.length()); ++i)
            shuffleOrder.add(order.optInt(i));
        // Must follow the item loop: setCurrentIndex ignores an index that items do not yet cover,
        // so reading it earlier would always drop it.
        setCurrentIndex(json.optInt("currentIndex", -1));
        // Runs last, so a stored order that does not match the loaded items is replaced before
        // use.
        repair();
    }

    /**
     * "Audio98622/playlist_0" keeps its tracks in the assets folder "Audio98622"; a name without a
     * slash uses the assets root.
     */
    private static String folderOf(String name) {
        // Because slash must be above 0, a leading slash also gives the root: "/x" yields an empty
        // folder, as does a null name.
        int slash = (name != null) ? name.indexOf('/') : -1;
        return (slash > 0) ? name.substring(0, slash) : "";
    }

    private static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * A playlist that holds remote files or live streams can change, so it is kept in a file and
     * refreshed; one made only of assets is built from the resources each time.
     */
    public static boolean isExpandable(Context context) {
        // One non-asset type among the track types is enough; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio98622_track_types)) {
            if (AudioItem.Type.parse(type) != AudioItem.Type.ASSET)
                return true;
        }
        return false;
    }

    /**
     * Repairs the playlist that the manager holds: a play order that no longer covers the items is
     * made again, and a current index outside the items is dropped.
     */
    public static void checkIntegrity() {
        Playlist current = Audio98622_PlaylistManager.getCurrentPlaylist();
        if (current != null)
            current.repair();
    }

    private void repair() {
        if (items == null)
            items = new ArrayList<>();
        // Valid means a permutation: the same size as items and containing every index. With three
        // items, [0, 2, 2] has the right size but lacks 1, so it is rebuilt.
        boolean orderValid = (shuffleOrder != null) && (shuffleOrder.size() == items.size());
        for (int i = 0; orderValid && (i < items.size()); ++i)
            orderValid = shuffleOrder.contains(i);
        if (!orderValid) {
            // Sequential play never reads the order, so outside shuffle mode a bad one is just
            // emptied.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                shuffle();
            else
                shuffleOrder = new ArrayList<>();
        }
        if (!isValidIndex(currentIndex))
            currentIndex = -1;
    }

    /**
     * A new random play order over all items.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        // Counts from getTrackCount, so an empty playlist gets an empty order; Collections.shuffle
        // uses its default random source.
        for (int i = 0; i < getTrackCount(); ++i)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the current track; any other index outside the items is ignored.
     */
    public void setCurrentIndex(int index) {
        // Only -1 may clear; with three items, for example, 3 or -2 leave the current index
        // unchanged.
        if ((index == -1) || isValidIndex(index))
            currentIndex = index;
    }

    /**
     * isValidIndex rejects -1, so a cleared playlist has no current track.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < getTrackCount());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getTrackCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Two objects are the same playlist when they carry the same id, as a reloaded copy does.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Returns whether play order goes through shuffleOrder. As a side effect it builds a new
     * random order when the order's size differs from the item count, for instance after tracks
     * were added. Only the size is checked here; repair checks the contents.
     */
    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        if ((shuffleOrder == null) || (shuffleOrder.size() != getTrackCount()))
            shuffle();
        return true;
    }

    /**
     * Item index to play position; without shuffle the two are the same number.
     */
    private int positionOf(int index) {
        return shuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Play position to item index; with shuffleOrder [2, 0, 1], position 0 plays item 2.
     */
    private int indexAt(int position) {
        return shuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. A completed track is played again in ONE_TRACK mode;
     * past the last track only ALL_TRACKS starts over. Returns false when there is nowhere to go.
     */
    public boolean moveToNext(AdvanceReason reason) {
        final int count = getTrackCount();
        if (count == 0)
            return false;
        // Returns true without moving, so the caller plays the same track again; a MANUAL next in
        // ONE_TRACK mode still advances.
        if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return true;
        // With no current track the first track in play order is chosen. Example: with
        // shuffleOrder [2, 0, 1] and item 0 current, the position is 1, the next position is 2, so
        // item 1 becomes current.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= count) {
            // With three items in sequential order and item 2 current, OFF or ONE_TRACK returns
            // false and leaves item 2 current; ALL_TRACKS goes to item 0.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track only ALL_TRACKS goes round
     * to the last.
     */
    public boolean moveToPrevious() {
        final int count = getTrackCount();
        if (count == 0)
            return false;
        // With no current track position 0 is used, so previous selects the first track instead of
        // failing.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Wraps to the last position in play order, which in shuffle mode need not be the last
            // item.
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a playlist from the parallel resource arrays of an activity.
     */
    public static class Builder {
        /**
         * The only constant, so every built or loaded playlist reports RESOURCES.
         */
        public enum Source { RESOURCES }

        public String name;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The activity that shows the playlist. It makes the id, so two activities can use the same
         * playlist name.
         */
        public String ownerClassName;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Clears first, so a second call replaces rather than appends.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addItems(items, files, titles, descriptions, types, null);
            return this;
        }

        public Playlist build() {
            // Owner "A" and name "p" give the id "A:p"; without an owner the id is just the name.
            Playlist playlist = new Playlist((ownerClassName != null) ? ownerClassName + ":" + name : name, name);
            // The title is always the app's label, not taken from the arrays.
            playlist.title = appName(context);
            playlist.sourceType = source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copies into the playlist's own list, so a later setTracks on this builder leaves a
            // built playlist's list alone.
            playlist.items.addAll(items);
            // The order is made after the items are in, so it covers all of them.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Entry i of each array describes track i; a missing title, description or type is empty. The
     * expander is checked between tracks so that a cancel stops the work.
     */
    private static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types, Expander expander) {
        // files sets the count; a shorter titles, descriptions or types array gives empty strings,
        // so with three files and two titles the third title is empty.
        for (int i = 0; i < files.length; ++i) {
            // On a cancel the tracks added so far stay in the list.
            if ((expander != null) && expander.isCancelled())
                return;
            String title = (titles != null && i < titles.length) ? titles[i] : "";
            String description = (descriptions != null && i < descriptions.length) ? descriptions[i] : "";
            String type = (types != null && i < types.length) ? types[i] : "";
            items.add(new AudioItem(files[i], title, description, AudioItem.Type.parse(type)));
        }
    }

    /**
     * Fills a playlist that is known only by id and name with its tracks, on the manager's worker
     * thread; cancel() may come from another thread.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, COMPLETED, CANCELLED }

        public String description, artwork, category, author;
        /**
         * volatile so that a cancel set on another thread is seen by the worker's next check.
         */
        public volatile State state = State.PENDING;
        private final Playlist playlist;

        public Expander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that came before the work started is not overwritten.
            if (!isCancelled())
                state = State.RUNNING;
            addItems(playlist.items, files, titles, descriptions, types, this);
            return this;
        }

        /**
         * Returns the playlist even after a cancel, possibly with only some tracks, so callers
         * check isCancelled. The title stays empty.
         */
        public Playlist build() {
            playlist.description = (description != null) ? description : "";
            playlist.artwork = (artwork != null) ? artwork : "";
            playlist.category = (category != null) ? category : "";
            playlist.author = (author != null) ? author : "";
            if (!isCancelled())
                state = State.COMPLETED;
            return playlist;
        }
    }

    /**
     * Writes a playlist to, and reads one from, a JSON file in the app's private files, with the
     * time it was saved. The manager may set state to CANCELLED from another thread.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Filled by the Playlist constructor or by a successful load; the loading Playlist
         * constructor reads it, so one of these must come first.
         */
        private JSONObject json;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            json = toJson(playlist);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            final InputStream in = context.openFileInput(filename);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked before each read, so a cancel stops reading within
                // one buffer.
                while (!isCancelled() && ((count = in.read(buffer)) != -1))
                    bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }
            // A cancelled load keeps the CANCELLED state and leaves json and timestamp as they
            // were.
            if (isCancelled())
                return;
            try {
                final JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp, or a missing playlist object, throws
                // JSONException and so ends in FAILED.
                timestamp = loaded.getLong("timestamp");
                json = loaded.getJSONObject("playlist");
                state = State.COMPLETED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The save time is taken before writing, so the same value is stored in the file and
            // left in timestamp.
            timestamp = System.currentTimeMillis();
            final String text;
            try {
                text = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Set only after the stream is closed without error.
            state = State.COMPLETED;
        }

        private static JSONObject toJson(Playlist playlist) {
            final JSONObject json = new JSONObject();
            try {
                // The keys match those the loading constructor reads; currentIndex is written as
                // is, -1 included.
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("category", playlist.category)
                        .put("author", playlist.author).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("updateMode", playlist.updateMode.name())
                        .put("sourceType", playlist.sourceType.name()).put("currentIndex", playlist.currentIndex)
                        .put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("genre", item.genre).put("type", item.type.name()));
                }
                json.put("items", items);
            } catch (JSONException e) {
                // A JSONException here is rethrown unchecked, so toJson declares no exception.
                throw new IllegalStateException(e);
            }
            return json;
        }
    }
}

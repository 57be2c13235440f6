/*
 * Holds a playlist's metadata and tracks, and moves a current index through them in sequential or
 * shuffled order under a repeat mode. The navigation methods synchronize on the instance.
 * PlaylistBuilder assembles tracks from parallel resource arrays, fetching RSS feeds so that their
 * entries replace feed tracks, and build turns the result into a Playlist. Another thread may call
 * cancel to stop a fetch. PlaylistFile writes a Playlist to a JSON file in app-private storage and
 * reads it back, tracking progress in a volatile state that another thread can set to CANCELLED.
 */
package com.prirodex.walii;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index (-1 when none), a play order that shuffle
 * rearranges, and the repeat and shuffle modes that next and previous follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is the user asking for the next track; COMPLETED is the player reaching a track's end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One Random shared by all playlists, used only by shuffle.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String creator;
    public String location;
    public String image;
    public String language;
    public String category;
    public String artwork;
    public String author;
    public String expansionType;
    public String folder;
    public String activityClassName;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Copied at construction and not changed afterwards, so getCount and the item lookups read it
     * without taking the lock.
     */
    private final List<AudioItem> items;
    /** Play order: order[k] is the item index played k-th. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex also maps any out-of-range index to -1.
     */
    private int currentIndex = -1;
    /** Whether order was shuffled; a list whose mode is SHUFFLE gets its order when it first moves. */
    private boolean shuffled;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<AudioItem>(items);
        // Starts as the identity order 0, 1, 2 and so on; it only differs after shuffle.
        this.order = new int[this.items.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

    public int getCount() {
        return this.items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public synchronized int getCurrentIndex() {
        return this.currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        // Guards against -1 so that when nothing is current, index -1 never counts as the current
        // one.
        return index != -1 && index == getCurrentIndex();
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same playlist is the one with the same id; its items may have changed.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * Comparisons need no preparation here: isIdenticalTo reads both lists as they are.
     */
    public static void prepareCompare() {
    }

    /**
     * The same instance, or the same id with the same items in the same order and the same
     * current index.
     */
    public boolean isIdenticalTo(Playlist other) {
        if (other == this) return true;
        // The cheap checks come first (id, size and current index); only then are items compared
        // pair by pair with AudioItem.isSame.
        if (!isSamePlaylist(other) || other.getCount() != getCount() || other.getCurrentIndex() != getCurrentIndex()) return false;
        for (int i = 0; i < getCount(); i++) {
            if (!AudioItem.isSame(this.items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (AudioItem.isSame(this.items.get(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // A null uri matches nothing.
            if (uri != null && uri.equals(this.items.get(i).uri)) return i;
        }
        return -1;
    }

    public synchronized boolean hasSameOrder(Playlist other) {
        if (other == this) return true;
        if (other == null) return false;
        // Both locks are held, this one first, so neither order can be reshuffled during the
        // compare.
        synchronized (other) {
            return java.util.Arrays.equals(this.order, other.order);
        }
    }

    /**
     * A new random play order. The current track, if any, is played first.
     */
    public synchronized void shuffle() {
        // Collects every item index except the current one; with currentIndex -1 that is all of
        // them.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            if (i != this.currentIndex) rest.add(i);
        }
        Collections.shuffle(rest, random);
        int k = 0;
        // With 4 items and current index 2, order becomes 2 followed by 0, 1 and 3 in random
        // order, so the playing track holds place 0.
        if (this.currentIndex != -1) this.order[k++] = this.currentIndex;
        for (int i : rest) this.order[k++] = i;
        this.shuffled = true;
    }

    private int position(int index) {
        // Maps an item index to its place in play order; sequential order is the identity, so no
        // search is needed.
        if (this.shuffleMode == ShuffleMode.SEQUENTIAL) return index;
        for (int k = 0; k < this.order.length; k++) {
            if (this.order[k] == index) return k;
        }
        return -1;
    }

    private int at(int position) {
        // The inverse of position: the item index played at a given place.
        return this.shuffleMode == ShuffleMode.SEQUENTIAL ? position : this.order[position];
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * last track the list starts again, except after a completed track under OFF (or on an empty
     * list): then there is no next track and the current index becomes -1 with false returned.
     */
    public synchronized boolean next(AdvanceReason reason) {
        // A SHUFFLE list that was never shuffled gets its random order before its first move.
        if (this.shuffleMode == ShuffleMode.SHUFFLE && !this.shuffled) shuffle();
        int count = this.items.size();
        if (count == 0) {
            this.currentIndex = -1;
            return false;
        }
        if (this.currentIndex == -1) {
            // With nothing current, play starts at the first place in play order, whatever the
            // reason or repeat mode.
            this.currentIndex = at(0);
            return true;
        }
        // ONE_TRACK replays only on completion; a MANUAL next still moves on.
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With 3 sequential tracks and current index 2, k is 3, past the end; OFF with COMPLETED
        // stops at -1, and any other combination wraps k to 0.
        int k = position(this.currentIndex) + 1;
        if (k >= count) {
            if (this.repeatMode == RepeatMode.OFF && reason == AdvanceReason.COMPLETED) {
                this.currentIndex = -1;
                return false;
            }
            k = 0;
        }
        this.currentIndex = at(k);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public synchronized boolean previous() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE && !this.shuffled) shuffle();
        int count = this.items.size();
        if (count == 0) {
            return false;
        }
        // With nothing current, this starts at the first place; from place 0 the -1 wraps to count
        // - 1, so 3 tracks give place 2. Repeat mode is not consulted.
        int k = this.currentIndex == -1 ? 0 : position(this.currentIndex) - 1;
        if (k < 0) k = count - 1;
        this.currentIndex = at(k);
        return true;
    }

    /**
     * A list with a feed among its tracks must be fetched before it is complete, so the screens
     * load and expand it through their PlaylistManager.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Returns true as soon as any type token in the array parses as FEED.
        String[] types = context.getResources().getStringArray(typesResId);
        for (String type : types) {
            if (AudioItem.Type.fromToken(type) == AudioItem.Type.FEED) return true;
        }
        return false;
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistBuilder {
        /** The year in an RSS date such as "Tue, 15 Dec 2020 10:00:00 GMT". */
        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        public String path;
        public String description;
        public String creator;
        public String location;
        public String image;
        public String language;
        public String category;
        public String artwork;
        public String author;
        public String expansionType;
        public String activityClassName;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * started stays true from addTracks until build, while running is true only during
         * addTracks.
         */
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Both flags are checked between tracks and between feed events, and either one makes
         * build return null.
         */
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed connection open right now, so cancel can disconnect it from another thread; it
         * is null between feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * A feed track is fetched and its entries take its place. A feed that can't be fetched
         * stops the adding, and build then returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.started = true;
            this.running = true;
            try {
                // The arrays are read in parallel by i, so titles, descriptions and types must be
                // at least as long as files.
                for (int i = 0; i < files.length && !this.cancelled && !this.failed; i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(types[i]);
                    if (type == AudioItem.Type.FEED) {
                        addFeed(files[i]);
                    } else {
                        this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                // running is cleared even when a feed throws an unchecked exception, while started
                // stays set until build.
                this.running = false;
            }
            return this;
        }

        /**
         * Reads the RSS feed at url and adds each item with an enclosure as a remote track: the
         * item's author is its artist, the channel's title its album and its pubDate's year its
         * year.
         */
        private void addFeed(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Published before connecting so that a concurrent cancel can disconnect it; the
                // check after it covers a cancel that ran just before this store and found no
                // connection.
                this.connection = connection;
                if (this.cancelled) return;
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    String title = null, description = null, enclosure = null, artist = null, album = null, year = null;
                    boolean inItem = false;
                    // The loop ends at the end of the document, or once cancelled is seen, before
                    // the next event is pulled.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !this.cancelled; event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            inItem = true;
                            // Item fields start fresh for each item; album is kept because it
                            // comes from the channel.
                            title = description = enclosure = artist = year = null;
                        } else if (event == XmlPullParser.START_TAG && !inItem && "title".equals(tag) && parser.getDepth() == 3) {
                            album = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "author".equals(tag)) {
                            artist = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "pubDate".equals(tag)) {
                            // Takes the first run of exactly four digits between word boundaries;
                            // a pubDate without one leaves year null.
                            Matcher digits = YEAR.matcher(parser.nextText());
                            year = digits.find() ? digits.group() : null;
                        } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            inItem = false;
                            // Items without an enclosure url are dropped, since there is nothing
                            // to play.
                            if (enclosure != null) {
                                AudioItem item = new AudioItem(enclosure, title, description, AudioItem.Type.REMOTE);
                                item.artist = artist;
                                item.album = album;
                                item.year = year;
                                this.items.add(item);
                            }
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                // An error after cancel is expected, because cancel disconnects the socket, so it
                // neither logs nor marks the builder as failed.
                if (!this.cancelled) {
                    e.printStackTrace();
                    this.failed = true;
                }
            } finally {
                // Cleared before disconnecting, so cancel no longer sees this finished connection.
                this.connection = null;
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Called from another thread: stops the adding, and a feed being read is disconnected.
         * The disconnect runs on its own thread, as it may wait for a read in progress.
         */
        public void cancel() {
            this.cancelled = true;
            // Read once into a local, so that addFeed clearing the field meanwhile cannot turn it
            // null between the check and its use.
            final HttpURLConnection connection = this.connection;
            if (connection != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                }).start();
            }
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * Tracks are being added or wait for build.
         */
        public boolean isStarted() {
            return this.started;
        }

        /**
         * Tracks are being added (and feeds fetched).
         */
        public boolean isRunning() {
            return this.running;
        }

        public Playlist build() {
            // Resets started whatever the outcome; a failed or cancelled builder yields null.
            this.started = false;
            if (this.failed || this.cancelled) return null;
            Playlist playlist = new Playlist(this.path, this.items);
            // Without a name, the path serves as the name.
            playlist.name = this.name != null ? this.name : this.path;
            int slash = this.path != null ? this.path.lastIndexOf('/') : -1;
            // The folder is the path before its last slash, so "music/jazz/list" gives
            // "music/jazz"; no slash, or one only at position 0, gives an empty string.
            playlist.folder = slash > 0 ? this.path.substring(0, slash) : "";
            playlist.description = this.description;
            playlist.creator = this.creator;
            playlist.location = this.location;
            playlist.image = this.image;
            playlist.language = this.language;
            playlist.category = this.category;
            playlist.artwork = this.artwork;
            playlist.author = this.author;
            playlist.expansionType = this.expansionType;
            playlist.activityClassName = this.activityClassName;
            playlist.updateMode = this.updateMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's files dir, with the time it was saved. Setting state
     * to CANCELLED from another thread stops a load.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set by another thread is seen by the read loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return this.state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoadState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts does nothing and leaves the state CANCELLED.
            if (this.state == LoadState.CANCELLED) return;
            this.state = LoadState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    // Stops reading as soon as a cancel is seen between 8 KiB chunks.
                    for (int n; (n = in.read(buffer)) != -1 && this.state != LoadState.CANCELLED; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns without parsing, so playlist keeps its previous value.
                if (this.state == LoadState.CANCELLED) return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // items, each track's type, updateMode, shuffleMode, repeatMode and timestamp are
                // required and throw JSONException when missing; every other key falls back to
                // null.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist playlist = new Playlist(json.optString("id", null), items);
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                playlist.description = json.optString("description", null);
                playlist.creator = json.optString("creator", null);
                playlist.location = json.optString("location", null);
                playlist.image = json.optString("image", null);
                playlist.language = json.optString("language", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.author = json.optString("author", null);
                playlist.expansionType = json.optString("expansionType", null);
                playlist.activityClassName = json.optString("activityClassName", null);
                playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                this.timestamp = json.getLong("timestamp");
                // Assigned only after everything has parsed, so a failed load never leaves a
                // half-built playlist here.
                this.playlist = playlist;
            } catch (IOException e) {
                this.state = LoadState.FAILED;
                // This includes FileNotFoundException for a missing file.
                throw e;
            } catch (JSONException e) {
                this.state = LoadState.FAILED;
                // Parse errors reach callers as an IOException with the JSON error as its cause.
                throw new IOException("Bad playlist file " + filename, e);
            }
            // A cancel that arrives after parsing keeps the state CANCELLED, although playlist is
            // already set.
            if (this.state != LoadState.CANCELLED) this.state = LoadState.DONE;
        }

        /**
         * The playlist that load read.
         */
        public Playlist createPlaylist(Context context) {
            // Returns the playlist given to the constructor or read by the last completed load,
            // and null after the no-argument constructor until a load completes.
            return this.playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            this.state = LoadState.RUNNING;
            try {
                // Requires a playlist, either from the constructor or from an earlier load.
                Playlist playlist = this.playlist;
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.getCount(); i++) {
                    AudioItem item = playlist.getItem(i);
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out, and load's optString turns them back into null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // The timestamp is set before writing, so it changes even when the write then
                // fails.
                this.timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", this.timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("creator", playlist.creator)
                        .put("location", playlist.location).put("image", playlist.image)
                        .put("language", playlist.language).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("author", playlist.author)
                        .put("expansionType", playlist.expansionType)
                        .put("activityClassName", playlist.activityClassName)
                        .put("updateMode", playlist.updateMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                this.state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                this.state = LoadState.FAILED;
                throw new IOException("Unable to write playlist file " + filename, e);
            }
            this.state = LoadState.DONE;
        }
    }
}

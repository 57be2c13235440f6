package com.prirodex.walii;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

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

    private final List<AudioItem> items;
    /** Play order: order[k] is the item index played k-th. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<AudioItem>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

    public int getCount() {
        return this.items.size();
    }

    public AudioItem getItem(int index) {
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
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * Comparisons need no preparation here: isIdenticalTo reads both lists as they are.
     */
    public static void prepareCompare() {
    }

    /**
     * The same instance, or the same id with the same items in the same order.
     */
    public boolean isIdenticalTo(Playlist other) {
        if (other == this) return true;
        if (!isSamePlaylist(other) || other.getCount() != getCount()) return false;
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
            if (uri != null && uri.equals(this.items.get(i).uri)) return i;
        }
        return -1;
    }

    public synchronized boolean hasSameOrder(Playlist other) {
        if (other == this) return true;
        if (other == null) return false;
        synchronized (other) {
            return java.util.Arrays.equals(this.order, other.order);
        }
    }

    /**
     * A new random play order. The current track, if any, is played first.
     */
    public synchronized void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < this.items.size(); i++) {
            if (i != this.currentIndex) rest.add(i);
        }
        Collections.shuffle(rest, random);
        int k = 0;
        if (this.currentIndex != -1) this.order[k++] = this.currentIndex;
        for (int i : rest) this.order[k++] = i;
    }

    private int position(int index) {
        if (this.shuffleMode == ShuffleMode.SEQUENTIAL) return index;
        for (int k = 0; k < this.order.length; k++) {
            if (this.order[k] == index) return k;
        }
        return -1;
    }

    private int at(int position) {
        return this.shuffleMode == ShuffleMode.SEQUENTIAL ? position : this.order[position];
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
     * last track the list starts again under ALL_TRACKS, and otherwise (or on an empty list)
     * there is no next track and the current index becomes -1 with false returned.
     */
    public synchronized boolean next(AdvanceReason reason) {
        int count = this.items.size();
        if (count == 0) {
            this.currentIndex = -1;
            return false;
        }
        if (this.currentIndex == -1) {
            this.currentIndex = at(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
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
        int count = this.items.size();
        if (count == 0) {
            return false;
        }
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

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromToken(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(this.path, this.items);
            playlist.name = this.name != null ? this.name : this.path;
            int slash = this.path != null ? this.path.lastIndexOf('/') : -1;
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
}

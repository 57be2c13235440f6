/*
 * Keeps the cache index as a lock-guarded map from source key to CacheItem. It also maps keys to
 * file names and paths and persists the index in a binary format. Readers return defaults for
 * unknown keys, while setters create the item on first use through item(). writeTo and readFrom
 * must agree field for field. setStatus is the only member that notifies statusListener, and it
 * does so after releasing the lock.
 */
package com.prirodex.walii;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: source URI -> {@link CacheItem}. Thread-safe: the saver, loader and updater
 * threads use it while the main thread changes it. Items keep the bare name of their file, which
 * lies in {@link #getDirectory()}.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a cached file.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Shared sentinel standing for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public FileDeleteListener deleteListener;

    /**
     * Read once into a local in setStatus, so it can be swapped or cleared from another thread
     * without a null check race.
     */
    public AudioCacheApi.StatusListener statusListener;

    /**
     * Guarded by this map's monitor; every access below holds it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The directory of the cached files: the app's folder on external storage.
     */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.prirodex.walii/cache").getPath();
    }

    /**
     * The name of the cached file of a URI: its hash, then its last path segment, e.g.
     * "1a2b3c4d_owl.mp3". Always the same for one URI.
     */
    public String getFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The item of the key, or an empty item if the key is unknown.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * The full path of the key's cached file, or "" if it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);

        // Null or empty file name both mean no file, so callers only need to test for "".
        if ((item == null) || (item.cacheFile == null) || item.cacheFile.isEmpty()) {
            return "";
        }

        return new File(getDirectory(), item.cacheFile).getPath();
    }

    /**
     * Sets the key's cached file; only the file's name is kept.
     */
    public synchronized void setPath(String key, String path) {
        // Only the last path component is stored; for example "/sdcard/a/b/c.mp3" keeps "c.mp3",
        // and getPath rebuilds it under getDirectory().
        item(key).cacheFile = new File(path).getName();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the key's state, adding the key if it is new, and tells the status listener.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        // The lock is released before the listener runs, so listener code never runs while holding
        // this map's monitor.
        synchronized (this) {
            item(key).state = status;
        }

        AudioCacheApi.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    /**
     * Copies the items of another map into this one; on equal keys the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;

        // The copy is taken under the other map's lock and merged under this one, so the two locks
        // are never held together. The CacheItem objects are shared, not cloned, so later field
        // changes through either map show in both.
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }

        synchronized (this) {
            items.putAll(copy);
        }
    }

    // Gets the key's item, adding an empty one for a new key. Callers hold the lock.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }

        return item;
    }

    /**
     * Writes the map as a count, then per item: key, file name, cached, state name, progress and
     * position, into the app's private file of that name. {@link #readFrom} reads it back.
     */
    synchronized void writeTo(Context context, String filename) throws IOException {
        // The whole write holds the lock, so setters on other threads wait until the file is
        // complete.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The count comes first so readFrom knows how many records to read. writeUTF throws
            // UTFDataFormatException, an IOException, for strings over 65535 encoded bytes.
            out.writeInt(items.size());

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.cacheFile);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        }
    }

    /**
     * The map in the app's private file of that name; FileNotFoundException when there is none.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        // The loaded map has no delete listener and no status listener until a caller sets them.
        AudioCacheMap map = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A zero or negative count yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                // item() creates the entry, so if a key appears twice the later record overwrites
                // the earlier one.
                CacheItem item = map.item(in.readUTF());
                item.cacheFile = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown state name throws IllegalArgumentException, which the loader and
                // updater catch as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.position = in.readInt();
            }
        }

        return map;
    }
}

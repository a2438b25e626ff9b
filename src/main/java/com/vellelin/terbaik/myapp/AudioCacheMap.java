package com.vellelin.terbaik.myapp;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of the audio cache by key (the source URI). Thread-safe: the service changes it on
 * the main thread while the saver and updater read it on their worker threads. Listeners are
 * called outside the lock.
 */
public class AudioCacheMap {

    /** Told when the map gives up an entry whose file was cached. */
    public interface DeleteListener {
        void onDeleted(String cacheKey, String path, boolean ok);
    }

    /** A shared placeholder, never used as a working map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Format version written at the head of a map file. */
    private static final int FILE_VERSION = 1;

    volatile CacheListener.CacheEventListener listener;

    volatile DeleteListener deleteListener;

    private final int capacity;

    /** Insertion order, so the first of equal priorities is the oldest. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by write from the app's files dir; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file format: " + filename);
            }
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.priority = in.readInt();
                item.cached = in.readBoolean();
                // Read as written: the capacity rule only applies to entries added later.
                map.items.put(key, item);
            }
        }
        return map;
    }

    /** Writes a snapshot of the map to filename in the app's files dir, replacing it. */
    void write(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = snapshot();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeInt(item.priority);
                out.writeBoolean(item.cached);
            }
        }
    }

    /**
     * Takes other's entries, except where this map's entry has its file cached and other's does
     * not; then gives up entries over the capacity.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> incoming = other.snapshot();
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        Map<String, CacheItem.CacheStatus> changed = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine != null && mine.cached && !theirs.cached) {
                    continue;
                }
                CacheItem.CacheStatus before = mine != null ? mine.status : CacheItem.CacheStatus.READY;
                if (before != theirs.status) {
                    changed.put(entry.getKey(), theirs.status);
                }
                items.put(entry.getKey(), theirs);
            }
            evictOverCapacity(null, evicted);
        }
        deleteFiles(evicted);
        for (Map.Entry<String, CacheItem.CacheStatus> entry : changed.entrySet()) {
            notifyStatus(entry.getKey(), entry.getValue());
        }
    }

    public void setPriority(String key, int priority) {
        update(key, priority, null, null, null);
    }

    public void setStatusWithPriority(String key, int priority, CacheItem.CacheStatus status) {
        update(key, priority, status, null, null);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        update(key, null, status, null, null);
    }

    /** Sets whether the entry's file is in the cache. */
    public void setFlag(String key, boolean cached) {
        update(key, null, null, cached, null);
    }

    public void setFilePath(String key, String path) {
        update(key, null, null, null, path);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getCacheItem(key).status;
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /** The entry's file path, "" for an unknown key. */
    public String getFilePath(String key) {
        return getCacheItem(key).path;
    }

    /**
     * A path in the cache folder named after the URI's last segment, prefixed with the key's hash
     * (and a counter while the name is taken), so it names no existing file.
     */
    public String generateFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String prefix = Integer.toHexString(key.hashCode());
        File file = new File(getDirectory(), prefix + "_" + name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), prefix + "-" + i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * The cache folder. Android points java.io.tmpdir at the app's cache directory, so the files
     * live there.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The folder of the entry's file, "" if it has none. */
    public String getItemFolder(String key) {
        String parent = new File(getFilePath(key)).getParent();
        return parent != null ? parent : "";
    }

    /** Sets the given (non-null) fields of the key's entry, creating it when missing. */
    private void update(String key, Integer priority, CacheItem.CacheStatus status, Boolean cached, String path) {
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        boolean changed = false;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
                evictOverCapacity(item, evicted);
            }
            if (priority != null) {
                item.priority = priority;
            }
            if (cached != null) {
                item.cached = cached;
            }
            if (path != null) {
                item.path = path;
            }
            if (status != null && item.status != status) {
                item.status = status;
                changed = true;
            }
        }
        deleteFiles(evicted);
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * While over capacity, removes the entry of lowest priority (the oldest among equals), never
     * keep; the removed entries go into evicted.
     */
    private void evictOverCapacity(CacheItem keep, Map<String, CacheItem> evicted) {
        while (items.size() > capacity) {
            String victim = null;
            int lowest = Integer.MAX_VALUE;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                if (item != keep && (victim == null || item.priority < lowest)) {
                    victim = entry.getKey();
                    lowest = item.priority;
                }
            }
            if (victim == null) {
                return;
            }
            evicted.put(victim, items.remove(victim));
        }
    }

    /** Deletes the cached files of given-up entries and reports each. */
    private void deleteFiles(Map<String, CacheItem> evicted) {
        for (Map.Entry<String, CacheItem> entry : evicted.entrySet()) {
            CacheItem item = entry.getValue();
            if (!item.cached || item.path.isEmpty()) {
                continue;
            }
            File file = new File(item.path);
            boolean ok = file.delete() || !file.exists();
            DeleteListener deleteListener = this.deleteListener;
            if (deleteListener != null) {
                deleteListener.onDeleted(entry.getKey(), item.path, ok);
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        CacheListener.CacheEventListener listener = this.listener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.path = item.path;
        copy.status = item.status;
        copy.priority = item.priority;
        copy.cached = item.cached;
        return copy;
    }
}

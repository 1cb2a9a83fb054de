/*
 * Keeps every track's CacheItem in one LinkedHashMap in insertion order and uses LinkedHashMap's
 * eviction hook as the cache limit. Setters create an entry for an unknown key, and creating one
 * can evict the eldest track and delete its file; getters never create entries. save writes the
 * map to a JSON array through AtomicFile and load reads it back, and merge folds another map in.
 */
package com.torvalin.djviraltiktok;

import android.os.Environment;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a track's source URI to its CacheItem, eldest first. The capacity is also the maximum
 * size: adding an entry beyond it drops the eldest entry and deletes that entry's file. Calls are
 * synchronized, as the saver, loader and updater use maps from their own threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * Shared and never the working map. With no room, it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * setStatus calls this while holding the map's lock, passing each new status.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The capacity is also LinkedHashMap's initial capacity; the map keeps insertion order, so
        // reading or updating an entry never moves it.
        items = new LinkedHashMap<String, CacheItem>(capacity) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap asks after every insert. With capacity 2, inserting a third key
                // makes the size 3, so the first key's file is deleted and its entry dropped.
                if (size() <= capacity) {
                    return false;
                }
                String path = getFilePath(eldest.getKey());
                File file = new File(path);
                // The entry is dropped even when it has no file, and the listener hears only about
                // a file that existed.
                if (path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Not synchronized itself: every caller already holds the lock, and the put may evict.
     */
    private CacheItem itemToChange(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a new item each time, so changing that item never reaches the map; a
        // known key gets the stored item itself.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The directory and the entry's file name, or "" when the entry has no file name.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The map may be built before a Context exists, so the folder comes from Environment.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A new, unique file name that keeps the URI's extension.
     */
    public String generateFileName(String key) {
        // For a key ending in song.mp3?session=1 the extension is mp3, so the name is a random
        // UUID plus .mp3; with no extension the UUID is used alone.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = UUID.randomUUID().toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    public synchronized void setFileName(String key, String fileName) {
        itemToChange(key).fileName = fileName;
    }

    public synchronized void setCached(String key, boolean cached) {
        itemToChange(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        itemToChange(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        itemToChange(key).status = status;
        // The listener runs on the caller's thread while the lock is held.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        // Progress is stored first, so a listener that reads the item sees both values.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Folds other's entries into this map; other's entry wins for a key that both hold.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // other's entries are copied under other's lock, then added under this map's lock, so the
        // two locks are never held at once. The same CacheItem objects end up in both maps. A
        // shared key keeps its place here, new keys go to the end, and each insert can evict.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    synchronized void save(File file) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("cached", item.cached)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        AtomicFile atomicFile = new AtomicFile(file);
        // AtomicFile keeps the old contents readable until finishWrite commits the new bytes.
        FileOutputStream out = atomicFile.startWrite();
        out.write(entries.toString().getBytes("UTF-8"));
        atomicFile.finishWrite(out);
    }

    synchronized void load(File file) throws IOException, JSONException {
        JSONArray entries = new JSONArray(new String(new AtomicFile(file).readFully(), "UTF-8"));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            item.cached = entry.getBoolean("cached");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            // Entries are added to what the map already holds, and each put can evict. When an
            // entry fails to parse, the entries before it stay in the map.
            items.put(entry.getString("key"), item);
        }
    }
}

package com.ZalmeBex;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The entries of one audio cache file, keyed by URL. It holds at most its capacity of entries:
 * one more pushes out the least recently used, whose downloaded file is deleted and reported
 * through deleteCallback. Each status change is told to statusListener. It has no Context, so its
 * files go to a folder of its own under the device's external storage.
 */
public class AudioCacheMap {

    /**
     * With capacity zero, every entry put in is pushed out again at once, so this map always stays
     * empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    volatile DeleteCallback deleteCallback;
    volatile StatusListener statusListener;
    private final int capacity;
    /**
     * Access order: get and put make an entry the most recently used, but containsKey and
     * iteration do not, so write keeps the order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A miss returns a fresh empty item that the map does not hold, so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    boolean hasDownloadedFile(String key) {
        CacheItem item = getItem(key);
        // An entry counts as downloaded only with both the complete flag and a non-empty path.
        return item.complete && item.path.length() > 0;
    }

    String getFilePath(String key) {
        return getItem(key).path;
    }

    String getFileName(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "ZalmeBex/AudioCache").getPath();
    }

    /**
     * A path in the cache folder for the URL's file: the last segment of the URL after a hash of
     * the whole URL, so that two URLs do not share a file.
     */
    String createPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    synchronized void setComplete(String key, boolean complete) {
        entry(key).complete = complete;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        // The listener is read once and called outside the lock, so it may call back into this
        // map.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes in the other map's entries; where both hold a key, the other map's entry wins.
     */
    void merge(AudioCacheMap other) {
        List<CacheItem> taken;
        // Only one map's lock is held at a time, so two maps merging into each other cannot
        // deadlock. Both maps end up holding the same CacheItem objects, so later changes through
        // one show in the other.
        synchronized (other) {
            taken = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : taken) {
                items.put(item.key, item);
            }
            // Past capacity, the least recently used entries are pushed out and their files
            // deleted.
            trim();
        }
    }

    /** Writes the entries as a JSON array, least recently used first. */
    synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("complete", item.complete));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the entries that write wrote. */
    void read(InputStream in) throws IOException {
        // The whole stream is read before the lock is taken, so slow I/O never holds it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // Entries are added in file order, so the first written, least recently used,
                    // becomes eldest again, and past capacity the earliest are pushed out. A bad
                    // entry stops reading, with those before it already added.
                    CacheItem item = entry(json.getString("key"));
                    item.path = json.getString("path");
                    item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                    item.progress = json.getInt("progress");
                    item.complete = json.getBoolean("complete");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        // One iterator over the eldest-first order; removing through it keeps it valid while the
        // loop trims.
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > capacity) {
            CacheItem item = eldest.next();
            eldest.remove();
            File file = new File(item.path);
            // Only an existing file is deleted and reported, and the callback runs with this map's
            // lock held.
            if (item.path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(item.key, item.path, deleted);
                }
            }
        }
    }
}

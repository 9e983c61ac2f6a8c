/*
 * Holds one CacheItem per URI behind the map's own monitor, and a setter that names an unknown URI
 * creates its entry. Setters change entries under the lock and call listeners or delete files only
 * after leaving it. merge joins another map's entries into this one and deletes files that lose
 * out. save and load turn the map into a UTF-8 JSON file and back. Every map resolves file names
 * against the one static directory.
 */
package com.mivorio.dev455392.app973210;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by URI. Status changes go to statusListener; when the map itself
 * deletes a file that an entry no longer uses, deleteListener is told. Saved as a JSON object of
 * entries by URI.
 */
public class AudioCacheMap {

    /**
     * fromUri names the entry whose old file was removed, toPath is that file's full path, and
     * deleted is File.delete's result, so false means the file is still there.
     */
    interface CacheMapListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Stands for "no map"; it is compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The cache directory, set by AudioCacheService when it is created.
     */
    static String directory = "";

    /**
     * The constructor does not set it, and setStatus skips the notification while it is null.
     */
    CacheServiceApi.CacheServiceListener statusListener;
    CacheMapListener deleteListener;

    /**
     * LinkedHashMap keeps URIs in the order they were first added, so save writes them and merge
     * walks them in that order. All access goes through this map's monitor.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(CacheMapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for fromUri, made when missing.
     */
    private CacheItem entry(String fromUri) {
        // Callers hold the lock. load calls this on a map that no other thread can see yet. For
        // example, setProgress on a new URI first creates an empty entry here and then sets its
        // progress.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Tells statusListener when the status really changes.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        // The lock covers only the compare and write, and the listener runs after release, so a
        // slow listener does not hold up other threads using the map.
        synchronized (this) {
            final CacheItem item = entry(fromUri);
            // Setting the same state again notifies no one, so two DOWNLOADED calls in a row give
            // one callback.
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        // The listener is read once into a local, so the null check and the call see the same
        // listener.
        final CacheServiceApi.CacheServiceListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Lookups never create an entry, and an unknown URI reads as NONE.
     */
    public final synchronized CacheItem.CacheState getStatus(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public final synchronized void setProgress(String fromUri, int percent) {
        // The value is stored as given, with no range check and no status callback.
        entry(fromUri).progress = percent;
    }

    public final synchronized void setCached(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    public final synchronized boolean isCached(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    public final synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The entry itself, or an empty one for an unknown URI.
     */
    public final synchronized CacheItem getItem(String fromUri) {
        // A known URI gives the live entry, so writes to it change the map without the lock and
        // without a callback. The empty item for an unknown URI is not stored.
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * For a known URI the path of its file, empty while it has none. Anything else is taken as a
     * file name inside the cache directory.
     */
    public final synchronized String getPath(String uriOrName) {
        // For example, a known URI whose fileName is a.mp3 gives directory/a.mp3, and a known URI
        // with no file gives an empty result. A name not in the map, such as a saved cache file's
        // name, is resolved inside the directory.
        if (uriOrName == null) {
            return "";
        }
        final CacheItem item = items.get(uriOrName);
        if (item == null) {
            return new File(directory, uriOrName).getPath();
        }
        return item.fileName != null && item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    public final String getDirectory() {
        return directory;
    }

    /**
     * A new file name for fromUri: the time, then the name the URI suggests.
     */
    public final String makeFilename(String fromUri) {
        // The method reads no entries and needs no lock. Two calls for the same URI within one
        // millisecond return the same name.
        return System.currentTimeMillis() + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    /**
     * Records the entry's file. A different file it used before is deleted.
     */
    public final void setFilename(String fromUri, String filename) {
        final String oldName;
        // The swap happens under the lock, so the entry already names the new file when the old
        // one is deleted after the lock is released.
        synchronized (this) {
            final CacheItem item = entry(fromUri);
            oldName = item.fileName;
            item.fileName = filename;
        }
        deleteUnused(fromUri, oldName, filename);
    }

    /**
     * Deletes the file oldName when it is not the one now in use and tells deleteListener.
     */
    private void deleteUnused(String fromUri, String oldName, String newName) {
        // Nothing is deleted when there was no earlier file or the name did not change. For
        // example, setting x.mp3 again over x.mp3 keeps the file.
        if (oldName == null || oldName.length() == 0 || oldName.equals(newName)) {
            return;
        }
        final File file = new File(directory, oldName);
        // An old file that no longer exists is skipped, so deleteListener hears only about files
        // that existed.
        if (file.isFile()) {
            final boolean deleted = file.delete();
            final CacheMapListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(fromUri, file.getPath(), deleted);
            }
        }
    }

    /**
     * Takes in other's entries. Where both hold a URI, other's entry wins unless only this one is
     * cached; a file the losing entry alone used is deleted.
     */
    public final void merge(AudioCacheMap other) {
        final Map<String, CacheItem> incoming;
        // other is copied under its own lock, and each entry is then placed under this map's lock.
        // The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            incoming = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
            final String uri = e.getKey();
            final CacheItem theirs = e.getValue();
            final CacheItem ours;
            synchronized (this) {
                ours = items.get(uri);
                // Examples: if ours is cached with a.mp3 and theirs is not cached, ours and a.mp3
                // stay. If ours is not cached with a.mp3 and theirs has b.mp3, theirs is taken and
                // a.mp3 is deleted. When both are cached, theirs wins.
                if (ours != null && ours.cached && !theirs.cached) {
                    continue;
                }
                // The CacheItem object from other is stored itself, so afterwards both maps share
                // that entry.
                items.put(uri, theirs);
            }
            // A URI that was new to this map deletes nothing.
            if (ours != null) {
                deleteUnused(uri, ours.fileName, theirs.fileName);
            }
        }
    }

    /**
     * Writes the entries to file.
     */
    public final void save(File file) throws IOException {
        // The JSON is built under the lock and written after the lock is released, so file I/O
        // never blocks other threads. A null fileName is written as an empty string.
        final JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    final CacheItem item = e.getValue();
                    json.put(e.getKey(), new JSONObject()
                            .put("state", item.state.name())
                            .put("cached", item.cached)
                            .put("progress", item.progress)
                            .put("fileName", item.fileName != null ? item.fileName : ""));
                }
            }
        } catch (JSONException e) {
            // The JSONException is wrapped, so callers handle only IOException.
            throw new IOException(e);
        }
        // Opening the stream truncates an existing file, and the stream is closed even when the
        // write throws.
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save, with no listeners attached.
     */
    public static AudioCacheMap load(File file) throws IOException {
        // A missing key, a value that is not an object or an unknown state name fails the whole
        // load as an IOException, so a partly valid file gives no map.
        final AudioCacheMap map = new AudioCacheMap(null);
        // The file is read at once into an array sized from its length, and readFully throws
        // EOFException if fewer bytes arrive.
        final byte[] data = new byte[(int) file.length()];
        final InputStream in = new FileInputStream(file);
        try {
            new DataInputStream(in).readFully(data);
            final JSONObject json = new JSONObject(new String(data, "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String uri = keys.next();
                final JSONObject o = json.getJSONObject(uri);
                final CacheItem item = map.entry(uri);
                // valueOf throws IllegalArgumentException for a name that is not a CacheState
                // constant, and the catch below wraps it.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.cached = o.getBoolean("cached");
                item.progress = o.getInt("progress");
                // A null name saved as empty comes back empty, not null. getPath and deleteUnused
                // treat both the same way.
                item.fileName = o.getString("fileName");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}

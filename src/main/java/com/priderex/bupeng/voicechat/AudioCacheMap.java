package com.priderex.bupeng.voicechat;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: for each track URL, the item's state, whether its downloaded copy is kept, the
 * path of that copy and the saved playback position. Thread-safe, since the cache workers read
 * and write it on their own threads.
 */
public class AudioCacheMap
{
    /** Told of each file the map deletes: from is the URL, path the file. */
    public interface DeleteCallback
    {
        void onResult(String from, String path, boolean result);
    }

    /** The map of no cache file. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile RefreshTaskStatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    /**
     * Guarded by this. LinkedHashMap keeps insertion order, so save writes items in the order they
     * were first added.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /** One URL's item. */
    private static final class Entry
    {
        /**
         * A new entry is NONE, not kept, with an empty path and position 0.
         */
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean cached;
        String path = "";
        int progress;
    }

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The folder of the downloaded copies: the app's own folder on external storage, which needs
     * no Context to be found.
     */
    public static String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.priderex.bupeng.voicechat/files/audio_cache").getPath();
    }

    /** The entry of url, added when there is none. */
    private Entry entry(String url)
    {
        // Only callers holding the lock use this. Lookups that must not add an entry use
        // entries.get instead.
        Entry entry = entries.get(url);
        if (entry == null) {
            entry = new Entry();
            entries.put(url, entry);
        }
        return entry;
    }

    public synchronized boolean contains(String url)
    {
        return entries.containsKey(url);
    }

    /** A snapshot of url's item; CacheItem.empty() when the map does not hold url. */
    public synchronized CacheItem getItem(String url)
    {
        Entry entry = entries.get(url);
        // A new CacheItem each call, so later changes to the entry do not reach it.
        return entry == null ? CacheItem.empty() : new CacheItem(entry.state, entry.cached, entry.path);
    }

    public synchronized CacheItem.CacheState getStatus(String url)
    {
        Entry entry = entries.get(url);
        return entry == null ? CacheItem.CacheState.NONE : entry.state;
    }

    /** Sets url's state and tells the statusListener. */
    public void setStatus(String url, CacheItem.CacheState state)
    {
        synchronized (this) {
            entry(url).state = state;
        }
        // The listener is read once, since the field is volatile and may change meanwhile, and is
        // called outside the lock so it may call back into the map.
        RefreshTaskStatusListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(url, state);
        }
    }

    public synchronized boolean isCached(String url)
    {
        Entry entry = entries.get(url);
        return entry != null && entry.cached;
    }

    public synchronized void setCached(String url, boolean cached)
    {
        entry(url).cached = cached;
    }

    /** The path of url's copy; "" when it has none. A copy's path (CacheItem.fileName) gives itself. */
    public synchronized String getPath(String url)
    {
        Entry entry = entries.get(url);
        return entry == null ? (new File(url).isAbsolute() ? url : "") : entry.path;
    }

    /**
     * Sets the path of url's copy. A former copy at another path is deleted, and the deleteCallback
     * told.
     */
    public void setPath(String url, String path)
    {
        String former;
        // Only the swap is done under the lock; the file deletion and callback run outside it, so
        // readers are not held up by file I/O.
        synchronized (this) {
            Entry entry = entry(url);
            former = entry.path;
            entry.path = path;
        }
        // Nothing is deleted when there was no former path, the path is unchanged or the file is
        // already gone, so setting the same path twice does nothing more.
        if (former.length() > 0 && !former.equals(path) && new File(former).exists()) {
            boolean deleted = new File(former).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onResult(url, former, deleted);
            }
        }
    }

    /**
     * A new path in getDirectory() for a copy of url, named after the URL's file, that neither a
     * file nor another item uses.
     */
    public synchronized String createPath(String url)
    {
        // Example: with audio_cache/song.mp3 taken, the next tries are 2_song.mp3, then
        // 3_song.mp3.
        String name = URLUtil.guessFileName(url, null, null);
        // The loop ends at the first free name; existing files and paths held by entries both
        // count as taken.
        for (int n = 1; ; n++) {
            String path = new File(getDirectory(), n == 1 ? name : n + "_" + name).getPath();
            boolean used = new File(path).exists();
            for (Entry entry : entries.values()) {
                used |= entry.path.equals(path);
            }
            // The path is not reserved: until setPath stores it, a second call can return it
            // again.
            if (!used) {
                return path;
            }
        }
    }

    /** Sets the playback position saved for url. */
    public synchronized void setProgress(String url, int progress)
    {
        entry(url).progress = progress;
    }

    /** Takes in a copy of each of other's items; where both hold a URL, other's item wins. */
    public void merge(AudioCacheMap other)
    {
        Map<String, Entry> taken = new LinkedHashMap<>();
        // Other's items are copied under other's lock, then put in under this one, so the two
        // locks are never held at once and two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, Entry> item : other.entries.entrySet()) {
                Entry copy = new Entry();
                copy.state = item.getValue().state;
                copy.cached = item.getValue().cached;
                copy.path = item.getValue().path;
                copy.progress = item.getValue().progress;
                taken.put(item.getKey(), copy);
            }
        }
        synchronized (this) {
            entries.putAll(taken);
        }
    }

    /**
     * Writes the map to file: the number of items, then for each its URL, state name, kept flag,
     * path and position.
     */
    public synchronized void save(File file) throws IOException
    {
        // An existing file is overwritten.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // writeUTF takes at most 65535 bytes of modified UTF-8 per string; a longer URL or
            // path fails with an IOException.
            out.writeInt(entries.size());
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                out.writeUTF(item.getKey());
                out.writeUTF(item.getValue().state.name());
                out.writeBoolean(item.getValue().cached);
                out.writeUTF(item.getValue().path);
                out.writeInt(item.getValue().progress);
            }
        }
    }

    /**
     * Reads the items that save wrote to file into the map. A file that does not hold them fails
     * with an IOException or an IllegalArgumentException.
     */
    public synchronized void load(File file) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Items are added to what the map already holds, the file's values winning; a zero or
            // negative count reads nothing. A file cut short throws EOFException, leaving the
            // items read so far in the map.
            for (int count = in.readInt(); count > 0; count--) {
                Entry entry = entry(in.readUTF());
                // valueOf throws IllegalArgumentException for a name CacheState does not have.
                entry.state = CacheItem.CacheState.valueOf(in.readUTF());
                entry.cached = in.readBoolean();
                entry.path = in.readUTF();
                entry.progress = in.readInt();
            }
        }
    }
}

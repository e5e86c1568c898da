/*
 * Holds one cache's items keyed by source URI in insertion order, guarded by the map's own lock,
 * and maps each URI to a file path on external storage. Every setter goes through add, which
 * creates a missing item and evicts the oldest entries past capacity, then deletes their files and
 * calls itemChangeListener outside the lock. setStatus also reports each change to statusListener.
 * write and read store the capacity, the count and then one record per item in iteration order, so
 * a map that is read back keeps its order.
 */
package com.talnotra.AlfarizkiDev;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache, oldest first. Past its capacity the map drops its oldest item and
 * deletes that item's file. Files live in the app's folder on external storage, which is found
 * without a Context. Calls may come from the main thread and from the saver services.
 */
public class AudioCacheMap {

    public interface ItemChangeListener {
        void onItemDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, any item added here through a setter or merge is evicted in the same call.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * setStatus copies this into a local before the null check, so a listener cleared in between
     * is not called as null.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile ItemChangeListener itemChangeListener;

    public AudioCacheMap(int capacity, ItemChangeListener itemChangeListener) {
        this.capacity = capacity;
        this.itemChangeListener = itemChangeListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** The file of an item: unique for each URI, ending in the name the URI gives. */
    public String getPath(String fromUri) {
        // A URI whose hashCode is 255 gives "ff_" followed by the name URLUtil.guessFileName finds
        // for it; the hex prefix tells apart URIs whose guessed names match.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public String newTempPath(String fromUri) {
        // Appends the current time in milliseconds, so temp paths made for one URI at different
        // moments differ.
        return getPath(fromUri) + "." + System.currentTimeMillis() + ".tmp";
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Unlike contains, this is true only once the item's flag is set, as AudioCacheUpdater does
     * when it records a download.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A missing URI gets a fresh empty item that is not stored, so reading never grows the map
        // or evicts.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getTempPath(String fromUri) {
        return getItem(fromUri).tempPath;
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * Each setter goes through item(), so setting a field for an unknown URI adds it and can evict
     * the oldest entry; the field itself is written after the lock is released.
     */
    public void setTempPath(String fromUri, String tempPath) {
        item(fromUri).tempPath = tempPath;
    }

    public void setFlag(String fromUri, boolean flag) {
        item(fromUri).flag = flag;
    }

    public void setValue(String fromUri, int value) {
        item(fromUri).value = value;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    public void setValueAndStatus(String fromUri, int value, CacheItem.Status status) {
        setValue(fromUri, value);
        setStatus(fromUri, status);
    }

    /** Takes in the other map's items that this map lacks. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Only other's lock is held while its entries are copied; they are added after that lock
        // is released, so this thread never holds both maps' locks at once. The CacheItem objects
        // are added as they are, so both maps then share them.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            add(entry.getKey(), entry.getValue());
        }
    }

    private CacheItem item(String fromUri) {
        return add(fromUri, CacheItem.empty());
    }

    /** The URI's item; one the map lacks is added as given, dropping the oldest past capacity. */
    private CacheItem add(String fromUri, CacheItem item) {
        List<String> dropped = new ArrayList<>();
        synchronized (this) {
            CacheItem existing = items.get(fromUri);
            // An existing item is kept, so merge never overwrites this map's entries.
            if (existing != null) return existing;
            items.put(fromUri, item);
            Iterator<String> oldest = items.keySet().iterator();
            // With capacity 2 holding a and b, putting c makes the size 3, so a is removed and the
            // size is back to 2. Removing through the keySet iterator removes from the map itself.
            while (items.size() > capacity && oldest.hasNext()) {
                dropped.add(oldest.next());
                oldest.remove();
            }
        }
        // Files are deleted and listeners called after the lock is released; success is true when
        // the file was already absent.
        for (String key : dropped) {
            File file = new File(getPath(key));
            boolean success = !file.exists() || file.delete();
            ItemChangeListener listener = itemChangeListener;
            if (listener != null) listener.onItemDeleted(key, file.getPath(), success);
        }
        return item;
    }

    /**
     * Each item is written as URI, status name, flag, value and temp path; read must take the
     * fields in exactly this order.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(capacity);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.flag);
            out.writeInt(item.value);
            out.writeUTF(item.tempPath);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
        for (int count = in.readInt(); count > 0; count--) {
            String fromUri = in.readUTF();
            CacheItem item = new CacheItem();
            // Status.valueOf throws IllegalArgumentException for a name that no constant has.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.flag = in.readBoolean();
            item.value = in.readInt();
            item.tempPath = in.readUTF();
            // Items go straight into the map, skipping add, so loading neither evicts nor deletes
            // files, even with more items than capacity; both listeners start out null.
            map.items.put(fromUri, item);
        }
        return map;
    }
}

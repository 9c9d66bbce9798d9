package com.jalmelin.kumpulansholawatterbaru;

import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The records of one cache file, by track uri. Each change is told to statusListener; a cached
 * file that the map itself deletes is told to deleteListener.
 */
public class AudioCacheMap {

    /** Told when the map has deleted (or failed to delete) the file of an item. */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** A placeholder map; it never gets listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public ServiceHandle.StatusCallback statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isTracked(String key) {
        return hasItem(key);
    }

    /** A copy of the record, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        changed(key);
    }

    public synchronized void setAvailable(String key, boolean available) {
        item(key).available = available;
        changed(key);
    }

    /** The saved playback position of the track, in ms. */
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
        changed(key);
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** The same name for the same uri: a name-based UUID, with the uri's file extension. */
    public String createFileName(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        String path = android.net.Uri.parse(key).getLastPathSegment();
        String extension = path == null ? "" : path.substring(path.lastIndexOf('.') + 1);
        return extension.matches("\\w{1,5}") && !extension.equals(path) ? name + "." + extension : name;
    }

    /** The directory of the cached audio files, in the app's own storage. */
    public static String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /** The path of an item's file, by the item's key or by a file name; "" if there is none. */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /**
     * Takes in the other map's records, which are the newer ones, except where only this map's
     * record has its file. A file left behind by the record that gives way is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (CacheItem theirs : other.copies()) {
            File stale = null;
            synchronized (this) {
                CacheItem ours = items.get(theirs.key);
                CacheItem dropped = ours;
                if (ours == null || theirs.available || !ours.available) {
                    items.put(theirs.key, theirs);
                } else {
                    dropped = theirs;
                }
                if (dropped != null && dropped.fileName.length() > 0 && !dropped.fileName.equals(items.get(theirs.key).fileName)) {
                    stale = new File(getDirectory(), dropped.fileName);
                }
                changed(theirs.key);
            }
            if (stale != null && stale.exists()) {
                boolean deleted = stale.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(theirs.key, stale.getPath(), deleted);
                }
            }
        }
    }

    private synchronized List<CacheItem> copies() {
        List<CacheItem> list = new ArrayList<CacheItem>();
        for (CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, "", CacheItem.CacheState.NONE, false, 0);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, items.get(key).state);
        }
    }

    /** Writes the records to file, replacing it whole. */
    void save(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            List<CacheItem> list = copies();
            out.writeInt(list.size());
            for (CacheItem item : list) {
                out.writeUTF(item.key);
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.available);
                out.writeInt(item.progress);
            }
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }

    /** A new map with the records that save wrote to file. */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        FileInputStream stream = new AtomicFile(file).openRead();
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem(in.readUTF(), in.readUTF(), CacheItem.CacheState.valueOf(in.readUTF()), in.readBoolean(), in.readInt());
                map.items.put(item.key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}

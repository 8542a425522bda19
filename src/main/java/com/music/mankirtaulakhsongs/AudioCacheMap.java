package com.music.mankirtaulakhsongs;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by the track's URI, oldest first. The cache service changes it on the
 * main thread while the saver, loader and sync task read it on theirs, so every access locks it.
 * Each entry's file lives in {@link #getDirectory()} under a name made from its URI.
 */
public class AudioCacheMap {
    /** Told of every file the map deletes itself, when it evicts an entry. */
    interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    AudioCacheListener.CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** A download is written here and renamed to its item path once complete. */
    static String tempPathOf(String path) {
        return path + ".part";
    }

    /** The app's audio cache folder: on external storage, or in the app's files while none. */
    String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        return new File(base, "audio_cache").getAbsolutePath();
    }

    synchronized void setState(String uri, CacheItem.CacheItemState state) {
        CacheItem item = item(uri);
        if (item != null && item.state != state) {
            item.state = state;
            notifyStatus(uri, item);
        }
    }

    synchronized CacheItem.CacheItemState getState(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheItemState.NONE;
    }

    synchronized void setFlag(String uri, boolean flag) {
        CacheItem item = item(uri);
        if (item != null && item.enabled != flag) {
            item.enabled = flag;
            notifyStatus(uri, item);
        }
    }

    synchronized void setProgress(String uri, int progress) {
        CacheItem item = item(uri);
        if (item != null) item.progress = progress;
    }

    synchronized void setProgressAndState(String uri, int progress, CacheItem.CacheItemState state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    synchronized void setTempPath(String uri, String path) {
        CacheItem item = item(uri);
        if (item != null) item.tempFilename = new File(path).getName();
    }

    synchronized void setResumePosition(String uri, int position) {
        CacheItem item = item(uri);
        if (item != null) item.resumePosition = position;
    }

    /** Records a finished download whose file is at path, as AudioCacheUpdater does for a file. */
    synchronized void setDownloaded(String uri, String path) {
        CacheItem item = item(uri);
        if (item != null) {
            item.localFilename = new File(path).getName();
            setFlag(uri, true);
            setState(uri, CacheItem.CacheItemState.DOWNLOADED);
        }
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && (item.localFilename.length() > 0)
                && ((item.state == CacheItem.CacheItemState.DOWNLOADED)
                        || (item.state == CacheItem.CacheItemState.READY));
    }

    /** A copy of the entry, or an empty one for an unknown URI. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? new File(getDirectory(), item.localFilename).getPath() : "";
    }

    synchronized String getItemTempPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null && item.tempFilename.length() > 0)
                ? new File(getDirectory(), item.tempFilename).getPath() : "";
    }

    synchronized String createTempPath(String uri) {
        String path = getItemPath(uri);
        return (path.length() > 0) ? tempPathOf(path) : "";
    }

    /**
     * Takes every entry of other, replacing this map's entry for the same URI: other holds what
     * happened since this map's file was written.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = other.copyItems();
        synchronized (this) {
            items.putAll(entries);
            evict();
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.enabled);
            out.writeInt(item.progress);
            out.writeUTF(item.localFilename);
            out.writeUTF(item.tempFilename);
            out.writeInt(item.resumePosition);
        }
        out.flush();
    }

    /** Adds the entries of a stream that write produced. */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        for (int count = in.readInt(); count > 0; --count) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.enabled = in.readBoolean();
            item.progress = in.readInt();
            item.localFilename = in.readUTF();
            item.tempFilename = in.readUTF();
            item.resumePosition = in.readInt();
            items.put(uri, item);
        }
        evict();
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /** The entry for uri, added (and the oldest evicted past capacity) when missing. */
    private CacheItem item(String uri) {
        if (uri == null) return null;
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            String name = uri.replaceFirst("[?#].*", "");
            name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
            item.localFilename = Integer.toHexString(uri.hashCode()) + "_" + name;
            items.put(uri, item);
            evict();
        }
        return item;
    }

    /** Removes the oldest entries past capacity, deleting their files. */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            iterator.remove();
            File file = new File(getDirectory(), entry.getValue().localFilename);
            if (file.exists()) {
                boolean result = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), file.getPath(), result);
                }
            }
        }
    }

    private void notifyStatus(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }
}

package com.ixranix.oumkaltoum;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per uri. The screens' sync tasks and the cache services call it
 * from background threads, so every access holds the map's lock. Each change is reported to
 * statusListener, the cache service's only sign that the map needs saving.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set by the cache service in onCreate: maps are built before any Context exists.
     */
    static Context appContext;

    AudioCacheApi.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The uri's record, created empty when missing. The caller holds the lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, getState(uri));
        }
    }

    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        changed(uri);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        synchronized (this) {
            item(uri).downloaded = downloaded;
        }
        changed(uri);
    }

    public void setPath(String uri, String path) {
        synchronized (this) {
            item(uri).filePath = path;
        }
        changed(uri);
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            item(uri).progress = progress;
        }
        changed(uri);
    }

    /**
     * A known uri gives its item's file; any other key is a stored file, absolute or relative to
     * the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.filePath;
        }
        return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath();
    }

    public String getDirectory() {
        File dir = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return (dir != null ? dir : appContext.getFilesDir()).getAbsolutePath();
    }

    /**
     * A path under the cache directory that no file has yet, named after the uri, with its
     * extension.
     */
    public String createFilePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = Integer.toHexString(uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "-" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * Adds the other map's items; for an item in both, the other map's values that are set win.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = item(entry.getKey());
                if (from.state != CacheItem.CacheState.NONE) {
                    item.state = from.state;
                }
                if (from.downloaded) {
                    item.downloaded = true;
                }
                if (from.filePath.length() > 0) {
                    item.filePath = from.filePath;
                }
                if (from.progress != 0) {
                    item.progress = from.progress;
                }
            }
        }
        for (String uri : others.keySet()) {
            changed(uri);
        }
    }

    /**
     * Writes a temporary file and renames it onto file, so a reader never sees half an index.
     */
    synchronized void save(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to rename " + temp + " to " + file);
        }
    }

    /**
     * Reads an index that save wrote. A download that the end of the process cut off is queued
     * again, so the sync tasks restart it.
     */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.downloaded = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
            }
        }
        return map;
    }
}

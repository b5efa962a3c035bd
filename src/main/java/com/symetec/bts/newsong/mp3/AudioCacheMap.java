package com.symetec.bts.newsong.mp3;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track URI to CacheItem, least recently used first. Every member locks the map, since the saver,
 * loader and updater use it from their worker threads.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String key, String value, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public EvictionListener evictionListener;
    public CacheListener.StatusListener statusCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final EvictionListener listener) {
        evictionListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                // Only a stored item has a file to remove and to report.
                if (eldest.getValue().stored) {
                    final String path = pathOf(eldest.getValue());
                    final boolean deleted = new File(path).delete();
                    if (evictionListener != null) {
                        evictionListener.onEvicted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private String pathOf(final CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    // Entries of other replace those of this map under the same key.
    public synchronized void merge(final AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean isTracked(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isStored(final String key) {
        return getItem(key).stored;
    }

    public synchronized void setItem(final String key, final int size,
                                     final CacheItem.ItemStatus status) {
        obtain(key).size = size;
        setStatus(key, status);
    }

    public synchronized void setSize(final String key, final int size) {
        obtain(key).size = size;
    }

    public synchronized void setStatus(final String key, final CacheItem.ItemStatus status) {
        final CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setStored(final String key, final boolean stored) {
        obtain(key).stored = stored;
    }

    public synchronized void setFileName(final String key, final String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized CacheItem.ItemStatus getStatus(final String key) {
        return getItem(key).status;
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(final String key) {
        return pathOf(getItem(key));
    }

    public synchronized String getItemDirectory(final String key) {
        final String path = getFilePath(key);
        return path.length() > 0 ? new File(path).getParent() : "";
    }

    // The shared Music folder, which the platform names without a Context.
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
    }

    // The hash keeps tracks of the same name apart; the rest keeps the name readable.
    public String createFileName(final String uri) {
        return Integer.toHexString(uri.hashCode()) + "_"
                + uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
    }

    // One line per item, tab separated, oldest first so a load keeps the order. The text is
    // built under the lock and written outside it, so the main thread isn't held by the disk.
    public void save(final Context context, final String filename) throws IOException {
        final StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                final CacheItem item = e.getValue();
                text.append(e.getKey()).append('\t').append(item.size).append('\t')
                        .append(item.status).append('\t').append(item.stored).append('\t')
                        .append(item.fileName).append('\n');
            }
        }
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Throws FileNotFoundException when there is no such file.
    public synchronized void load(final Context context, final String filename)
            throws IOException {
        final BufferedReader in = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                final String[] f = line.split("\t", -1);
                final CacheItem item = CacheItem.empty();
                item.size = Integer.parseInt(f[1]);
                item.status = CacheItem.ItemStatus.valueOf(f[2]);
                item.stored = Boolean.parseBoolean(f[3]);
                item.fileName = f[4];
                items.put(f[0], item);
            }
        } finally {
            in.close();
        }
    }
}

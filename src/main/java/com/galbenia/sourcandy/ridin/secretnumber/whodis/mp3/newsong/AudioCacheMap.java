package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.net.Uri;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items by uri, at most size of them. When one more comes in, the least recently used
 * item is dropped and its file deleted. The services share maps across threads, so every method
 * holds the map's lock.
 */
public class AudioCacheMap {

    /**
     * Stands for no map.
     */
    public static final AudioCacheMap NONE = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteResult(String uriString, String filePath, boolean success);
    }

    public DeleteListener deleteListener;
    public AudioCacheControl.CacheStatusListener statusListener = null;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            boolean full = size() > AudioCacheMap.this.size;

            if (full) {
                deleteFile(eldest.getKey(), eldest.getValue().path);
            } // if

            return full;
        } // removeEldestEntry
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    } // constructor

    private void deleteFile(String uriString, String filePath) {
        File file = new File(filePath);

        if (filePath.length() > 0 && file.exists()) {
            boolean success = file.delete();

            if (deleteListener != null) {
                deleteListener.onDeleteResult(uriString, filePath, success);
            } // if
        } // if
    } // deleteFile

    /**
     * Brings the other map's items in; where both hold a uri, the other's item wins.
     */
    public final void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;

        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        } // synchronized

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            } // for
        } // synchronized
    } // merge

    public final synchronized boolean contains(String uriString) {
        return items.containsKey(uriString);
    } // contains

    /**
     * True when the uri's file is there.
     */
    public final synchronized boolean isCached(String uriString) {
        CacheItem item = items.get(uriString);

        return item != null && item.available;
    } // isCached

    public final synchronized CacheItem getItem(String uriString) {
        CacheItem item = items.get(uriString);

        return item != null ? item : CacheItem.empty();
    } // getItem

    public final synchronized CacheItem.ItemStatus getState(String uriString) {
        return getItem(uriString).state;
    } // getState

    /**
     * Adds an unknown uri.
     */
    private CacheItem obtain(String uriString) {
        CacheItem item = items.get(uriString);

        if (item == null) {
            item = new CacheItem();
            items.put(uriString, item);
        } // if

        return item;
    } // obtain

    public final void setState(String uriString, CacheItem.ItemStatus status) {
        synchronized (this) {
            obtain(uriString).state = status;
        } // synchronized

        notifyStatus(uriString, status);
    } // setState

    public final void setProgressState(String uriString, int progress, CacheItem.ItemStatus status) {
        synchronized (this) {
            CacheItem item = obtain(uriString);
            item.progress = progress;
            item.state = status;
        } // synchronized

        notifyStatus(uriString, status);
    } // setProgressState

    private void notifyStatus(String uriString, CacheItem.ItemStatus status) {
        AudioCacheControl.CacheStatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(uriString, status);
        } // if
    } // notifyStatus

    public final synchronized void setAvailable(String uriString, boolean available) {
        obtain(uriString).available = available;
    } // setAvailable

    public final synchronized void setPath(String uriString, String path) {
        obtain(uriString).path = path;
    } // setPath

    /**
     * Only for a uri that the map holds.
     */
    public final synchronized void setProgress(String uriString, int progress) {
        CacheItem item = items.get(uriString);

        if (item != null) {
            item.progress = progress;
        } // if
    } // setProgress

    public final synchronized String getItemPath(String uriString) {
        return getItem(uriString).path;
    } // getItemPath

    /**
     * The last part of the item's path.
     */
    public final synchronized String getItemFileName(String uriString) {
        return new File(getItem(uriString).path).getName();
    } // getItemFileName

    /**
     * Where the cache files go. Android points java.io.tmpdir at the app's cache directory.
     */
    public final String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    } // getDirectory

    /**
     * A file in the cache directory named from the whole uri, then its last segment, so that each
     * uri has its own file.
     */
    public final String createPath(String uriString) {
        String name = UUID.nameUUIDFromBytes(uriString.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(uriString).getLastPathSegment();

        if (segment != null) {
            name = name + "-" + segment;
        } // if

        return new File(getDirectory(), name).getAbsolutePath();
    } // createPath

    /**
     * Writes the items, least recently used first, as a JSON array.
     */
    public final synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("available", item.available)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            } // for

            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e) {
            throw new IOException(e);
        } // try
    } // write

    /**
     * Reads items that write wrote; they replace items of the same uri.
     */
    public final synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        } // while

        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.available = object.getBoolean("available");
                item.state = CacheItem.ItemStatus.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                items.put(object.getString("uri"), item);
            } // for
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException("not an audio cache", e);
        } // try
    } // read
} // AudioCacheMap

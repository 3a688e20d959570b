/*
 * Declares the operations on the audio cache, keyed by uri string. They cover reading and changing
 * an item's progress, state, availability and path, and finding its file and the cache directory.
 * They also cover enqueueing, starting and cancelling downloads, choosing the current cache file
 * and merging one in.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.app.PendingIntent;

/**
 * The public part of the audio cache service, which clients reach through its CacheBinder.
 */
public interface AudioCacheControl {

    /**
     * Told of every change of an item's state.
     */
    interface CacheStatusListener {
        /**
         * AudioCacheMap calls this after leaving its lock, on whichever thread changed the state.
         */
        void onStatusChanged(String uriString, CacheItem.ItemStatus status);
    }

    boolean deleteCache(String uriString);

    void setItemProgress(String uriString, int progress);

    void setItemState(String uriString, CacheItem.ItemStatus status);

    void setItemProgressState(String uriString, int progress, CacheItem.ItemStatus status);

    CacheItem getItem(String uriString);

    void setItemAvailable(String uriString, boolean value);

    String getItemFileName(String uri);

    String getItemPath(String uri);

    boolean isItemCached(String uri);

    boolean containsItem(String uri);

    String getCacheDirectory();

    boolean enqueueDownload(String uriString, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean download(String uriString);

    void cancelDownload(String uriString);

    void setCurrentCache(String filename);

    void mergeAndDelete(String filename);
}

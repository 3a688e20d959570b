/*
 * Keeps a persistent map of downloaded audio items for the currently named cache, hands downloads
 * to a downloader service and writes or reads the map through saver and loader services. Four
 * local broadcast receivers, registered in onCreate, react to downloader, saver, loader and
 * updater events. They update the current map and the set of queued URIs, adjust a count of
 * foreground downloads, and re-broadcast the outcome on the local bus. A static registry maps file
 * names to maps, so a map can be looked up by name. Each enqueued download raises the foreground
 * count and each end event lowers it; at zero the map is saved if it changed and the service
 * leaves the foreground.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Passed as the first constructor argument of every map this service creates, and returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * The map for currentName. It is replaced by switchCache and by the merge branch of the loader
     * receiver, and set to null in onDestroy, so each AudioCacheControl method checks it for null
     * first.
     */
    private AudioCacheMap cacheMap = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    /**
     * Empty until the first setCurrentCache. It names the file that saveIfChanged writes, and it
     * is stamped on each download and cancel request so that downloader events can be matched back
     * to this cache.
     */
    private String currentName = "";
    /**
     * Name of the save requested by startSave and not yet reported; empty means none. The saver
     * receiver ignores any event whose FILENAME differs from it.
     */
    private String pendingSaveName = "";
    /**
     * A load to run once the outstanding save ends. Each saver outcome (saved, cancelled, error)
     * starts it through startLoader and then clears it.
     */
    private String pendingLoadName = "";
    /**
     * Name of the load in progress. startLoader refuses a second request for the same name, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR events are reported only when their name matches
     * it.
     */
    private String loaderFileName = "";
    /**
     * URIs handed to the downloader for this service. Created lazily by markQueued and set back to
     * null when its last entry is removed, so every reader must handle null, as isQueued does.
     */
    private Set<String> queuedUris = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    /**
     * Number of requests that put the service in the foreground. showForeground adds one; each end
     * event for a queued or current-cache URI takes one away, clamped at zero.
     */
    private int activeDownloads = 0;
    /**
     * Wall-clock time of the last item status change or merge; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime = 0;
    /**
     * Start time of the last save reported as successful; it only moves in the saver SAVED branch.
     */
    private long lastSaveTime = 0;
    /**
     * When the outstanding save started. A change after it is not known to be in the file.
     */
    private long saveStartTime = 0;
    /**
     * When non-null, receives every item status change after it has been broadcast.
     */
    private AudioCacheControl.CacheStatusListener statusListener = null;
    /**
     * Installed on whichever map becomes current. Each change stamps lastChangeTime, which makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE and finally forwards to
     * statusListener.
     */
    private CacheStatusListener itemStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String uriString, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uriString, status);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uriString, status);
            } // if
        } // onStatusChanged
    }; // itemStatusListener

    /**
     * Obtained in onCreate; every broadcast and receiver in this class goes through it, so nothing
     * that broadcasts may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    // deleteListener handles broadcasting the result to other components
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String uriString, String filePath, boolean success) {
            // Success sends DELETED with the URI and file path; failure sends ERROR with a
            // localized message that names the path.
            if (success) {
                broadcastDeleted(uriString, filePath);
            }
            else {
                broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, filePath));
            } // if
        } // onDeleteResult
    }; // mapDeleteListener

    /**
     * Package-level accessor for the size given to new maps.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    } // getDefaultCacheSize

    /**
     * Adds or replaces the map stored under key, or removes the entry when cache is null. A null
     * or empty key is ignored. The registry is static, so it is shared by every instance of this
     * service, and it is created on first use as a ConcurrentHashMap, which tolerates access from
     * several threads.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            } // if

            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(key, cache);
                }
                else {
                    cachesByName.remove(key);
                } // if
            } // if
        } // if
    } // registerCache

    /**
     * Returns null when the key is null or empty, when nothing was ever registered, or when no map
     * is stored under that key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;

        if (key != null && key.length() > 0) {
            if (cachesByName != null) {
                cache = cachesByName.get(key);
            } // if
        } // if

        return cache;
    } // getCache

    /**
     * startSave registers a map here right before starting the saver, and switchCache and the
     * loader's LOADED handling look maps up here by file name.
     */
    private static Map<String, AudioCacheMap> cachesByName = null;

    /**
     * Handles downloader events. An event counts for the current cache when its
     * AUDIO_CACHE_FILENAME equals currentName; an event for another cache still updates the
     * current map when that map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        } // no parameter constructor

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUDIO_CACHE_FILENAME");
            // Example: a download was enqueued while currentName was "a", then the user switched
            // to "b"; the event still carries "a", so isCurrentCache is false here.
            boolean isCurrentCache = fileName != null && fileName.equals(currentName);

            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // this uri is being downloaded, change the status to indicate that
                //
                String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI");
                // The URI is added to queuedUris even when it matched only through the map, so the
                // later end event for it counts it as queued and lowers the foreground count.
                if (uriString != null && uriString.length() > 0 && (isCurrentCache || cacheMap.contains(uriString))) {
                    String filePath = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TO_PATH");

                    cacheMap.setState(uriString, CacheItem.ItemStatus.DOWNLOADING);

                    // add it to the set if not there
                    markQueued(uriString);

                    // broadcast the change to anyone listening
                    broadcastDownloading(uriString, filePath);
                } // if
            } // if

            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // record the downloaded file in the cache
                //
                String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(uriString)) {
                        String filePath = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TO_PATH");

                        // Marks the file as present before setting the status DOWNLOADED.
                        cacheMap.setAvailable(uriString, true);
                        cacheMap.setState(uriString, CacheItem.ItemStatus.DOWNLOADED);

                        // The autoplay PendingIntent travels in the downloader's extras. A
                        // cancelled PendingIntent is ignored, so the download is still recorded as
                        // finished.
                        if (intent.getBooleanExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUTOPLAY_INTENT");

                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // ignore
                                } // try
                            } // if
                        } // if

                        // only downloads of the current cache or queued downloads end a foreground download
                        boolean shouldRemove = isCurrentCache || isQueued(uriString);

                        // This removal must follow the computation of shouldRemove; in the reverse
                        // order isQueued would be false for every URI that is not in the current
                        // cache, and the foreground count would never drop for it.
                        if (queuedUris != null) {
                            queuedUris.remove(uriString);

                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            } // if
                        } // if

                        // broadcast the change to anyone listening
                        broadcastDownloaded(uriString, filePath);

                        // changing foreground state - be sure to save the cache when no longer
                        // in foreground
                        if (shouldRemove) {
                            // Example: two downloads running makes the count 2. The first to
                            // finish leaves 1 and the notification stays. The second leaves 0,
                            // which saves the map if it changed and removes the foreground
                            // notification.
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            } // if
                        } // if
                    } // if

                    // This branch runs even when the block above also ran, so a URI held by the
                    // current map but downloaded for another cache is recorded in both.
                    if (!isCurrentCache) {
                        // this download belongs to an inactive cache, let the updater record it
                        // in that cache
                        //
                        String cachePath = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TO_PATH");

                        // All three values are needed for the updater; a missing file name or path
                        // means the inactive cache is not updated.
                        if (uriString != null && !uriString.isEmpty() &&
                                fileName != null && !fileName.isEmpty() &&
                                cachePath != null && !cachePath.isEmpty()) {
                            Intent innerIntent = new Intent("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // copy extras from original intent
                            //
                            if (intent != null) {
                                // The copy brings AUTOPLAY and AUTOPLAY_INTENT along, which the
                                // updater receiver below reads from its SAVED event; the three
                                // puts that follow then override any copied values under those
                                // keys.
                                innerIntent.putExtras(intent.getExtras());
                            } // if

                            innerIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUDIO_CACHE_FILENAME", fileName);
                            innerIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.KEY", uriString);
                            innerIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.PATH", cachePath);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, innerIntent);
                        } // if
                    } // if
                } // if
            } // if

            // Progress only touches the shared notification; it changes neither the map nor the
            // foreground count.
            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update the download notification with the progress
                //
                String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(uriString)) {
                        long progress = intent.getLongExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.PROGRESS_BYTES", 0);
                        long fizeSize = intent.getLongExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TO_PATH");
                        // The notification shows the file name alone. Example:
                        // "/cache/audio/song.mp3" becomes "song.mp3", "C:\\x\\a.mp3" becomes
                        // "a.mp3" through the backslash fallback, and a path with no separator is
                        // shown whole.
                        String displayName = "";

                        if (filePath != null) {
                            displayName = filePath;
                            int delimiter = displayName.lastIndexOf('/');

                            if (delimiter < 0) {
                                delimiter = displayName.lastIndexOf('\\');
                            } // if

                            if (delimiter >= 0) {
                                displayName = displayName.substring(delimiter + 1);
                            } // if
                        } // if

                        // Both byte counts are cast to int, so values above Integer.MAX_VALUE
                        // wrap. The builder is shared, so this content text stays on it for later
                        // builds.
                        Notification notification = getNotificationBuilder().
                                setContentText(displayName).
                                setProgress((int)fizeSize, (int)progress, false).
                                build();

                        // Uses the same id as startForeground, so it replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    } // if
                } // if
            } // if

            // The state becomes CANCELLED for any URI the current map holds, while queue and
            // foreground bookkeeping happen only for the current cache or a queued URI.
            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // get the uri and indicate in the map that this has been cancelled
                //
                String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(uriString)) {
                        cacheMap.setState(uriString, CacheItem.ItemStatus.CANCELLED);

                        // for the active cache remove the cancelled item from the queued list
                        if (isCurrentCache || isQueued(uriString)) {
                            if (queuedUris != null) {
                                queuedUris.remove(uriString);

                                if (queuedUris.isEmpty()) {
                                    queuedUris = null;
                                } // if
                            } // if

                            // changing foreground state - be sure to save the cache when no longer
                            // in foreground
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            } // if
                        } // if
                    } // if
                } // if
            } // if

            // Failure mirrors cancellation, except that it also broadcasts ERROR, with the
            // downloader's message when it has one or with an empty FILE otherwise.
            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.ERROR".equals(action)) {
                // get the uri and indicate in the map that this failed
                //
                String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(uriString)) {
                        cacheMap.setState(uriString, CacheItem.ItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uriString, errorMessage);
                        }
                        else {
                            broadcastError();
                        } // if

                        // for the active cache remove the failed item from the queued list
                        if (isCurrentCache || isQueued(uriString)) {
                            if (queuedUris != null) {
                                queuedUris.remove(uriString);

                                if (queuedUris.isEmpty()) {
                                    queuedUris = null;
                                } // if
                            } // if

                            // changing foreground state - be sure to save the cache when no longer
                            // in foreground
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            } // if
                        } // if
                    } // if
                } // if
            } // if
        } // onReceive

    } // BroadcastReceiver

    /**
     * Handles loader events for two kinds of loads: ordinary loads started by startLoader, and
     * merge loads started by mergeAndDelete with MERGE_AND_DELETE set. Merge loads never set
     * loaderFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        } // no parameter constructor

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // The loader loaded into the map so just attach and refresh
                //
                String key = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // Merge branch example: current is "main" and mergeAndDelete("old") ran. The
                    // map registered under "old" takes in the current items, becomes cacheMap and
                    // is registered under "main"; the "old" file is deleted, "old" is marked not
                    // found and its registry entry is dropped.
                    if (intent.getBooleanExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap newCache = null;

                        // A key equal to currentName is skipped, so the current map is never
                        // merged into itself.
                        if (key != null && key.length() > 0 && !key.equals(currentName)) {
                            newCache = getCache(key);

                            if (newCache != null) {
                                newCache.deleteListener = mapDeleteListener;

                                // set the new status listener
                                //
                                newCache.statusListener = itemStatusListener;

                                // now merge the current items into the loaded cache
                                //
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.merge(cacheMap);
                                } // if

                                // the loaded cache becomes the current cache
                                cacheMap = newCache;

                                // Registered under currentName, not key, so a later save of
                                // currentName writes the merged items.
                                registerCache(currentName, cacheMap);

                                // Remove the file of the merged cache
                                //
                                File cacheFile = getFileStreamPath(key);
                                String cachePath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    // The deletion result is ignored.
                                    final AsyncFileDeleter fileDeleter = new AsyncFileDeleter(
                                            new AsyncFileDeleter.DeleteCallback() {
                                                @Override
                                                public final void onResult(boolean result) {
                                                    // do nothing - no one to listen
                                                } // onResult
                                            });

                                    fileDeleter.execute(cachePath);
                                } // if

                                // make note that this file is no longer necessary to be searched for
                                markNotFound(AudioCacheService.this, key);

                                // Once merged, the map is no longer reachable by its old file
                                // name; only the currentName entry remains.
                                if (key != null && key.length() > 0) {
                                    if (cachesByName != null) {
                                        cachesByName.remove(key);
                                    } // if
                                } // if

                                // now broadcast a change
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            } // if
                        } // if
                    } // if
                    else {
                        // only a load of the current cache is attached
                        //
                        if (key.equals(currentName)) {
                            switchCache(key, true);

                            // just remove the name if it was a pending load
                            //
                            if (key.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            } // if

                            // now broadcast a change
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);

                            // Clearing the name lets a later request load the same file again.
                            loaderFileName = "";
                        } // if
                    } // if
                } // if
            } // if

            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // The loader indicates that the load has been cancelled
                //
                String key = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME");

                // Only a cancel for the load in progress is reported; loaderFileName is cleared so
                // new loads are accepted.
                if (key != null && key.equals(loaderFileName)) {
                    broadcastCancelled(key);
                    loaderFileName = "";
                } // if
            } // if

            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // The loader indicates that it was unable to find a cache file
                //
                String key = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME");

                // For a merge load the missing file is remembered, so mergeAndDelete skips that
                // name from then on; for an ordinary load the error is reported only when the name
                // matches the load in progress.
                if (intent.getBooleanExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.MERGE_AND_DELETE", false)) {
                    // mark this filename as one that does not have a cached version on file
                    markNotFound(AudioCacheService.this, key);
                } // if
                else {
                    if (key != null && key.equals(loaderFileName)) {
                        // broadcast the result
                        broadcastError();

                        // accept new load requests
                        loaderFileName = "";
                    } // if
                } // if
            } // if

            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // The loader indicates that the load was unsuccessful
                //
                String key = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME");

                // Errors of merge loads are not reported and change no state.
                if (!intent.getBooleanExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(loaderFileName)) {
                        // broadcast the result
                        broadcastError();

                        // accept new load requests
                        loaderFileName = "";
                    } // if
                } // if
            } // if
        } // onReceive

    } // AudioCacheLoaderReceiver

    /**
     * Handles saver events. Only the event for pendingSaveName counts; each outcome clears it and
     * then starts any load that was waiting in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        } // no parameter constructor

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // The saver indicates that the write was successful
                //
                String fileName = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME");

                // Example with a change during the save: the save starts at 900, an item changes
                // at 950 and the saver reports at 1000. lastSaveTime becomes 900, and 950 > 900
                // keeps the map unsaved.
                if (fileName != null) {
                    if (fileName.equals(pendingSaveName)) {
                        // lastSaveTime moves only on a successful save, so after a cancel or error
                        // hasUnsavedChanges stays true and the next saveIfChanged tries again. It
                        // takes the time the save started, so a change made while saving stays
                        // unsaved.
                        lastSaveTime = saveStartTime;

                        // broadcast the result
                        broadcastSaved(fileName);

                        // accept new save requests
                        pendingSaveName = "";

                        // now check for pending loads
                        if (pendingLoadName != null && pendingLoadName.length() > 0) {
                            // startLoader clears pendingLoadName itself when it starts the load;
                            // the clear below also drops the request when startLoader refused it
                            // because that name was already loading.
                            startLoader(pendingLoadName);
                            pendingLoadName = "";
                        } // if
                    } // if
                } // if
            } // if

            // A cancelled save leaves lastSaveTime alone, so unsaved changes stay pending for the
            // next saveIfChanged.
            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // The saver indicates that the save has been cancelled
                //
                String fileName = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME");

                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";

                    // now check for pending loads
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    } // if
                } // if
            } // if

            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // The saver indicates that the save was unsuccessful
                //
                String fileName = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME");

                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // broadcast the result
                    broadcastError();

                    // accept new save requests
                    pendingSaveName = "";

                    // now check for pending loads
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    } // if
                } // if
            } // if
        } // onReceive

    } // AudioCacheSaverReceiver

    /**
     * Handles events from the updater started for downloads that belong to an inactive cache. When
     * the current map did not hold the URI, the downloader receiver left it in queuedUris, so its
     * foreground count is settled here; otherwise it was already removed there and only the
     * broadcast remains.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        } // no parameter constructor

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater indicates that the write was successful
                //
                String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.KEY");

                if (uriString != null && uriString.length() > 0) {
                    String filePath = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.PATH");

                    // The autoplay extras arrive in this event, and a cancelled PendingIntent is
                    // ignored as in the downloader receiver.
                    if (intent.getBooleanExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // ignore
                            } // try
                        } // if
                    } // if

                    if (isQueued(uriString)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uriString);

                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            } // if
                        } // if

                        // broadcast the result
                        broadcastDownloaded(uriString, filePath);

                        // changing foreground state - be sure to save the cache when no longer
                        // in foreground
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        } // if
                    } // if
                    else {
                        // broadcast the result
                        broadcastDownloaded(uriString, filePath);
                    } // if
                } // if
            } // if

            // A cancelled update sends no broadcast; only the queue entry and the foreground count
            // are settled.
            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // The updater indicates that the write was cancelled
                //
                String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.KEY");

                if (uriString != null && uriString.length() > 0) {
                    if (isQueued(uriString)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uriString);

                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            } // if
                        } // if

                        // changing foreground state - be sure to save the cache when no longer
                        // in foreground
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        } // if
                    } // if
                } // if
            } // if

            // An update error is handled like a cancel: no broadcast, only queue and foreground
            // bookkeeping for a queued URI.
            if ("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // The updater indicates that the write errored
                //
                String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.KEY");

                if (uriString != null && uriString.length() > 0) {
                    if (isQueued(uriString)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uriString);

                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            } // if
                        } // if

                        // changing foreground state - be sure to save the cache when no longer
                        // in foreground
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        } // if
                    } // if
                } // if
            } // if
        } // onReceive

    } // AudioCacheUpdaterReceiver

    /**
     * Each call must be matched by one decrement in an end handler, or the service stays in the
     * foreground. Repeated calls reuse the same notification id, so one notification is shown
     * however many downloads run.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;

        // keep the service in the foreground while downloads are running
        startForeground(R.id.audio_download_notification, notification);
    } // showForeground

    /**
     * Ignores a null or empty name and a name already loading. loaderFileName is set before the
     * service starts, so a repeated request is refused until the loader reports back.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME", filename);
            loaderFileName = filename;

            startService(intent);

            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            } // if
        } // if
    } // startLoader

    /**
     * Registers the map under filename so it is in the registry under the name passed to the
     * saver. A second save of the same name is ignored while it is pending, but a save of another
     * name replaces pendingSaveName. Example: with "a" pending, saving "b" makes the saver event
     * for "a" no longer match.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(pendingSaveName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);

                intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME", filename);
                pendingSaveName = filename;
                // The time is taken when the save is requested, so a change made after this moment
                // is newer than the lastSaveTime this save will set.
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            } // if
        } // if
    } // startSave

    /**
     * If the key is not registered, a new map is created, registered under the key and loaded
     * from file. Otherwise the registered map is reused. In both cases, when attach is true, the
     * map absorbs the current items, and currentName changes.
     */
    private void switchCache(String key, boolean attach) {
        AudioCacheMap newCache = getCache(key);

        if (newCache == null) {
            // a new audio cache is being opened
            //
            AudioCacheMap previous = cacheMap;
            // The new map replaces cacheMap; with attach false the previous map is only kept if
            // the caller registered it, as setCurrentCache does before calling here.
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);

            if (attach && previous != null) {
                // the new cache takes in the current items
                cacheMap.merge(previous);
            } // if

            // set the new status listener
            cacheMap.statusListener = itemStatusListener;
            // register it and load its contents
            registerCache(key, cacheMap);
            // The map is registered before the load starts, so the LOADED handler finds it by key.
            // currentName is set only after this call; the loader reports through a later
            // broadcast, so the LOADED check sees the new name.
            startLoader(key);
        }
        else {
            // A reused map may still carry listeners from elsewhere; these assignments point it at
            // this service.
            newCache.deleteListener = mapDeleteListener;

            // set the new status listener
            newCache.statusListener = itemStatusListener;

            if (attach) {
                // now merge the current items into the new cache
                //
                if (newCache != cacheMap && cacheMap != null) {
                    newCache.merge(cacheMap);
                } // if
            } // if

            // save the new cache in the current cache map
            cacheMap = newCache;
        } // if

        currentName = key;
    } // switchCache

    /**
     * Saves under currentName; when currentName is still empty, startSave ignores the request.
     */
    private void saveIfChanged() {
        // if there are changes that haven't been saved save now
        //
        if (hasUnsavedChanges()) {
            startSave(currentName, cacheMap);
        } // if
    } // saveIfChanged

    /**
     * Generic failure with an empty FILE, for outcomes that have no message, such as a failed load
     * or save.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    } // broadcastError

    /**
     * status must not be null, since its name() is what gets sent.
     */
    final void broadcastStatusChange(String key, CacheItem.ItemStatus status) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.STATUS", status.name());
        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    } // broadcastStatusChange

    /**
     * Error broadcast naming the affected URI or file, without a message.
     */
    final void broadcastError(String fileURI) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILE", fileURI);
        localBroadcast.sendBroadcast(intent);
    } // broadcastError

    final void broadcastDeleted(String uriString, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI", uriString);
        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    } // broadcastDeleted

    /**
     * Error broadcast that carries both the affected URI and a message to show.
     */
    final void broadcastErrorMessage(String fileURI, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILE", fileURI);
        localBroadcast.sendBroadcast(intent);
    } // broadcastErrorMessage

    /**
     * Sent after a successful save of the named cache file.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    } // broadcastSaved

    /**
     * Sent after a load or merge of the named cache file has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    } // broadcastLoaded

    /**
     * Shared by cancelled loads and cancelled saves; the FILENAME tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    } // broadcastCancelled

    /**
     * Sent when the downloader reports that a URI has started, with the path the file is written
     * to.
     */
    final void broadcastDownloading(String uriString, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI", uriString);
        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    } // broadcastDownloading

    /**
     * Sent both for downloads of the current cache and for updates recorded in an inactive cache.
     */
    final void broadcastDownloaded(String uriString, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI", uriString);
        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    } // broadcastDownloaded

    /**
     * Sent by enqueueDownload when the file is already on disk and no download is started.
     */
    private void broadcastAlreadyInCache(String uriString, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI", uriString);
        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    } // broadcastAlreadyInCache

    /**
     * Compares wall-clock times. For example, a change at 1000 and a save started at 900 means
     * unsaved (true). A save started at 1500 after that change means saved (false).
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    } // hasUnsavedChanges

    /**
     * Built once and then reused, so a content text or progress set on it carries over into later
     * builds. Its channel id matches the channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).
                            setCategory(Notification.CATEGORY_SERVICE).
                            setSmallIcon(android.R.drawable.stat_sys_download).
                            setTicker("").
                            setOnlyAlertOnce(true).
                            setOngoing(true).
                            setShowWhen(false);
        }
        return notificationBuilder;
    } // getNotificationBuilder

    /**
     * Saves the current map under the given name, which may differ from currentName.
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    } // saveCache

    /**
     * ArraySet ignores duplicates, so marking a URI twice still needs only one removal.
     */
    private void markQueued(String uriString) {
        if (queuedUris == null) {
            queuedUris = new ArraySet<String>();
        }
        queuedUris.add(uriString);
    }

    /**
     * Writes "notfound_" plus the file name into the private "AudioCacheService" preferences,
     * which mergeAndDelete reads; apply() writes asynchronously. An empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False when nothing is queued or the URI is null.
     */
    final boolean isQueued(String uriString) {
        boolean queued = false;
        if (queuedUris != null && uriString != null) {
            queued = queuedUris.contains(uriString);
        }

        return queued;
    }

    /**
     * ************************************************************************
     * Implement the AudioCacheControl interface to define the public part of the audio cache service
     */

    @Override
    public final boolean deleteCache(String uriString) {
        // Returns true as soon as the network is available and the item is cached, before any file
        // is removed; the real outcome arrives later as a DELETED or ERROR broadcast. When the
        // recorded file is already gone, the item is reset at once and no broadcast is sent.
        boolean deleted = false;

        if (cacheMap != null && uriString != null && uriString.length() > 0) {
            if (NetworkUtil.isNetworkAvailable()) {
                if (cacheMap.isCached(uriString)) {
                    String filePath = cacheMap.getItemPath(uriString);

                    if (filePath != null && filePath.length() > 0) {
                        File outFile = new File(filePath);
                        if (outFile.exists()) {
                            AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    // On success the item is marked unavailable and returns to
                                    // READY, ready for a new download.
                                    if (result) {
                                        cacheMap.setAvailable(uriString, false);
                                        cacheMap.setState(uriString, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(uriString, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(
                                                uriString,
                                                getString(R.string.unable_to_delete_file, filePath));
                                    } // if
                                } // onResult
                            });

                            fileDeleter.execute(filePath);
                        }
                        else {
                            cacheMap.setAvailable(uriString, false);
                            cacheMap.setState(uriString, CacheItem.ItemStatus.READY);
                        } // if
                    } // if

                    deleted = true;
                } // if
            } // if
        } // if

        return deleted;
    } // deleteCache

    @Override
    public final void setItemProgress(String uriString, int progress) {
        // Each delegating method below becomes a no-op or returns a default (an empty item, "" or
        // false) when there is no current map, such as after onDestroy.
        if (cacheMap != null) {
            cacheMap.setProgress(uriString, progress);
        } // if
    } // setItemProgress

    @Override
    public final void setItemState(String uriString, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setState(uriString, status);
        } // if
    } // setItemState

    @Override
    public final void setItemProgressState(String uriString, int progress, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressState(uriString, progress, status);
        } // if
    } // setItemProgressState

    /**
     * Falls back to CacheItem.empty() rather than null when there is no current map.
     */
    @Override
    public final CacheItem getItem(String uriString) {
        CacheItem itemObject;

        if (cacheMap != null) {
            itemObject = cacheMap.getItem(uriString);
        }
        else {
            itemObject = CacheItem.empty();
        } // if

        return itemObject;
    } // getItem

    @Override
    public final void setItemAvailable(String uriString, boolean value) {
        if (cacheMap != null) {
            cacheMap.setAvailable(uriString, value);
        } // if
    } // setItemAvailable

    @Override
    public final String getItemFileName(String uri) {
        String value = "";

        if (cacheMap != null) {
            value = cacheMap.getItemFileName(uri);
        } // if

        return value;
    } // getItemFileName

    @Override
    public final String getItemPath(String uri) {
        String value = "";

        if (cacheMap != null) {
            value = cacheMap.getItemPath(uri);
        } // if

        return value;
    } // getItemPath

    @Override
    public final boolean isItemCached(String uri) {
        boolean value = false;

        if (cacheMap != null) {
            value = cacheMap.isCached(uri);
        } // if

        return value;
    } // isItemCached

    @Override
    public final boolean containsItem(String uri) {
        boolean value = false;

        if (cacheMap != null) {
            value = cacheMap.contains(uri);
        } // if

        return value;
    } // containsItem

    @Override
    public final String getCacheDirectory() {
        String cacheDirectory = "";

        if (cacheMap != null) {
            cacheDirectory = cacheMap.getDirectory();
        } // if

        return cacheDirectory;
    } // getCacheDirectory

    /**
     * Returns true when the URI is already queued, already on disk (unless overwrite is set) or
     * newly handed to the downloader. Returns false when there is no map, the URI is empty, or
     * there is no network.
     */
    @Override
    public final boolean enqueueDownload(String uriString, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean queued = isQueued(uriString);

        if (!queued) {
            if (cacheMap != null && uriString != null && uriString.length() > 0) {
                // double check to see if the file is already on disk or not. If so accept it and
                // move on
                //
                if (!overwrite && cacheMap.isCached(uriString)) {
                    String filePath = cacheMap.getItemPath(uriString);
                    File checkFile = new File(filePath);

                    if (checkFile.exists()) {
                        // this is already in the cache
                        //
                        cacheMap.setState(uriString, CacheItem.ItemStatus.READY);

                        broadcastAlreadyInCache(uriString, filePath);

                        // An item already on disk returns without entering the foreground, so the
                        // foreground count is untouched.
                        return true;
                    } // if
                } // if

                if (NetworkUtil.isNetworkAvailable()) {
                    // The item is marked QUEUED only once a download will actually start.
                    cacheMap.setState(uriString, CacheItem.ItemStatus.QUEUED);

                    // create the directory for cache files
                    //
                    new File(cacheMap.getDirectory()).mkdirs();

                    // The path is created and stored in the map first, and the intent below reads
                    // it back from the map.
                    String cachePath = cacheMap.createPath(uriString);

                    // remember where this item gets cached
                    //
                    cacheMap.setPath(uriString, cachePath);

                    // hand the download to the downloader service
                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI", uriString);
                    downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TO_PATH", cacheMap.getItemPath(uriString));
                    downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUTOPLAY", autoPlay);
                    // Stamping currentName lets FileDownloaderReceiver tell whether each event
                    // belongs to the cache that is current when it arrives.
                    downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUDIO_CACHE_FILENAME", currentName);
                    downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    } // if
                    // The downloader always receives false here; the overwrite argument only
                    // decides whether the disk check above runs.
                    downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.OVERWRITE", false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    // A response of type text/html is listed as unacceptable for an audio file.
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // we have to be in foreground so the download can operate
                    // Notification will be updated as processing proceeds
                    Notification notification = getNotificationBuilder().
                            setContentText("").
                            build();

                    // Foreground is entered only for a request handed to the downloader, whose
                    // end event takes it away again.
                    showForeground(notification);

                    // start the download
                    startService(downloadIntent);

                    // The URI is recorded so that the end event can release the foreground slot
                    // that showForeground took.
                    markQueued(uriString);

                    queued = true;
                } // if -- network available
            } // if
        }
        return queued;
    }

    @Override
    public final boolean download(String uriString)
    {
        // Plain download: no overwrite and no autoplay.
        return enqueueDownload(uriString, false, false, null);
    } // download

    @Override
    public final void cancelDownload(String uriString)
    {
        // A cancel is sent only for QUEUED or DOWNLOADING items; the downloader's CANCELLED event
        // then updates the state and the foreground count.
        if (cacheMap != null && uriString != null && uriString.length() > 0)
        {
            CacheItem.ItemStatus status = cacheMap.getState(uriString);

            if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
            {
                // ask the downloader to cancel this uri
                final Intent downloadIntent = new Intent("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);

                downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI", uriString);
                downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUDIO_CACHE_FILENAME", currentName);

                startService(downloadIntent);
            } // if
        } // if
    } // cancelDownload

    @Override
    public final void setCurrentCache(String filename) {
        // filename must not be null. Example: with "a" current and holding items,
        // setCurrentCache("b") registers and saves "a", then reuses or loads "b" without merging,
        // and currentName becomes "b". With no current name, the new cache takes in the items held
        // so far.
        if (filename.length() > 0) {

            if (cacheMap != null) {
                // if it is currently active then ignore
                //
                if (filename.equals(currentName)) {
                    return;
                } // if

                if (currentName == null || currentName.length() <= 0) {
                    // no current cache yet, attach the new one to the current items
                    switchCache(filename, true);
                    return;
                } // if

                // register the current map so it will persist until it is saved
                registerCache(currentName, cacheMap);

                // start a save for this now
                saveCache(currentName);
            } // if

            // switch to the new cache, loading it if it is not registered yet
            switchCache(filename, false);
        } // if
    } // setCurrentCache

    @Override
    public final void mergeAndDelete(String filename) {
        // if there was no cached audio then the merge must be aborted
        //
        boolean processLoad = false;

        // Skips the load when the name was marked not found or is the current cache. The loader is
        // started directly, without loaderFileName, so merge loads bypass the duplicate check of
        // startLoader.
        if (filename.length() > 0) {
            boolean isCached = true;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    isCached = !prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (isCached) {
                processLoad = !filename.equals(currentName);
            } // if
        } // if

        if (processLoad) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME", filename);
            intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.MERGE_AND_DELETE", true);
            startService(intent);
        } // if
    } // mergeAndDelete

    /**
     * ******************************************************
     * end of AudioCacheControl interface implementation.
     */

    @Override
    public IBinder onBind(Intent intent) {
        // return a binder that gives access to this service. It hands this service to clients
        // through the AudioCacheControl methods.
        return new CacheBinder<AudioCacheService>(this);
    } // onBind

    @Override
    public void onCreate() {
        // localBroadcast must exist before any receiver is registered below.
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.NONE is treated like no map, so a fresh map is created in its place.
        if (cacheMap == null || cacheMap == AudioCacheMap.NONE) {
            // start the audio cache map
            //
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteListener);
        } // if

        // set the new status listener
        cacheMap.statusListener = itemStatusListener;

        // Each receiver is created and registered only when its field is null, so one instance
        // never registers the same receiver twice; onDestroy unregisters them and resets the
        // fields.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            } // if
        } // if

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Saves and loads from an earlier life of the service are forgotten, so new
                // requests for those names are accepted.
                pendingSaveName = "";
            } // if
        } // if

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            } // if
        } // if

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            } // if
        } // if
    } // onCreate

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so the outcome of that save is not handled
        // by this instance.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        } // if

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        } // if

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        } // if

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        } // if

        // if there are changes that haven't been saved save now
        //
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        } // if

        cacheMap = null;

        super.onDestroy();
    } // onDestroy

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    } // onLowMemory

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must not be null, since equals is called on it. Each action block is checked
        // independently, and the service is not restarted by the system after being killed,
        // because it returns START_NOT_STICKY.
        final String action = intent.getAction();

        if (action.equals("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.action.SAVE_CACHE")) {
            // save the current map to disk if it is current
            String filename = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME");

            // A missing FILENAME falls back to currentName; if both are empty, startSave ignores
            // the request.
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                } // if
            } // if

            boolean onlyIfChanged = intent.getBooleanExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.ONLY_IF_CHANGED", false);
            // Example: ONLY_IF_CHANGED true with a change at 1000 and a last save at 900 saves;
            // with nothing changed since the last save, no save happens.
            boolean save = !onlyIfChanged || hasUnsavedChanges();

            if (save) {
                saveCache(filename);
            } // if
        } // if -- save audioCache

        if (action.equals("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.action.LOAD_CACHE")) {
            // load a description of the map
            String filename = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FILENAME");

            // A missing FILENAME falls back to currentName; startLoader ignores an empty name or a
            // name already loading.
            if (filename == null || filename.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    filename = currentName;
                } // if
            } // if

            startLoader(filename);
        } // if -- load

        if (action.equals("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.action.DOWNLOAD")) {
            // process the download request
            String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI");
            // The same extras that enqueueDownload takes as arguments; a missing AUTOPLAY_INTENT
            // arrives as null.
            boolean overwrite = intent.getBooleanExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUTOPLAY", false);

            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.AUTOPLAY_INTENT");

            // return value to caller is not important here
            enqueueDownload(uriString, overwrite, autoplay, autoPlayIntent);
        } // if

        if (action.equals("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCache.action.DELETE")) {
            // process the delete request
            String uriString = intent.getStringExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.extra.FROM_URI");

            // return value to caller is not important here
            deleteCache(uriString);
        } // if

        return Service.START_NOT_STICKY;
    } // onStartCommand

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    } // onTaskRemoved

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    } // onUnbind

} // AudioCacheService

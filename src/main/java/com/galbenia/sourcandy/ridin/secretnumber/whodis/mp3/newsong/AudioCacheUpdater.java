/*
 * Handles only the SET_DOWNLOADED action, one request at a time on a worker thread, after entering
 * the foreground. It takes the map registered for the cache file name. Failing that, it loads the
 * map from the file, or starts empty when the file doesn't exist. It records the key as available
 * and DOWNLOADED at the given path and writes the map back to the file. It then broadcasts SAVED
 * or ERROR with the key, path, autoplay flag and autoplay PendingIntent from the request.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache that is not the current one: the map registered under its file
 * name, or else the map in that file, gets the item and is written back to the file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    } // constructor

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    } // onCreate

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns here, and no broadcast is sent.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        } // if

        // The file name's extra key is built inline, apart from the other extras.
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);

            if (cache == null) {
                // This map is only filled and written to the file, never registered. Its
                // statusListener is null, so setState notifies no one.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                try {
                    AudioCacheLoader.read(this, cache, filename);
                }
                catch (FileNotFoundException e) {
                    // the cache has no file yet: this write makes it
                } // try
            } // if

            // Each setter creates the item when the key is new. setState comes last, so a
            // registered map's listener sees path and availability already set.
            cache.setPath(key, path);
            cache.setAvailable(key, true);
            cache.setState(key, CacheItem.ItemStatus.DOWNLOADED);

            // Even a registered map is written, so the file matches the map in memory.
            AudioCacheSaver.write(this, cache, filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            // This covers read errors other than a missing file, as well as write errors.
            result = "ERROR";
        } // try

        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // This is null when the request had no such extra, and null is passed on unchanged.
        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent
} // AudioCacheUpdater

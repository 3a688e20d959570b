/*
 * Reads a stored cache file on an IntentService worker thread, one request at a time.
 * onHandleIntent parses the file into a fresh AudioCacheMap. If merging is asked or no map is
 * registered for the name, that map is registered with AudioCacheService; otherwise the registered
 * map takes in its items. A local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR
 * then returns the file name and merge flag. AudioCacheUpdater reuses read.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file, a private app file, into the map registered under its name, or, to
 * merge it, into a new map that it registers under that name.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Extra keys and broadcast actions are built from this prefix, so receivers must match the
     * full strings.
     */
    private static final String PREFIX = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    } // constructor

    /**
     * @throws FileNotFoundException when there is no such file
     */
    static void read(Context context, AudioCacheMap cache, String filename) throws IOException {
        // A missing file throws FileNotFoundException here, which onHandleIntent reports apart
        // from other errors.
        InputStream in = context.openFileInput(filename);

        try {
            cache.read(in);
        }
        finally {
            // Runs even when cache.read throws, for example on JSON that is not a cache array.
            in.close();
        } // try
    } // read

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result = "LOADED";

        try {
            // With the default size, a file holding more items drops the first-read ones while it
            // is read, and their files are deleted. Those items are the least recently used,
            // because write saves in that order.
            AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            read(this, loaded, filename);
            AudioCacheMap registered = AudioCacheService.getCache(filename);

            // With merge set, the loaded map replaces any registered one. Otherwise an existing
            // map keeps its items and takes the file's items, which win for the same uri.
            if (merge || registered == null) {
                AudioCacheService.registerCache(filename, loaded);
            }
            else {
                registered.merge(loaded);
            } // if
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        } // try

        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent
} // AudioCacheLoader

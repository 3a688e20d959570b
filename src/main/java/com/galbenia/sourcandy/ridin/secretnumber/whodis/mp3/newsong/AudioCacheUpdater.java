package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

    /**
     * AudioCacheService starts it with startForegroundService, so it enters the foreground, in the
     * channel that the service made.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    } // onCreate

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        } // if

        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);

            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

                try {
                    InputStream in = openFileInput(filename);

                    try {
                        cache.read(in);
                    }
                    finally {
                        in.close();
                    } // try
                }
                catch (FileNotFoundException e) {
                    // the cache has no file yet: this write makes it
                } // try
            } // if

            cache.setPath(key, path);
            cache.setAvailable(key, true);
            cache.setState(key, CacheItem.ItemStatus.DOWNLOADED);

            OutputStream out = openFileOutput(filename, MODE_PRIVATE);

            try {
                cache.write(out);
            }
            finally {
                out.close();
            } // try
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        } // try

        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent
} // AudioCacheUpdater

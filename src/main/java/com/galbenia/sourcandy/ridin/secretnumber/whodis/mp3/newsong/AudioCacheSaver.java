/*
 * Writes a registered cache map to its private file on an IntentService worker thread, after
 * entering the foreground in onCreate. onHandleIntent looks up the map for the name and writes it
 * as JSON, replacing the file's content. It then broadcasts SAVED, or ERROR when no map is
 * registered or writing fails, with the file name. AudioCacheUpdater also uses write and
 * enterForeground.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a file name to that private app file.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    } // constructor

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    } // onCreate

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so they enter
     * the foreground, in the channel that the service made.
     */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    } // enterForeground

    static void write(Context context, AudioCacheMap cache, String filename) throws IOException {
        // MODE_PRIVATE truncates any existing file, so the new JSON fully replaces the old
        // content.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

        try {
            cache.write(out);
        }
        finally {
            // The stream is closed even when cache.write throws.
            out.close();
        } // try
    } // write

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Starts as ERROR, so a missing registered map is reported without opening the file.
        String result = "ERROR";

        if (cache != null) {
            try {
                write(this, cache, filename);
                result = "SAVED";
            }
            catch (IOException e) {
                // The failure is only logged, and result stays ERROR.
                e.printStackTrace();
            } // try
        } // if

        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // onHandleIntent
} // AudioCacheSaver

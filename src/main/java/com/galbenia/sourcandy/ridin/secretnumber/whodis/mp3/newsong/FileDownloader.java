/*
 * Requests run one at a time on the IntentService worker thread, in arrival order. onStartCommand
 * sees each intent first on the main thread. A cancel is acted on in both places: onStartCommand
 * marks the uri in cancelledUris and disconnects a live connection for it. Later the worker
 * reaches the cancel in its turn and clears the mark. The worker checks the mark before
 * connecting, between chunks and after a failure, so a marked download ends as CANCELLED rather
 * than ERROR. currentUri and connection are shared between the two threads, which is why they are
 * volatile.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri at a time over HTTP(S) to a file, broadcasting DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. The bytes go to a ".part" file that becomes the file only when
 * the download is whole.
 */
public class FileDownloader extends IntentService {

    /**
     * Every action and extra name is built from this prefix, so receivers and senders must use the
     * same full strings.
     */
    private static final String PREFIX = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    /**
     * Uris whose CANCEL came in; the worker drops each once it has ended that download.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();
    /**
     * Non-null only while the worker runs a download. onStartCommand compares it with a cancelled
     * uri.
     */
    private volatile String currentUri;
    /**
     * Assigned only once the connection is opened. A cancel that comes earlier just leaves the
     * mark, which the read loop checks.
     */
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    } // constructor

    /**
     * A cancel is handled here, on arrival: the running download of that uri is cut off at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed on to super untouched.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uriString = intent.getStringExtra(EXTRA_FROM_URI);

            if (uriString != null) {
                // The mark is added before the disconnect, so the worker's failing read finds it
                // and reports CANCELLED.
                cancelledUris.add(uriString);
                // The volatile field is read once, so the null check and the disconnect act on the
                // same connection.
                HttpURLConnection running = connection;

                if (uriString.equals(currentUri) && running != null) {
                    running.disconnect();
                } // if
            } // if
        } // if

        // super queues the cancel as well, so onHandleIntent later clears its mark.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

    @Override
    protected void onHandleIntent(Intent intent) {
        String uriString = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this cancel has ended
            if (uriString != null) {
                // Clearing the mark here keeps it from cancelling a later request for the same
                // uri. If the download already consumed the mark, this does nothing.
                cancelledUris.remove(uriString);
            } // if
            return;
        } // if

        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // For example, path "/d/song.mp3" downloads into "/d/song.mp3.part".
        File part = new File(path + ".part");

        // The cancel came before this download started: the mark is consumed and no connection is
        // made.
        if (cancelledUris.remove(uriString)) {
            broadcast(intent, "CANCELLED");
            return;
        } // if

        currentUri = uriString;
        broadcast(intent, "DOWNLOADING");

        try {
            // With OVERWRITE set, any existing file at path is deleted before the request.
            if (intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
                new File(path).delete();
            } // if

            connection = (HttpURLConnection) new URL(uriString).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            } // if

            // getResponseCode sends the request. A disconnect from a cancel makes this or a later
            // read throw IOException.
            int code = connection.getResponseCode();

            // Integer division keeps only the class: 200 and 206 give 2 and pass, while 404 gives
            // 4 and 301 gives 3 and fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            } // if

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");

            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            } // if

            // This is -1 when the server sends no length, and it is passed on as it is in each
            // PROGRESS.
            long total = connection.getContentLengthLong();
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);

            try {
                byte[] buffer = new byte[8192];
                int count;

                // The cancel mark is checked before each read, and a read of -1 ends the loop. One
                // PROGRESS broadcast goes out per chunk of up to 8192 bytes, so a 1 MB file sends
                // at least 128.
                while (!cancelledUris.contains(uriString) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;

                    Intent progressIntent = broadcastIntent(intent, "PROGRESS");
                    progressIntent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                } // while
            }
            finally {
                out.close();
                in.close();
            } // try

            // A cancel seen after the loop means the part file is incomplete, so it is deleted
            // instead of renamed.
            if (cancelledUris.remove(uriString)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            }
            else if (part.renameTo(new File(path))) {
                broadcast(intent, "DOWNLOADED");
            }
            else {
                throw new IOException("Unable to write " + path);
            } // if
        }
        catch (IOException e) {
            // This catches HTTP, content-type, stream and rename failures, as well as the
            // exception a cancel's disconnect causes. The partial file is always removed.
            part.delete();

            // The mark tells a cancel apart from a real failure.
            if (cancelledUris.remove(uriString)) {
                broadcast(intent, "CANCELLED");
            }
            else {
                Intent errorIntent = broadcastIntent(intent, "ERROR");
                // The message is e.toString(), for example "java.io.IOException: HTTP 404 Not
                // Found".
                errorIntent.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
            } // if
        }
        finally {
            // Clearing both fields stops onStartCommand from disconnecting a finished download or
            // matching a stale uri.
            if (connection != null) {
                connection.disconnect();
            } // if

            connection = null;
            currentUri = null;
        } // try
    } // onHandleIntent

    /**
     * A broadcast that carries the request's uri, path, cache name and autoplay as they came.
     */
    private Intent broadcastIntent(Intent request, String result) {
        // For example, result "DOWNLOADED" gives PREFIX + "FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // Autoplay is false when the request had none. The pending intent is passed on as it came,
        // or as null.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        return intent;
    } // broadcastIntent

    private void broadcast(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, result));
    } // broadcast
} // FileDownloader

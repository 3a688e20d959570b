/*
 * Runs real downloads through the bound cache control against five kinds of answer: a normal file,
 * a second path ending in the same name, an HTML page, a missing path, and a slow file that can be
 * cancelled. Each test starts a download and waits on broadcasts from AudioCacheService and
 * FileDownloader. It then checks the item's state, its file on disk, and whether the service has
 * left the foreground. tearDown deletes whatever file each uri was given, so no download carries
 * over into the next test.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import static com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.AudioCacheServiceTest.NEWSONG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Downloads through AudioCacheService and FileDownloader, from a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * 50000 zero bytes form the body of every answer; only their length is ever checked.
     */
    private static final byte[] AUDIO = new byte[50000];

    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;
    private AudioCacheControl cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which uri reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A path with no context of its own, such as /missing.mp3, falls to this root context,
        // which answers 404 with no body (a length of -1).
        server.createContext("/", exchange -> exchange.sendResponseHeaders(404, -1));
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", false));
        server.createContext("/two/song.mp3", exchange -> answer(exchange, "audio/mpeg", false));
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", true));
        // A thread pool lets a slow answer keep running while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new ServiceHost(NEWSONG + "AudioCache.broadcast.DOWNLOADED", NEWSONG + "AudioCache.broadcast.ALREADY_IN_CACHE",
                NEWSONG + "FileDownloader.broadcast.PROGRESS", NEWSONG + "FileDownloader.broadcast.ERROR",
                NEWSONG + "FileDownloader.broadcast.CANCELLED", NEWSONG + "AudioCache.broadcast.ERROR");
        service = host.create(AudioCacheService.class);
        cache = AudioCacheServiceTest.bind(service);
    }

    /** The slow answer sends a hundred bytes every 50 ms. */
    private void answer(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // a connection that is not kept alive is closed at once when the client lets go
        exchange.getResponseHeaders().set("Connection", "close");
        // The declared length is the full 50000 bytes, the same length the downloaded files are
        // checked against.
        exchange.sendResponseHeaders(200, AUDIO.length);
        OutputStream body = exchange.getResponseBody();
        try {
            // The slow answer sends 500 chunks of 100 bytes with 50 ms between them, about 25
            // seconds in all, so a cancel lands partway through; the fast answer sends everything
            // in one write.
            int chunk = slow ? 100 : AUDIO.length;
            for (int sent = 0; sent < AUDIO.length; sent += chunk) {
                body.write(AUDIO, sent, Math.min(chunk, AUDIO.length - sent));
                body.flush();
                if (slow) {
                    Thread.sleep(50);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
        // The exchange is closed whether the body was sent in full or the write failed.
        exchange.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (String path : new String[] {"/song.mp3", "/two/song.mp3", "/page.mp3", "/slow.mp3", "/missing.mp3"}) {
            // Every path any test may have used is removed, and the cache is asked for each uri's
            // path rather than the path being built here.
            new File(cache.getItemPath(uri(path))).delete();
        }
        host.shutDown();
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aDownloadEndsWithTheFileInTheCacheAndAgainIsAlreadyThere() {
        String song = uri("/song.mp3");
        // A true return doesn't mean the file is there yet; the test waits for DOWNLOADED before
        // it looks at the file.
        assertTrue(cache.download(song));
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.DOWNLOADED");
        File file = new File(cache.getItemPath(song));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        // The name only has to end with the uri's last segment, so the cache may put something in
        // front of it.
        assertTrue(file.getName(), file.getName().endsWith("song.mp3"));
        assertEquals(AUDIO.length, file.length());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(song).state);
        assertTrue(cache.isItemCached(song));
        // The service has left the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // nothing to download, so the service stays out of the foreground
        assertTrue(cache.download(song));
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.ALREADY_IN_CACHE");
        // A second request for a cached item leaves it READY rather than DOWNLOADED.
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(song).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void twoUrisWithTheSameLastSegmentGetTheirOwnFiles() {
        String one = uri("/song.mp3");
        String two = uri("/two/song.mp3");
        cache.download(one);
        // The second download starts only after the first is cached, so its path is chosen while
        // the first file already exists.
        host.runUntil(() -> cache.isItemCached(one));
        cache.download(two);
        host.runUntil(() -> cache.isItemCached(two));
        assertNotEquals(cache.getItemPath(one), cache.getItemPath(two));
        assertEquals(AUDIO.length, new File(cache.getItemPath(one)).length());
        assertEquals(AUDIO.length, new File(cache.getItemPath(two)).length());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInAnError() {
        String page = uri("/page.mp3");
        cache.download(page);
        // The server answers 200 with an HTML content type, and the error message names that type.
        String message = host.awaitBroadcast(NEWSONG + "FileDownloader.broadcast.ERROR").getStringExtra(NEWSONG + "extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
        // The cache service passes the error on, with the uri in FILE and the same message.
        Intent error = host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.ERROR");
        assertEquals(page, error.getStringExtra(NEWSONG + "extra.FILE"));
        assertEquals(message, error.getStringExtra(NEWSONG + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(page).state);
        // Neither the final file nor a file with ".part" added to its path is left behind.
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertFalse(new File(cache.getItemPath(page) + ".part").exists());

        // Clearing the recorded broadcasts keeps the first download's ERROR from answering the
        // waits for the second download.
        host.broadcasts.clear();
        String missing = uri("/missing.mp3");
        cache.download(missing);
        message = host.awaitBroadcast(NEWSONG + "FileDownloader.broadcast.ERROR").getStringExtra(NEWSONG + "extra.ERROR_MESSAGE");
        // The 404 from the root context is reported with its status code in the message.
        assertTrue(message, message.contains("404"));
        assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(missing).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelStopsTheDownloadAndLeavesNoFile() {
        String slow = uri("/slow.mp3");
        cache.download(slow);
        // Waiting for a PROGRESS broadcast ensures the download is under way, in state
        // DOWNLOADING, before it is cancelled.
        host.awaitBroadcast(NEWSONG + "FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, cache.getItem(slow).state);
        cache.cancelDownload(slow);
        host.awaitBroadcast(NEWSONG + "FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(slow).state);
        // The cancel leaves neither the file nor its ".part" file.
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertFalse(new File(cache.getItemPath(slow) + ".part").exists());
    }
}

/*
 * Drives AudioCacheService through its bound AudioCacheControl, its start intents and its local
 * broadcasts, and checks the cache files it leaves on disk. setUp registers a.cache and b.cache
 * and binds a fresh service for each test. Loading, saving and deleting finish off the calling
 * thread, so each test waits on the host for the named broadcasts before it checks anything. Cache
 * files are written and read directly with AudioCacheSaver and AudioCacheLoader, so a test can
 * prepare a cache the service has never seen, or check what the service wrote. The last test
 * exercises AudioCacheMap alone, without the service.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name used here; DownloadsTest imports it, so it stays
     * package-visible.
     */
    static final String NEWSONG = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.";
    static final String SONG_A = "https://music.example/a.mp3";
    static final String SONG_B = "https://music.example/b.mp3";

    private ServiceHost host;
    private Context app;
    private AudioCacheService service;
    private AudioCacheControl cache;

    @After
    public void tearDown() {
        host.shutDown();
    }

    @Before
    public void setUp() {
        // These are the actions the tests wait on; each awaitBroadcast below names one of them.
        host = new ServiceHost(NEWSONG + "AudioCache.broadcast.SAVED", NEWSONG + "AudioCache.broadcast.LOADED",
                NEWSONG + "AudioCache.broadcast.ERROR", NEWSONG + "AudioCache.broadcast.DELETED",
                NEWSONG + "AudioCache.broadcast.DOWNLOADED", NEWSONG + "AudioCacheUpdater.broadcast.SAVED");
        app = host.app;
        for (String name : new String[] {"a.cache", "b.cache"}) {
            // Both names go into the static registry before the service is created, each with a
            // null second argument; getCache later reads the same registry.
            AudioCacheService.registerCache(name, null);
        }
        service = host.create(AudioCacheService.class);
        cache = bind(service);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheControl bind(AudioCacheService service) {
        // onBind hands back a CacheBinder, and its getService yields the control interface the
        // tests call; the cast is unchecked because the type argument can't be checked at run
        // time.
        return ((CacheBinder<AudioCacheService>) service.onBind(new Intent(service, AudioCacheService.class))).getService();
    }

    /** A cache file with each uri downloaded to its path. */
    private void writeCache(String name, String... urisAndPaths) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The varargs come in uri, path pairs, so the count must be even; an odd count runs past
        // the end of the array on the last pair. Each uri is also marked available and DOWNLOADED,
        // so it reads back as cached.
        for (int i = 0; i < urisAndPaths.length; i += 2) {
            map.setPath(urisAndPaths[i], urisAndPaths[i + 1]);
            map.setAvailable(urisAndPaths[i], true);
            map.setState(urisAndPaths[i], CacheItem.ItemStatus.DOWNLOADED);
        }
        AudioCacheSaver.write(app, map, name);
    }

    private AudioCacheMap readCache(String name) throws IOException {
        // A fresh map of size 10 with no listener, so reading a file back leaves the service's own
        // items untouched.
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheLoader.read(app, map, name);
        return map;
    }

    /** Makes a.cache current; it has no file yet, so the load ends in an error. */
    private void startWithCacheA() {
        cache.setCurrentCache("a.cache");
        // The ERROR from the failed load is awaited and then cleared, so it is no longer among the
        // recorded broadcasts when later checks run.
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.ERROR");
        host.broadcasts.clear();
        // SONG_A gives the current cache one downloaded item, so a save has something to write.
        cache.setItemAvailable(SONG_A, true);
        cache.setItemState(SONG_A, CacheItem.ItemStatus.DOWNLOADED);
    }

    @Test
    public void savesItsCacheAndASecondInstanceLoadsItBack() {
        startWithCacheA();
        // Saving is asked for through a start intent rather than through the control, and the
        // SAVED broadcast names the written file in its FILENAME extra.
        app.startService(new Intent(NEWSONG + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertEquals("a.cache", host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.SAVED").getStringExtra(NEWSONG + "extra.FILENAME"));

        // The first instance is destroyed and a.cache is registered again before a second instance
        // is made, as setUp did for the first; the second instance then has only the file to load
        // from.
        service.onDestroy();
        AudioCacheService.registerCache("a.cache", null);
        AudioCacheControl second = bind(host.create(AudioCacheService.class));
        second.setCurrentCache("a.cache");
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.LOADED");
        assertTrue(second.isItemCached(SONG_A));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, second.getItem(SONG_A).state);
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedAgain() throws InterruptedException {
        startWithCacheA();
        // onStartCommand is called directly with start id 1, so the save begins at once; the 5 ms
        // sleep lets it get under way before SONG_B changes.
        service.onStartCommand(new Intent(NEWSONG + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
        Thread.sleep(5);
        cache.setItemState(SONG_B, CacheItem.ItemStatus.DOWNLOADED);
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.SAVED");
        service.onDestroy();
        // The change made during the save must leave work behind: after onDestroy, the next
        // started service has to be AudioCacheSaver. A null intent becomes a null class name, so
        // the assert fails with a message rather than a NullPointerException.
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save == null ? null : save.getComponent().getClassName());
    }

    @Test
    public void switchingCachesSavesTheOldAndLoadsTheNew() throws IOException {
        writeCache("b.cache", SONG_B, "/music/b.mp3");
        startWithCacheA();
        // Switching caches saves the old one before it loads the new one, so SAVED is awaited
        // before LOADED.
        cache.setCurrentCache("b.cache");
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.SAVED");
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.LOADED");
        assertEquals("/music/b.mp3", cache.getItemPath(SONG_B));
        // The file name is the last segment of the stored path: "/music/b.mp3" gives "b.mp3".
        assertEquals("b.mp3", cache.getItemFileName(SONG_B));
        // SONG_A is gone from memory but is still in a.cache on disk, which shows the switch wrote
        // a.cache out before it replaced the items.
        assertFalse(cache.containsItem(SONG_A));
        assertTrue(readCache("a.cache").isCached(SONG_A));
    }

    @Test
    public void theFirstCacheTakesInTheItemsAlreadyHeld() throws IOException {
        writeCache("a.cache", SONG_B, "/music/b.mp3");
        // SONG_A is held before any cache is current, and loading a.cache must keep it alongside
        // SONG_B from the file.
        cache.setItemAvailable(SONG_A, true);
        cache.setCurrentCache("a.cache");
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.LOADED");
        assertTrue(cache.isItemCached(SONG_A));
        assertTrue(cache.isItemCached(SONG_B));
    }

    @Test
    public void mergeAndDeleteBringsTheOtherCacheInAndDeletesItsFile() throws IOException {
        writeCache("b.cache", SONG_B, "/music/b.mp3");
        startWithCacheA();
        cache.mergeAndDelete("b.cache");
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.LOADED");
        // The merged cache's file isn't assumed to be gone by the time LOADED arrives, so the test
        // runs until it is.
        host.runUntil(() -> !app.getFileStreamPath("b.cache").exists());
        assertTrue(cache.isItemCached(SONG_A));
        assertTrue(cache.isItemCached(SONG_B));
        // Merging also drops b.cache from the registry.
        assertNull(AudioCacheService.getCache("b.cache"));
    }

    @Test
    public void aDownloadOfAnInactiveCacheIsRecordedInThatCachesFile() throws IOException {
        startWithCacheA();
        // The broadcast comes as if from FileDownloader and names b.cache while a.cache is
        // current, so the result must go to b.cache's file and not into memory.
        Intent downloaded = new Intent(NEWSONG + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(NEWSONG + "extra.FROM_URI", SONG_B)
                .putExtra(NEWSONG + "extra.TO_PATH", "/music/b.mp3")
                .putExtra(NEWSONG + "extra.AUDIO_CACHE_FILENAME", "b.cache");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        // The service passes the download on as its own DOWNLOADED broadcast and keeps the uri in
        // FROM_URI.
        assertEquals(SONG_B, host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.DOWNLOADED").getStringExtra(NEWSONG + "extra.FROM_URI"));
        AudioCacheMap b = readCache("b.cache");
        assertTrue(b.isCached(SONG_B));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, b.getState(SONG_B));
        assertEquals("/music/b.mp3", b.getItemPath(SONG_B));
        assertFalse(cache.containsItem(SONG_B));
    }

    @Test
    public void deleteCacheDeletesTheFileOrSaysItCant() throws IOException {
        File song = new File(app.getFilesDir(), "a.mp3");
        assertTrue(song.createNewFile());
        File stuck = new File(app.getFilesDir(), "b.mp3");
        // SONG_B's path is a directory with a file inside it, so File.delete on that path returns
        // false.
        assertTrue(new File(stuck, "inside").mkdirs());
        writeCache("a.cache", SONG_A, song.getPath(), SONG_B, stuck.getPath());
        cache.setCurrentCache("a.cache");
        host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.LOADED");

        // deleteCache returns true in both cases; only the DELETED or ERROR broadcast that follows
        // tells whether the file went.
        assertTrue(cache.deleteCache(SONG_A));
        assertEquals(song.getPath(), host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.DELETED").getStringExtra(NEWSONG + "extra.TO_PATH"));
        assertFalse(song.exists());
        assertFalse(cache.isItemCached(SONG_A));

        // a folder that holds a file can't be deleted
        assertTrue(cache.deleteCache(SONG_B));
        // The message is the unable_to_delete_file string formatted with the path, and the item
        // stays cached because its file is still there.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                host.awaitBroadcast(NEWSONG + "AudioCache.broadcast.ERROR").getStringExtra(NEWSONG + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isItemCached(SONG_B));
    }

    @Test
    public void pastItsSizeTheMapDeletesTheLeastRecentlyUsedFile() throws IOException {
        List<String> told = new ArrayList<String>();
        // Size 2; the listener records each eviction as the uri followed by whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> told.add(uri + " " + success));
        File a = new File(app.getFilesDir(), "a.mp3");
        File b = new File(app.getFilesDir(), "b.mp3");
        assertTrue(a.createNewFile() && b.createNewFile());
        map.setPath(SONG_A, a.getPath());
        map.setPath(SONG_B, b.getPath());
        // Reading SONG_A's state counts as a use, which leaves SONG_B as the least recently used
        // entry.
        map.getState(SONG_A);
        // The third entry takes the map past its size of 2, so SONG_B is removed and its file is
        // deleted, and the listener reports that deletion as true.
        map.setPath("https://music.example/c.mp3", "");
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertFalse(map.contains(SONG_B));
        assertEquals(List.of(SONG_B + " true"), told);
    }
}

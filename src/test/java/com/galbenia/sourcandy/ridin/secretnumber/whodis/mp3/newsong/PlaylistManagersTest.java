/*
 * Runs the four playlist manager services through the same start intents, then checks their
 * broadcasts, their static playlists and the status each one keeps. Actions and broadcasts share
 * one prefix per manager, while all extras share the PlaylistManager.extra prefix. Every manager
 * is given the same saved.json, which setUp writes with one track and language es.
 * loadExpandAndSave loads that file, expands it from the playlist arrays with saving turned on,
 * and reads the file back. The later tests cover a missing, stale or broken file, a save with
 * nothing loaded, cancels ahead of a load or an expand, and the loader and expander used alone.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String NEWSONG = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.";
    private static final String EXTRA = NEWSONG + "PlaylistManager.extra.";
    /**
     * Each manager's actions and broadcasts are prefixed with its class name followed by
     * ".PlaylistManager.".
     */
    private static final String P7124 = NEWSONG + "Audioplayer_1591156208_71241385bb.PlaylistManager.";
    private static final String P73FA = NEWSONG + "Audioplayer_1591157499_73fa2faef2.PlaylistManager.";
    private static final String PE9C7 = NEWSONG + "Audioplayer_1591158438_e9c7c717a4.PlaylistManager.";
    private static final String PE8D8 = NEWSONG + "Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.";

    private ServiceHost host;
    private Context app;

    @After
    public void tearDown() {
        host.shutDown();
    }

    @Before
    public void setUp() throws IOException {
        // For the e8d81b0b0e manager this list has no PLAYLIST_NOT_LOADED, so its cancelled load
        // is checked through ERROR.
        host = new ServiceHost(
                P7124 + "broadcast.PLAYLIST_LOADED", P7124 + "broadcast.PLAYLIST_NOT_LOADED", P7124 + "broadcast.PLAYLIST_SAVED",
                P73FA + "broadcast.PLAYLIST_LOADED", P73FA + "broadcast.PLAYLIST_NOT_LOADED", P73FA + "broadcast.PLAYLIST_SAVED",
                P73FA + "broadcast.ERROR",
                PE9C7 + "broadcast.PLAYLIST_LOADED", PE9C7 + "broadcast.PLAYLIST_NOT_LOADED", PE9C7 + "broadcast.PLAYLIST_SAVED",
                PE9C7 + "broadcast.ERROR",
                PE8D8 + "broadcast.PLAYLIST_LOADED", PE8D8 + "broadcast.PLAYLIST_SAVED", PE8D8 + "broadcast.ERROR");
        app = host.app;
        // Each manager's playlist is static, so every test begins by clearing all four.
        Audioplayer_1591156208_71241385bb_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1591157499_73fa2faef2_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1591158438_e9c7c717a4_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.setCurrentPlaylist(null);
        Playlist saved = new Playlist("saved", "Saved");
        // The "es" language and the single track let loadExpandAndSave check which parts of the
        // saved file survive an expand.
        saved.language = "es";
        AudioItem item = new AudioItem();
        item.title = "Saved track";
        saved.tracks.add(item);
        new Playlist.PlaylistLoader(saved).write(app, "saved.json");
    }

    private Intent intent(Class<?> manager, String prefix, String action) {
        // Every action is addressed to the manager class and names saved.json, whatever the action
        // is.
        return new Intent(prefix + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", "saved.json");
    }

    private Intent expand(Class<?> manager, String prefix) {
        // The four arrays supply the expanded playlist's files, titles, descriptions and track
        // types; SAVE_AFTER_EXPANDING is why PLAYLIST_SAVED is the broadcast awaited after the
        // expand.
        return intent(manager, prefix, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Loads the saved file, expands it from the arrays and saves it, checks the file read back. */
    private Playlist loadExpandAndSave(Class<?> manager, String prefix) throws IOException {
        // A maximum age of 0 still loads the file here, while a maximum of 1 ms on an older file
        // gives STALE in aMissingFileIsNotFoundAndAnOldOneStale.
        app.startService(intent(manager, prefix, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("saved", host.awaitBroadcast(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The loaded playlist is also the one AudioService.playlist holds.
        assertEquals("saved", AudioService.playlist.id);

        app.startService(expand(manager, prefix));
        host.awaitBroadcast(prefix + "broadcast.PLAYLIST_SAVED");
        // Three tracks, not four: the expand yields the arrays' tracks without the one track the
        // file held.
        assertEquals(3, AudioService.playlist.tracks.size());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A new loader reads the file back, so the checks see what was written to disk and not the
        // playlist in memory.
        loader.open(app, "saved.json");
        Playlist written = loader.read(app);
        assertEquals("saved", written.id);
        // The id and language come from the loaded file, while the tracks, such as the second one
        // with its title, location and description, come from the arrays.
        assertEquals("es", written.language);
        assertEquals(3, written.tracks.size());
        assertEquals("Track 2", written.tracks.get(1).title);
        assertEquals("/sdcard/Music/track02.mp3", written.tracks.get(1).location);
        assertEquals("The second track", written.tracks.get(1).description);
        return written;
    }

    @Test
    public void manager71241385bbLoadsExpandsAndSaves() throws IOException {
        loadExpandAndSave(Audioplayer_1591156208_71241385bb_PlaylistManager.class, P7124);
        assertEquals(3, Audioplayer_1591156208_71241385bb_PlaylistManager.getCurrentPlaylist().tracks.size());
        // Each manager names its stored-status getter differently, but every one must report SAVED
        // after the save.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1591156208_71241385bb_PlaylistManager.getStoredStatus(host.app));
    }

    @Test
    public void manager73fa2faef2LoadsExpandsAndSaves() throws IOException {
        loadExpandAndSave(Audioplayer_1591157499_73fa2faef2_PlaylistManager.class, P73FA);
        assertEquals(3, Audioplayer_1591157499_73fa2faef2_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1591157499_73fa2faef2_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void managerE9c7c717a4LoadsExpandsAndSaves() throws IOException {
        loadExpandAndSave(Audioplayer_1591158438_e9c7c717a4_PlaylistManager.class, PE9C7);
        assertEquals(3, Audioplayer_1591158438_e9c7c717a4_PlaylistManager.getLoadedPlaylist().tracks.size());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1591158438_e9c7c717a4_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void managerE8d81b0b0eLoadsExpandsAndSaves() throws IOException {
        loadExpandAndSave(Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.class, PE8D8);
        assertEquals(3, Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aMissingFileIsNotFoundAndAnOldOneStale() throws InterruptedException {
        // With no missing.json on disk, the status extra is NOT_FOUND and no playlist is set.
        app.startService(Audioplayer_1591157499_73fa2faef2_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", host.awaitBroadcast(P73FA + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audioplayer_1591157499_73fa2faef2_PlaylistManager.getCurrentPlaylist());

        // The 5 ms sleep makes saved.json older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        app.startService(intent(Audioplayer_1591156208_71241385bb_PlaylistManager.class, P7124, "LOAD")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", host.awaitBroadcast(P7124 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileThatIsNoPlaylistIsAnErrorAndSoIsSavingNone() throws IOException {
        // saved.json is overwritten with text that isn't a playlist, so loading it fails with
        // ERROR_LOADING.
        FileOutputStream out = app.openFileOutput("saved.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes());
        out.close();
        app.startService(Audioplayer_1591158438_e9c7c717a4_PlaylistManager.createLoadIntent(app, "saved.json"));
        assertEquals("ERROR_LOADING", host.awaitBroadcast(PE9C7 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // With no playlist loaded, a save reports ERROR_SAVING through the ERROR broadcast.
        app.startService(intent(Audioplayer_1591158438_e9c7c717a4_PlaylistManager.class, PE9C7, "SAVE"));
        assertEquals("ERROR_SAVING", host.awaitBroadcast(PE9C7 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelEndsTheLoad() {
        // The cancel comes before the load, yet the load that follows still ends as
        // CANCELLED_LOADING, with no PLAYLIST_LOADED and no playlist set.
        app.startService(intent(Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.class, PE8D8, "CANCEL"));
        app.startService(Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.createLoadIntent(app, "saved.json"));
        assertEquals("CANCELLED_LOADING", host.awaitBroadcast(PE8D8 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(host.last(PE8D8 + "broadcast.PLAYLIST_LOADED"));
        assertNull(Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedOnceAsCancelled() {
        // A playlist is set first so there is something to expand.
        Audioplayer_1591157499_73fa2faef2_PlaylistManager.setCurrentPlaylist(new Playlist("saved", "Saved"));
        app.startService(intent(Audioplayer_1591157499_73fa2faef2_PlaylistManager.class, P73FA, "CANCEL"));
        app.startService(expand(Audioplayer_1591157499_73fa2faef2_PlaylistManager.class, P73FA));
        app.startService(Audioplayer_1591157499_73fa2faef2_PlaylistManager.createLoadIntent(app, "saved.json"));
        // The test runs until the last ERROR is the cancelled load, the final outcome of the three
        // intents.
        host.runUntil(() -> host.last(P73FA + "broadcast.ERROR") != null
                && "CANCELLED_LOADING".equals(host.last(P73FA + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS")));
        List<String> errors = new ArrayList<String>();
        for (Intent error : host.broadcasts) {
            errors.add(error.getStringExtra(EXTRA + "STATUS"));
        }
        // Every recorded broadcast is read, so a list of exactly these two shows that the expand
        // and the load were each cancelled once, and nothing was loaded or saved.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), errors);
    }

    @Test
    public void aCancelledLoaderAndExpanderStop() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set to CANCELLED before open, open must leave it that way, and read then
        // gives null.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.open(app, "saved.json");
        assertSame(Playlist.PlaylistLoader.LoaderState.CANCELLED, loader.state);
        assertNull(loader.read(app));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Once cancelled, the expander builds a playlist with no tracks even from one-element
        // arrays, and it still reports itself cancelled.
        expander.cancel();
        String[] one = {"x"};
        assertEquals(0, expander.expand(one, one, one, one).toPlaylist().tracks.size());
        assertEquals(true, expander.isCancelled());
    }
}

/*
 * Starts the player screens, either on a one-track playlist or on the tracks a screen builds
 * itself, then clicks a track and checks the track info shown in a dialog or a toast. setUp clears
 * the static playlists the screens' managers keep between tests and writes a 100-byte song file.
 * Metadata for that file is supplied through Robolectric's media metadata shadow. The last test
 * runs TrackInfoLoader alone, on a directory.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private File song;

    @Before
    public void setUp() throws IOException {
        host = new ServiceHost();
        // The managers keep their playlists in static fields, so each one is cleared here;
        // otherwise a playlist from an earlier test would be shown.
        Audioplayer_1591157499_73fa2faef2_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1591158438_e9c7c717a4_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.setCurrentPlaylist(null);
        song = new File(host.app.getFilesDir(), "song.mp3");
        // The song has to exist and be readable; its content is 100 zero bytes.
        FileOutputStream out = new FileOutputStream(song);
        out.write(new byte[100]);
        out.close();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        host.shutDown();
    }

    /** Saves a playlist file with the song as its one track. */
    private void savePlaylist() throws IOException {
        Playlist playlist = new Playlist("mine", "Mine");
        AudioItem item = new AudioItem();
        item.title = "Song";
        item.location = song.getPath();
        playlist.tracks.add(item);
        // The playlist is written under PlayerActivity.PLAYLIST_FILENAME, the same name the
        // e9c7c717a4 test waits to see created.
        new Playlist.PlaylistLoader(playlist).write(host.app, PlayerActivity.PLAYLIST_FILENAME);
    }

    /** Starts the screen and waits until its list shows the tracks. */
    private <T extends Activity> T start(Class<T> screen, int tracks) {
        ActivityController<T> started = Robolectric.buildActivity(screen).setup();
        // The controller is kept so tearDown can destroy the screen.
        controller = started;
        RecyclerView list = started.get().findViewById(R.id.track_list);
        // The list fills only after the playlist loads, so the test runs until the list has one
        // child per track.
        host.runUntil(() -> list.getChildCount() == tracks);
        return started.get();
    }

    private static void pick(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        list.getChildAt(position).performClick();
    }

    private static String trackInfo() {
        // The latest dialog must be showing; its message text is the track info the screen built.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void screen73fa2faef2ShowsThePickedTracksMetadata() throws IOException {
        savePlaylist();
        DataSource source = DataSource.toDataSource(song.getPath());
        // Only artist and album are supplied, so the expected message has four lines: title,
        // artist, album and path.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        Audioplayer_1591157499_73fa2faef2 activity = start(Audioplayer_1591157499_73fa2faef2.class, 1);
        pick(activity, 0);
        host.runUntil(() -> activity.trackInfoShowing);
        assertEquals("Song\nThe Artist\nThe Album\n" + song.getPath(), trackInfo());
    }

    @Test
    public void screenE9c7c717a4ExpandsThePlaylistAndToastsAMissingTrack() {
        // No playlist is saved for this test, yet the list shows three tracks, and their playlist
        // file is written afterwards.
        Audioplayer_1591158438_e9c7c717a4 activity = start(Audioplayer_1591158438_e9c7c717a4.class, 3);
        RecyclerView list = activity.findViewById(R.id.track_list);
        assertEquals("Track 2", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        host.runUntil(() -> host.app.getFileStreamPath(PlayerActivity.PLAYLIST_FILENAME).exists());

        pick(activity, 0);
        host.runUntil(() -> ShadowToast.shownToastCount() == 1);
        // The first track's location, /sdcard/Music/track01.mp3, has no file, so picking that
        // track shows the unable_to_get_track_info toast and leaves the path in errorMessage.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("/sdcard/Music/track01.mp3", activity.errorMessage);
    }

    @Test
    public void screenE8d81b0b0eShowsTheItemAloneWhenTheTrackHasNoMetadata() throws IOException {
        savePlaylist();
        // The retriever throws for this file, so the dialog holds only the title and the path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song.getPath()), new IllegalArgumentException());
        Audioplayer_1591159269_e8d81b0b0e activity = start(Audioplayer_1591159269_e8d81b0b0e.class, 1);
        pick(activity, 0);
        host.runUntil(() -> activity.trackInfoReady);
        assertEquals("Song\n" + song.getPath(), trackInfo());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletTheGridKeepsItsColumnsWhenAttachedAgain() {
        RecyclerView list = start(Audioplayer_1591158438_e9c7c717a4.class, 3).findViewById(R.id.track_list);
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        int columns = grid.getSpanCount();
        ViewGroup parent = (ViewGroup) list.getParent();
        // Taking the list out and putting it back attaches it again, and that must not change the
        // two columns it had.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(2, columns);
        assertEquals(columns, grid.getSpanCount());
    }

    @Test
    public void anUnreadableTrackIsErrorMinus3() {
        List<String> told = new ArrayList<String>();
        new TrackInfoLoader(new TrackInfoLoader.LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                told.add("loaded " + result.success);
            }

            @Override
            public void onError(String filename, int resultCode) {
                told.add(filename + " " + resultCode);
            }
        }).execute(host.app.getFilesDir().getPath());
        host.runUntil(() -> told.size() == 2);
        // Both callbacks come, in order: onError with the path and the code, then onLoaded with
        // success false.
        assertEquals(List.of(host.app.getFilesDir().getPath() + " -3", "loaded false"), told);
    }
}

/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * shared playlist to a file. Each step records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, so the static isLoading, isExpanding and isSaving helpers can
 * read progress from other components. Results go out as local broadcasts, and a successful load
 * or expansion also replaces the static loadedPlaylist that later EXPAND and SAVE requests work
 * on. CANCEL is handled on the main thread in onStartCommand so that it can reach a task that is
 * already running.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591158438_e9c7c717a4_PlaylistManager extends IntentService {
    private static final String class_name;
    private static final String ACTIONPREFIX;
    private static final String LOAD;
    private static final String EXPAND;
    private static final String SAVE;
    private static final String CANCEL;
    private static final String SAVED;
    private static final String ERROR;
    private static final String LOADED;
    private static final String NOT_LOADED;
    private static final String EXPANDED;
    private static final String STATUS;
    private static final String FILENAME;
    private static final String MAX_AGE_MILSECONDS;
    private static final String FILES_RES_ID;
    private static final String TITLES_RES_ID;
    private static final String DESCRIPTIONS_RES_ID;
    private static final String TRACK_TYPES_RES_ID;
    private static final String SAVE_AFTER_EXPANDING;
    private static final String PLAYLIST_ID;
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It is used when a LOAD intent
     * carries no max-age extra.
     */
    private static final long DFEFAULT_MAX_AGE_MILISECONDS =
            1000l * 60l * 60l * 24l;
    /**
     * Name of the private preferences file that holds the persisted status, and also the base of
     * every action and broadcast name built in the static block.
     */
    private static final String PLAYLIST_PREFERENCE_FILE_NAME =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591158438_e9c7c717a4.PlaylistManager";
    /**
     * Shared by all instances and by other classes through the accessors. Within this class it is
     * set by broadcastLoaded and broadcastExpanded and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile. It holds whichever loader the last load or save created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last status written by updateStatus, and its name is sent in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and checked by the worker. Once set it stays set for the
     * life of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() { return ACTIONPREFIX; }
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    public Audioplayer_1591158438_e9c7c717a4_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(class_name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader present while status is SAVING is writing a file, so it is left alone; only a
        // load still pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService handles intents one at a time, so a CANCEL queued behind a running
            // LOAD or EXPAND would only arrive after that task ended. Checking here on the main
            // thread flags and stops the current task at once. The intent is still passed to super
            // below, and its branch in onHandleIntent does nothing.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // A missing extra falls back to one day. createLoadIntent sends 0, which turns the
                // age check off in loadPlaylist.
                final long max_age_millisecs = intent.getLongExtra(MAX_AGE_MILSECONDS,
                        DFEFAULT_MAX_AGE_MILISECONDS);
                if (filename == null
                        || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Checked after loadPlaylist returns, so a cancel that arrived mid-load overwrites
                // whatever status loadPlaylist set with CANCELLED_LOADING.
                if (cancelled
                        || (loader != null
                        && loader.isCancelled())
                        || (expander != null
                        && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist leaves the reason in status (for example STALE, NOT_FOUND or
                // ERROR_LOADING), which broadcastNotLoaded sends along.
                if (playlist != null) broadcastLoaded(filename, playlist);
                else broadcastNotLoaded(filename);
            } else if (EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from the last successful load or expansion, so EXPAND
                // needs that playlist to be set first.
                Playlist playlist = Audioplayer_1591158438_e9c7c717a4_PlaylistManager.loadedPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlist_id = playlist.id;
                // A missing resource id extra reads as 0. expandPlaylist passes each id to
                // getStringArray, so all four extras must be set.
                final int files_res_id = intent.getIntExtra(FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(FILENAME);
                // With the flag set but no FILENAME extra, filename is null and this is still
                // true; savePlaylist then reports ERROR_SAVING. Only an empty string turns saving
                // off here.
                final boolean save_after_expanding = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                Playlist expanded_playlist;
                // Checked before expanding, so a CANCEL received while this intent waited skips
                // the resource work entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expanded_playlist = expandPlaylist(playlist, files_res_id, titles_res_id,
                            descriptions_res_id, track_types_res_id);
                }
                // A cancel that reached the expander mid-expansion discards its result instead of
                // publishing it.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                if (expanded_playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService and broadcastExpanded both get the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded_playlist);
                    if (expanded_playlist != null)
                        broadcastExpanded(filename, expanded_playlist);
                    // Runs after the expanded broadcast, so status moves from EXPANDED to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (save_after_expanding) savePlaylist(expanded_playlist, filename);
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment. When none is, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = Audioplayer_1591158438_e9c7c717a4_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written. Otherwise the stored name, written by
     * saveStatus from PlaylistStatus.name(), is turned back into the constant with valueOf, which
     * throws IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context_wrapper.getSharedPreferences(
                PLAYLIST_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        if (preferences != null
                && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void saveStatus(String status_name,
                            PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(status_name, status.name());
                // commit writes synchronously, so a readStatus in another component right after
                // this call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field used by broadcasts and onDestroy in step with the persisted copy
     * read by the static helpers.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static boolean isLoading(ContextWrapper context_wrapper) {
        PlaylistStatus status =
                Audioplayer_1591158438_e9c7c717a4_PlaylistManager.readStatus(context_wrapper);
        // EXPANDING also counts as loading here, so this is true during both the LOAD and EXPAND
        // phases.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context_wrapper) {
        PlaylistStatus status =
                Audioplayer_1591158438_e9c7c717a4_PlaylistManager.readStatus(context_wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context_wrapper) {
        PlaylistStatus status =
                Audioplayer_1591158438_e9c7c717a4_PlaylistManager.readStatus(context_wrapper);
        // True during SAVING and also during EXPANDING.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so onDestroy can see it. While status is SAVING, onDestroy
            // does not mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private Playlist loadPlaylist(final String playlist_filename, final long max_age_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // Taken before open, so the time spent opening the file does not count toward the age.
            final long now = System.currentTimeMillis();
            loader.open(this, playlist_filename);
            if (loader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled loader returns null without changing status; onHandleIntent then sets
            // CANCELLED_LOADING.
            if (loader.isCancelled()
                    || loader.isFailed()) return playlist;
            // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
            // age exceeds the limit and the result is null with status STALE. A timestamp in the
            // future gives a negative age, which is also treated as stale.
            final long age = now - loader.timestamp;
            // a max age of zero or less disables the staleness check
            if (max_age_millisecs > 0
                    && (age < 0 || age > max_age_millisecs)) {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.read(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist,
                                    final int files_res_id,
                                    final int titles_res_id,
                                    final int descriptions_res_id,
                                    final int track_types_res_id) {
        Playlist expanded_playlist = null;
        Resources resources;
        if (playlist == null
            || (resources = getResources()) == null) return expanded_playlist;
        // Kept in the expander field so CANCEL and onDestroy can cancel it while expand runs.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (expander == null) return expanded_playlist;
        // getStringArray throws Resources.NotFoundException for an id that names no array, and
        // nothing here catches it.
        final String[] filenames = resources.getStringArray(files_res_id);
        final String[] titles = resources.getStringArray(titles_res_id);
        final String[] descriptions = resources.getStringArray(descriptions_res_id);
        final String[] track_types = resources.getStringArray(track_types_res_id);
        // Only id and name go through the constructor; description, language, type and source are
        // copied from the source playlist onto the expander before expanding.
        expander.description = playlist.description;
        expander.language = playlist.language;
        expander.type = playlist.type;
        expander.source = playlist.source;
        expanded_playlist = expander.expand(filenames, titles,
                descriptions, track_types).toPlaylist();
        return expanded_playlist;
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which phase failed, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        intent.putExtra(STATUS, status.name());
        if (filename != null) intent.putExtra(FILENAME, filename);
        if (playlist_id != null) intent.putExtra(PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending because LocalBroadcastManager delivers later on the main thread, so
        // receivers calling getLoadedPlaylist find the new playlist.
        setLoadedPlaylist(playlist);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the shared playlist with the expanded one before sending, for the same reason
        // as in broadcastLoaded.
        setLoadedPlaylist(playlist);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null,
                context, Audioplayer_1591158438_e9c7c717a4_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 disables the staleness check, so a playlist loaded through this intent is
        // accepted however old it is.
        intent.putExtra(MAX_AGE_MILSECONDS, 0L);
        return intent;
    }

    static {
        class_name = Audioplayer_1591158438_e9c7c717a4_PlaylistManager.class.getSimpleName();
        // Actions and broadcasts share the preference-file name plus a dot as their prefix, while
        // the extras below use their own prefix. Receivers must match these exact strings.
        ACTIONPREFIX = PLAYLIST_PREFERENCE_FILE_NAME + ".";
        LOAD = ACTIONPREFIX + "action.LOAD";
        EXPAND = ACTIONPREFIX + "action.EXPAND";
        SAVE = ACTIONPREFIX + "action.SAVE";
        CANCEL = ACTIONPREFIX + "action.CANCEL";

        SAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
        ERROR = ACTIONPREFIX + "broadcast.ERROR";
        LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";
        NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        EXPANDED = ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";

        final String EXTRA_PREFIX = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.";
        STATUS = EXTRA_PREFIX + "extra.STATUS";
        FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        MAX_AGE_MILSECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
        TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    }
}

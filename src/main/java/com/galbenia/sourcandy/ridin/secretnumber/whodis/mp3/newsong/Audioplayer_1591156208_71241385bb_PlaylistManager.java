/*
 * Runs playlist work on an IntentService worker thread. A load reads a saved playlist from a file,
 * an expand builds a full playlist from four string-array resources, and a save writes the
 * in-memory playlist back to a file. Each step records its progress through setStatus, which keeps
 * the status both in a field and in SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can read it without a service instance. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. The static currentPlaylist is shared
 * between requests: a successful load or expansion replaces it, and expand and save read it, so it
 * must be set by a load or by setCurrentPlaylist before either can succeed. Cancel intents are
 * handled in onStartCommand on the main thread, which sets volatile state that the worker thread
 * checks.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import static com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591156208_71241385bb_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the stored status; getKeyPrefix builds its key
     * prefix from the same name.
     */
    static private final String PREFS_NAME = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager";
    static private final String ACTION_LOAD = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager.action.LOAD";
    static private final String ACTION_EXPAND = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager.action.EXPAND";
    static private final String ACTION_SAVE = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager.action.SAVE";
    static private final String ACTION_CANCEL = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.STATUS";
    static final String BROADCAST_PLAYLIST_LOADED = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591156208_71241385bb.PlaylistManager.broadcast.ERROR";
    /**
     * The single key under which setStatus writes the status name and getStoredStatus reads it
     * back.
     */
    static private final String KEY_STATUS = "STATUS";
    /**
     * These three fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    volatile private boolean cancelled;
    /**
     * Status of this service instance, starting at UNKNOWN; it mirrors what setStatus last stored,
     * and broadcastError sends its name.
     */
    volatile private PlaylistStatus status = UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is visible to the static getter and setter.
     */
    static private Playlist currentPlaylist;

    public Audioplayer_1591156208_71241385bb_PlaylistManager() {
        super("Audioplayer_1591156208_71241385bb_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
     * intent accepts a file of any age; an intent without the extra gets one day instead, from the
     * default in onHandleIntent.
     */
    static final Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591156208_71241385bb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, compares its stored timestamp with the current time and reads the playlist
     * only if it is fresh enough. Returns null when the file is stale, missing or failed, or when
     * the loader was cancelled; the status set here (STALE, NOT_FOUND or ERROR_LOADING) is what
     * the not-loaded broadcast later reports. A cancelled loader leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not add to
                // the computed age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp lies in the future, and that is treated
                    // as stale too. Example: with a max age of 86,400,000 ms, a file written
                    // 90,000,000 ms ago gives STALE; with a max age of 0, any age passes.
                    if ( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) ) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // makes it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the status stored in SharedPreferences.
     * @param context, can't be null.
     * @return the stored status, or UNKNOWN if no such status is stored.
     */
    static final PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            String statusName = sharedPreferences.getString(KEY_STATUS, UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns the value to prefix SharedPreferences keys with.
     * @return String, not null
     */
    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Stores in memory the current playlist.
     * @param playlist
     */
    static final void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and ends at SAVED with a saved broadcast. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(SAVING);
            // The loader is reassigned for the write, which is why onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                return; // return point for success
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and SharedPreferences stay in step; the
     * static checks see only the stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // also keep the status in SharedPreferences
        putStoredStatus(KEY_STATUS, status);
    }

    private final void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the specified PlaylistStatus in SharedPreferences under the given key.
     */
    private final void putStoredStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the worker
                // thread takes its next step.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which step failed. Call setStatus first,
     * because the status is read at send time.
     */
    private final void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the currently loaded playlist, if any.
     *
     * @return Playlist, possibly null
     */
    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if the stored status says the playlist is being expanded.
     * @return boolean
     */
    static final boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == EXPANDING;
    }

    /**
     * Determines if a playlist is currently being loaded or expanded.
     * @return boolean
     */
    static final boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads SharedPreferences, so it reflects the last status that was stored, even after the
        // service has stopped.
        PlaylistStatus status = getStoredStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Determines if a playlist is currently being saved or expanded.
     * @return boolean
     */
    static final boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Initializes this service and gets the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast, because every broadcast method uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a pending or running loader as cancelled and cancels a pending or running expansion.
     * The loader is not touched while the status is SAVING, since savePlaylist then uses the
     * loader for the write.
     */
    @Override
    public void onDestroy() {
        // Stop a running load unless the playlist is being saved.
        if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel a running expansion.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra default to a one-day max age, while createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename fails before any file is touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over a result: a playlist that was read is dropped if the
                // cancel flag, the loader or the expander reports cancellation.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    final Intent returnIntent;
                    if (playlist != null) {
                        returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current only here, after the cancellation
                        // check has passed.
                        currentPlaylist = playlist;
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                    return; // return point for success
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    returnIntent.putExtra(EXTRA_STATUS, status.name());
                    returnIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(returnIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                final Playlist originalPlaylist = currentPlaylist;
                Playlist playlist;
                String playlistId;
                Resources resources;
                String[] files, descriptions;
                String[] titles, trackTypes;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                final boolean saveAfterExpanding;
                boolean success = false; // will be true if we successfully expanded the playlist
                // Expansion works from the current playlist, so nothing can be expanded until one
                // has been loaded or set.
                if (originalPlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = originalPlaylist.id;
                // All four ids must name string-array resources; an absent extra defaults to 0,
                // which names no resource.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty. A missing filename is
                // null, which passes this test, and savePlaylist later rejects it with
                // ERROR_SAVING.
                saveAfterExpanding = ! "".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if ((resources = getResources()) == null) {
                    playlist = null;
                } else {
                    // The expander takes the id and name through its constructor and the remaining
                    // metadata of the original playlist through its fields, before expanding.
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = originalPlaylist.description;
                        expander.language = originalPlaylist.language;
                        expander.type = originalPlaylist.type;
                        expander.source = originalPlaylist.source;
                        // The arrays are passed in the order files, titles, descriptions, track
                        // types; onStartCommand can cancel the expander while this call runs.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    } else {
                        playlist = null;
                    }
                }
                // Checked after expand returns, so a cancellation during expansion drops the
                // result even if a playlist came back.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    // return point for cancellation
                    return;
                }
                if (playlist != null) {
                    setStatus(EXPANDED);
                    // The listener gets the expanded playlist, which currentPlaylist becomes
                    // further down.
                    AudioService.onPlaylistExpanded(playlist);
                    success = true;
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                if (success) {
                    final Intent returnIntent;
                    if (playlist != null) {
                        returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the original as current, while playlistId
                        // still holds the original's id for error broadcasts.
                        currentPlaylist = playlist;
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                    // The save runs after the expanded broadcast and writes the expanded playlist,
                    // not the one that was current before.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever is current, so a save intent sent before any load, expansion or
                // setCurrentPlaylist ends at ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, whereas onHandleIntent queues intents, so a
     * cancel takes effect while a load or expansion is still running. It sets the flag and the
     * loader and expander states that the worker checks, then stops the service. The cancel intent
     * is still passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // stop a running load
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // cancel a running expansion
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Background service that loads, saves and expands a single shared playlist, handling one request
 * intent at a time on the IntentService worker thread and reporting each outcome through local
 * broadcasts. LOAD opens a stored playlist with a PlaylistLoader and, if it is fresh enough, makes
 * it the static current playlist. EXPAND builds a new playlist from four string-array resources
 * with a PlaylistExpander seeded from the current playlist, and can then save it; SAVE writes the
 * current playlist to a file. Every status change is also written to private shared preferences,
 * so the static helpers can report progress from any context without a service instance. CANCEL is
 * handled in onStartCommand on the main thread, so it can flag the running loader and expander
 * while the worker is still busy.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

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

public class Audioplayer_1591157499_73fa2faef2_PlaylistManager extends IntentService
{
    private static final String PACKAGE_NAME = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2";

    /**
     * Action and broadcast names all begin with PACKAGE_NAME followed by ".PlaylistManager.",
     * which is the string getPackagePrefix returns.
     */
    private static final String ACTION_LOAD = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager.action.CANCEL";

    // broadcast receiver intent filters
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager.broadcast.ERROR";

    // extras
    private static final String EXTRA_FILENAME = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file; the status is stored in it under PREF_STATUS as the
     * enum constant's name.
     */
    private static final String PREF_FILE = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591157499_73fa2faef2.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate, and every broadcast goes through it, so receivers must register with
     * LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save, because each loadPlaylist and savePlaylist call
     * replaces it. It is volatile because onStartCommand and onDestroy read it on the main thread
     * while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker in the LOAD and EXPAND
     * branches.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts read this copy, while
     * other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by the whole process: LOAD and EXPAND replace it on success, and SAVE writes whatever
     * it holds at that moment.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Because the value lives in preferences,
     * it outlives the service instance, so after the service stops callers still see the last
     * status it wrote.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * The field is updated before the preference so that a broadcast sent right after this call
     * carries the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * This prefix matches the start of the action and broadcast names, but not the EXTRA_ keys,
     * which leave out the class segment.
     */
    public static String getPackagePrefix() {
        return PACKAGE_NAME + ".PlaylistManager" + ".";
    }

    /**
     * Each of these helpers reads the persisted status once, so a single call compares against one
     * consistent value.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates service.
     */
    public Audioplayer_1591157499_73fa2faef2_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1591157499_73fa2faef2_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the loader holds a write in progress, so it is not marked
        // cancelled. The loader is cancelled only if it is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled in every status, SAVING included, because savePlaylist never
        // uses it.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // onHandleIntent is still busy with an earlier request. The CANCEL intent is still passed
        // to super, and when it later reaches onHandleIntent it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which leads to onDestroy and its cancellation of any
                // pending work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent for the load action.
     *
     * @param context the context
     * @param filename the file name
     * @return the intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The max age of 0 is treated by loadPlaylist as no limit, so a load built here accepts a
        // stored playlist of any age.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591157499_73fa2faef2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist record = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load and wins over any result, overwriting
                    // the status that loadPlaylist left. A cancelled load therefore never replaces
                    // the current playlist.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (record != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist find the new record.
                        currentPlaylist = record;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, record.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason that loadPlaylist recorded, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, or FRESH if the read returned null.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever the static playlist holds. A null playlist or a missing
                // filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                // A local copy keeps the whole expansion working on one record, even if the static
                // field is replaced meanwhile.
                Playlist currentRecord = currentPlaylist;
                if (currentRecord != null) {
                    String currentPlaylistId = currentRecord.id;
                    // Resource ids that are absent from the intent default to 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A missing (null) filename still reads the
                    // flag, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                    // A cancel that arrived before expansion begins is reported with the current
                    // id, and the branch returns before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentRecord.id);
                        return;
                    }
                    else if (currentRecord != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the current playlist's id and name, then
                            // given its description, language, type and source.
                            expander = new Playlist.PlaylistExpander(currentRecord.id, currentRecord.name);
                            if (expander != null) {
                                // The four arrays are passed to expand in this order: files,
                                // titles, descriptions, track types.
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = currentRecord.description;
                                expander.language = currentRecord.language;
                                expander.type = currentRecord.type;
                                expander.source = currentRecord.source;
                                playlist = expander
                                            .expand(files, titles,
                                                descriptions, trackTypes
                                            )
                                            .toPlaylist();
                            }
                        }
                    }
                    // This check comes before the null test, so a cancelled expansion is reported
                    // as CANCELLED_EXPANDING rather than as an error, and it never replaces the
                    // current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        // On success, AudioService is told first, then the static playlist is
                        // replaced before the EXPANDED broadcast. Only after that does the
                        // optional save run, so its SAVED or ERROR broadcast follows the EXPANDED
                        // one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or fails. In those cases
     * the status records the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Replacing the field lets a CANCEL or onDestroy reach this loader while open runs.
        storage = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (storage != null) {
            try {
                // The clock is read before open, so the age is measured from when this load began
                // rather than from when the file finished opening.
                long loadedAt = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // Example: if this call starts at 10,000 and the stored timestamp is 4,000, the
                    // age is 6,000. The playlist is accepted when maxAgeMillis is at least 6,000
                    // or is 0 or less.
                    final long ageMillis = loadedAt - storage.timestamp;
                    // A stored timestamp later than the clock gives a negative age, which fails
                    // whenever maxAgeMillis is positive: starting at 10,000 with a timestamp of
                    // 12,000 gives -2,000 and the status STALE.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        // read may return null; the caller then sends NOT_LOADED with the status
                        // FRESH.
                        result = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist record, final String filename) {
        // A null playlist or a null or empty filename is rejected before any loader is created.
        if (record == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again here because the EXPAND branch calls this method while the status is
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // The writer replaces the loader field, so a CANCEL during the write can flag it, while
        // onDestroy leaves it alone because the status is SAVING.
        storage = new Playlist.PlaylistLoader(record);
        if (storage != null) {
            try {
                storage.write(this, filename);
                // SAVED and its broadcast follow only a write that returned without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every caller sets the status before calling this, because the broadcast reports the current
     * status field as its reason. The filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        // commit writes synchronously; that is acceptable here because setStatus runs only on the
        // worker thread inside onHandleIntent.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}

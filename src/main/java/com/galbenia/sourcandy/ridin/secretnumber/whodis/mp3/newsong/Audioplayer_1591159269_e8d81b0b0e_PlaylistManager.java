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

public class Audioplayer_1591159269_e8d81b0b0e_PlaylistManager extends IntentService {



    /**
     *  Constante que indica que la acción del Intent es para cargar una playlist
     *  desde un fichero.
     */
    private static final String ACTION_LOAD   =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.action.LOAD";

    /**
     *  Constante que indica que la acción del Intent es para expandir una playlist
     */
    private static final String ACTION_EXPAND =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.action.EXPAND";
    /**
     *  Constante que indica que la acción del Intent es para guardar una playlist
     *  en un fichero.
     */
    private static final String ACTION_SAVE   =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.action.SAVE";
    /**
     *  Constante que indica que la acción del Intent es para parar la carga, expansión
     *  o salvado de una playlist
     */
    private static final String ACTION_CANCEL =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.action.CANCEL";
    /**
     *  Extra que indica el nombre del fichero a cargar o guardar
     */
    private static final String EXTRA_FILENAME =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.FILENAME";
    /**
     *  Extra que indica la edad máxima en milisegundos permitida para la versión cacheada de un
     *  archivo de playlist. Si tiene más edad que esa, no se carga y el estado pasa a STALE
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra que indica el identificador del array de recursos con los ficheros a incluir en la
     * playlist cuando ésta es expandida
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra que indica el identificador del array de recursos con los títulos de fichero a
     * incluir en la playlist cuando ésta es expandida
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra que indica el identificador del array de recursos con las descripciones de fichero
     * a incluir en la playlist cuando ésta es expandida
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra que indica el identificador del array de recursos con el tipo de cada track a
     * incluir en la playlist cuando ésta es expandida
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra que indica si la playlist ha de ser guardada después de ser expandida
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Última playlist cargada o expandida; es la que se expande o se guarda
     */
    private static Playlist currentPlaylist;

    /**
     *  Estado del PlaylistManager
     */
    private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;

    /**
     *  Instancia del cargador usado para leer la playlist
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     *  Instancia del expansor usado para expandir la playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     *  Flag que indica si se ha solicitado cancelar la carga, expansión o salvado de la playlist
     */
    private volatile boolean cancelled;

    /**
     * Intancia del LocalBroadcastManager usado para enviar broadcast de eventos cuando la
     * playlist es cargada, expandida o salvada
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService is used for its worker thread, so it only matters when
     * debugging threads.
     */
    public Audioplayer_1591159269_e8d81b0b0e_PlaylistManager() {
        super(Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.class.getSimpleName());
    }

    /**
     * Función estática para usar por quien necesite iniciar el servicio.
     * @param filename                  nombre del fichero desde el que se cargará la playlist
     */
    static Intent createLoadIntent(Context context, String filename){
        // This intent sets a max age of 0, which turns off the staleness check in loadPlaylist. A
        // LOAD intent without that extra falls back to a 24-hour limit instead.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591159269_e8d81b0b0e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     *  Carga una playlist desde un fichero
     *
     * @param filename                  nombre del fichero desde el que se cargará la playlist
     * @param maxAgeMillis              edad máxima en milisegundos permitida para la versión cacheada
     *                                  del archivo de playlist. Si tiene más edad que esa, no se
     *                                  carga y el estado pasa a STALE
     * @return                          la playlist creada o null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        // A failed loader sets errorStatus, whether or not it threw. If the loader is cancelled,
        // no status is set here and null is returned.
        PlaylistStatus errorStatus = null;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it CANCELLED
        // while this runs on the worker thread.
        if (loader != null){
            try {
                long startTime = System.currentTimeMillis();

                loader.open(this, filename);

                if (!(loader.isCancelled() || loader.isFailed())){
                    // The age is measured from the time the load started, not from after open.
                    // Example: start 10000, timestamp 4000 gives an age of 6000, which is STALE
                    // when maxAgeMillis is 5000.
                    long cachedFileAge = startTime - loader.timestamp;
                    // A negative age means the timestamp is later than now, and it is treated as
                    // stale as well. When maxAgeMillis is 0 or less, any age is accepted.
                    if (maxAgeMillis > 0 && (cachedFileAge < 0 ||
                            cachedFileAge > maxAgeMillis)){
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is set, and AudioService is told, before the caller checks for
                        // cancellation. So a load that is cancelled afterwards has still reached
                        // AudioService.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null)
            {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Status is kept in SharedPreferences rather than only in the field, so callers without a
     * service instance can ask for it. valueOf throws IllegalArgumentException if the stored text
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences shPref = contextWrapper.getSharedPreferences(
                "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager",
                Context.MODE_PRIVATE);
        if (shPref != null && shPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(shPref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This matches the start of every ACTION_* and broadcast action string. It does not match the
     * EXTRA_* keys, which have no Audioplayer segment.
     */
    public static String getActionPrefix() {
        return "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.";
    }

    /**
     * currentPlaylist is static, so it outlives each service instance for as long as the process
     * lives. EXPAND and SAVE act on whatever was last set here or loaded.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     *  Salva una playlist a un fichero
     *
     * @param playlist                 referencia a la playlist a guardar
     * @param filename                 nombre del fichero donde se ha de guardar la playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename fails with ERROR_SAVING before the loader is created. When
        // filename is null, the error broadcast carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The save goes through the loader field so that onDestroy can see it. onDestroy does not
        // cancel it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences shPref = getSharedPreferences(
                "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager",
                Context.MODE_PRIVATE);
        if (shPref != null){
            SharedPreferences.Editor spe = shPref.edit();
            if (spe != null){
                spe.putString(key, value.name());
                spe.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the status field. Callers must call setStatus before this, or
     * receivers get the previous state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            intent.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     *  Indica si hay algún proceso de expansión de playlist en curso
     *
     * @return true si hay algún proceso de expansión de playlist en curso
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saving and expanding count as busy; loading does not.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }




    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts use this manager, so they are delivered only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A loader that is writing is not cancelled here, so a save in progress is not marked
        // cancelled. An expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the age limit defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result. A playlist that was read but then
                    // cancelled is reported as CANCELLED_LOADING, and currentPlaylist is left
                    // unchanged.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null){
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // Reaching here means no playlist was read. The STATUS extra tells
                        // receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null){

                    String originalPlaylistId = originalPlaylist.id;
                    // A missing resource id reads as 0. getStringArray throws
                    // Resources.NotFoundException for it, and that is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a save can still be requested.
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist expandedPlaylist = null;
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null){
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.name);
                            if (expander != null){
                                String[] files        = resources.getStringArray(filesResId);
                                String[] titles       = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray
                                        (descriptionsResId);
                                String[] trackTypes   = resources.getStringArray
                                        (trackTypesResId);

                                expander.description = originalPlaylist.description;
                                expander.language = originalPlaylist.language;
                                expander.type = originalPlaylist.type;
                                expander.source = originalPlaylist.source;

                                expandedPlaylist = expander.expand(files,
                                        titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over any result, so the expanded
                    // playlist is not stored.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.Audioplayer_1591159269_e8d81b0b0e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs only after currentPlaylist and the EXPANDED broadcast are
                        // done. Its own status then replaces EXPANDED.
                        if (saveAfterExpanding){
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)){
                // La cancelación se gestiona en onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel has to be handled here on the main thread. Queued through onHandleIntent, it
            // would only run after the work it is meant to stop. stopSelf then leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still queued, and onHandleIntent ignores it when it gets there.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Sets up what the player screens share. onCreate registers for the version's playlist broadcasts
 * and starts the version's service to load playlist.json. LOADED or EXPANDED fills the list from
 * currentPlaylist. NOT_LOADED with status NOT_FOUND starts an expand run that saves a new
 * playlist, and its EXPANDED broadcast fills the list in turn. A click on a track shows dialog 3
 * and starts a TrackInfoLoader with the version's load callback. That callback calls trackLoaded,
 * which hands off to the version's failure, metadata or fallback hook, and those end by showing
 * dialog 2.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share: each lists the tracks of its own playlist manager's current
 * playlist, and for a picked track shows dialog 3 while the track info loads, then dialog 2 with
 * the info, through the callbacks of its version.
 */
abstract class PlayerActivity extends Activity {

    /**
     * The same file name is used for both loading and expanding.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Extra names use this fixed prefix, not actionPrefix(), so every version's service reads the
     * same extras.
     */
    private static final String EXTRA_PREFIX = "com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong.PlaylistManager.extra.";

    /**
     * The list the adapter shows. showTracks replaces its contents in full.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Holds the loader for the last picked track. stopTrackInfoLoading only drops this reference.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * What dialog 2 shows, set by the version's updateTrackInfo.
     */
    CharSequence trackInfo = "";

    /**
     * Only the three registered actions arrive here. Anything other than NOT_LOADED reloads the
     * list, and NOT_LOADED with any status other than NOT_FOUND is ignored.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // The status extra is compared with the enum's name as a string.
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS"))) {
                    expandPlaylist();
                }
            } else {
                showTracks();
            }
        }
    };

    abstract Intent createLoadIntent(String filename);

    abstract String actionPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackInfoLoader.LoadCallback loadCallback(AudioItem item);

    abstract MetadataCallback metadataCallback(AudioItem item);

    abstract Runnable metadataMissing(AudioItem item);

    abstract Runnable loadFailed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        // All three actions take the version's prefix, so each screen hears only its own manager.
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service starts, so the load's result can't arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate, so a destroyed activity gets no more
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * With no playlist file yet, a new playlist is expanded from the arrays and saved.
     */
    private void expandPlaylist() {
        // An empty playlist named after the app becomes current before the expand runs.
        setCurrentPlaylist(new Playlist("playlist", getString(R.string.app_name)));
        // The load intent is reused with its action replaced by EXPAND. The extras carry resource
        // ids of the arrays, not their contents.
        Intent expand = createLoadIntent(PLAYLIST_FILENAME).setAction(actionPrefix() + "action.EXPAND");
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks() {
        // The list is cleared first, so a null current playlist shows an empty list.
        tracks.clear();
        Playlist playlist = currentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        // The progress dialog is up before the loader starts, and every path that follows removes
        // it.
        showDialog(3);
        // Each click makes a new loader, replacing the reference to any earlier one.
        trackInfoLoader = new TrackInfoLoader(loadCallback(item));
        trackInfoLoader.execute(item.location);
    }

    /**
     * On a good result the track's metadata goes to the version's metadata callback, or its
     * fallback runs when the file holds none that can be read; a failed result runs its failure.
     */
    final void trackLoaded(AudioItem item, LoadResult result) {
        // On a failed result the failure hook runs and nothing else.
        if (!result.success) {
            loadFailed().run();
            return;
        }
        TrackMetadata metadata = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws a RuntimeException for a file it can't read. It is caught
            // below, and the fallback runs.
            retriever.setDataSource(item.location);
            metadata = new TrackMetadata();
            // extractMetadata gives null for an absent tag. Those null fields are then skipped by
            // lines or blanked by the callback.
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            metadata.composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
        } catch (RuntimeException e) {
            metadata = null;
        } finally {
            try {
                // release declares IOException, and a failure there has no effect on the result.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
        // metadata is non-null only when every step in the try succeeded.
        if (metadata != null) {
            metadataCallback(item).onMetadata(metadata);
        } else {
            metadataMissing(item).run();
        }
    }

    final void stopTrackInfoLoading() {
        trackInfoLoader = null;
    }

    final void refreshPlayerState() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The values that are set, one a line.
     */
    static String lines(String... values) {
        // For example, lines("A", null, "", "B") gives "A\nB"; all empty values give "".
        List<String> set = new ArrayList<String>();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                set.add(value);
            }
        }
        return TextUtils.join("\n", set);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is an indeterminate spinner with the loading message.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // Dialog 2 is built once with the trackInfo of that moment, and later showDialog calls
        // reuse it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfo)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The message is reset on every show, so a reused dialog 2 has the latest track's info.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfo);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps its item so that a click knows which track to load.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            // text1 is the TextView in simple_list_item_1, inflated above.
            title = view.findViewById(android.R.id.text1);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Starts the info load for the track last bound to this row.
            showTrackInfo(item);
        }
    }
}

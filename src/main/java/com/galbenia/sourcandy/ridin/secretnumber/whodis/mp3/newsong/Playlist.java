/*
 * Holds a playlist and its tracks, and the two helpers that fill one. PlaylistLoader is used
 * either with open then read, or built with a playlist and then write. open fills json and
 * timestamp, and read turns json into a Playlist. Both helpers keep a volatile state that another
 * thread may set to CANCELLED. Their moveTo never leaves CANCELLED, and their loops check it to
 * stop early. PlaylistExpander adds one track per array index to a playlist made in its
 * constructor, then copies its four fields in toPlaylist.
 */
package com.galbenia.sourcandy.ridin.secretnumber.whodis.mp3.newsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a private app file in JSON;
 * PlaylistExpander builds one from four parallel string arrays.
 */
public class Playlist {
    /**
     * id and name must be in a stored file, because read uses getString for them and fails without
     * them.
     */
    public String id;
    public String name;
    /**
     * These default to "", so write puts a value for each one.
     */
    public String description = "";
    public String language = "";
    public String type = "";
    public String source = "";
    /**
     * This list is final: read and expand add to it, and nothing replaces it.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist file with open and read, or writes one with write. The managers set state to
     * CANCELLED from the main thread while the worker thread reads.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a cancel set on the main thread is seen by the worker thread between
         * chunks or tracks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file that open read was written, in milliseconds.
         */
        public long timestamp;
        /**
         * Set by the constructor for write, or replaced by read. It stays null with the
         * no-argument constructor until read succeeds.
         */
        private Playlist playlist;
        /**
         * Set only when open reads and parses the whole file. read depends on it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; a cancel stops the read between chunks.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or parsed
         */
        public void open(Context context, String filename) throws IOException {
            // If the state is already CANCELLED it stays so, and the first chunk ends the read.
            moveTo(LoaderState.RUNNING);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // A missing file throws FileNotFoundException. It goes through the IOException
                // catch, which marks FAILED and rethrows it unchanged.
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at end of file, which ends the loop.
                    while ((count = in.read(buffer)) > 0) {
                        if (isCancelled()) {
                            // On cancel, json stays null and the stream is closed by the finally.
                            // A later read then returns the constructor's playlist.
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The whole file is decoded as UTF-8 only after it has all been read.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp is a JSONException and is reported as "is not a playlist".
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(filename + " is not a playlist", e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            moveTo(LoaderState.FINISHED);
        }

        /**
         * Builds the playlist that open read, or returns the one this loader was made with.
         */
        public Playlist read(Context context) throws IOException {
            // Without a successful open, nothing is parsed: the playlist from the constructor
            // comes back, null for the no-argument one.
            if (json == null) {
                return playlist;
            }
            moveTo(LoaderState.RUNNING);
            try {
                // Optional keys fall back to "" through optString.
                Playlist read = new Playlist(json.getString("id"), json.getString("name"));
                read.description = json.optString("description");
                read.language = json.optString("language");
                read.type = json.optString("type");
                read.source = json.optString("source");
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel stops adding tracks, yet the partial playlist is still kept and
                // returned, with the state left CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title");
                    item.location = track.optString("location");
                    item.description = track.optString("description");
                    item.type = track.optString("type");
                    read.tracks.add(item);
                }
                playlist = read;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("not a playlist", e);
            }
            moveTo(LoaderState.FINISHED);
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the time now, as a private app file.
         */
        public void write(Context context, String filename) throws IOException {
            // playlist must be set, either by the constructor or by an earlier read.
            moveTo(LoaderState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // JSONObject.put drops a key whose value is null. read then gives "" for that
                    // key.
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("location", item.location)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                // timestamp is set before the file is written, so after write it holds the stamp
                // in the file.
                timestamp = System.currentTimeMillis();
                JSONObject written = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("language", playlist.language)
                        .put("type", playlist.type)
                        .put("source", playlist.source)
                        .put("timestamp", timestamp)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(written.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("can't write " + filename, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            moveTo(LoaderState.FINISHED);
        }

        /**
         * A cancel set from another thread is kept.
         */
        private void moveTo(LoaderState next) {
            // For example, a cancel during open keeps CANCELLED even though open ends by calling
            // moveTo(FINISHED).
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and name, the four copied fields, and one track for each
     * index of the arrays that expand is given.
     */
    public static class PlaylistExpander {
        public String description = "";
        public String language = "";
        public String type = "";
        public String source = "";
        /**
         * Made once in the constructor, so calling expand twice appends the tracks twice.
         */
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * A cancel stops it between tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            // The other three arrays must be at least as long as files, because each is indexed by
            // i.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.location = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                playlist.tracks.add(item);
            }
            // After a cancel this leaves CANCELLED, and the tracks added so far stay in the
            // playlist.
            moveTo(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        /**
         * The four fields are copied when this is called, so set them before. Each call returns
         * the same object.
         */
        public Playlist toPlaylist() {
            playlist.description = description;
            playlist.language = language;
            playlist.type = type;
            playlist.source = source;
            return playlist;
        }

        /**
         * May be called from another thread, because state is volatile. expand then stops before
         * the next track.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}

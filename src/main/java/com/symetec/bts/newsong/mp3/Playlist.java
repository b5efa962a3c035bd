/*
 * Keeps a playlist's text fields and its track list in final fields, and stores them in
 * app-private files as one JSON object through PlaylistLoader. Instances come only from
 * PlaylistBuilder.build, which hands the new Playlist the builder's own track list. The loader
 * reads a file chunk by chunk, fills a fresh builder from the parsed JSON and builds it; save
 * writes the same keys back. The loader and the builder each keep a volatile LoadState that other
 * code may change while they run, and each step goes on only while that state is RUNNING.
 */
package com.symetec.bts.newsong.mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistBuilder makes one; PlaylistLoader keeps it as JSON in the app's
 * private files.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String title, subtitle, description, artwork;
    public final String author, coverPath, album, genre;
    public final String info, options, settings, extras;
    /**
     * This is the builder's own list, not a copy; once build has set the builder DONE, addTracks
     * adds nothing more to it.
     */
    public final List<Track> tracks;

    private Playlist(final PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        artwork = builder.artwork;
        author = builder.author;
        coverPath = builder.coverPath;
        album = builder.album;
        genre = builder.genre;
        info = builder.info;
        options = builder.options;
        settings = builder.settings;
        extras = builder.extras;
        tracks = builder.tracks;
    }

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Either wraps a playlist to save or starts empty to load one; load reads only from PENDING,
     * or from a RUNNING left by an earlier call, so a DONE or CANCELLED loader reads nothing.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /** The managers set CANCELLED or ERROR from the main thread while the worker reads. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file read last changed, so the managers can judge its age. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is missing, IOException when it is corrupt. */
        public void load(final Context context, final String filename) throws IOException {
            // A cancel that came before the read must not be overwritten.
            if (isPending()) {
                state = LoadState.RUNNING;
            }
            // Opening first means a missing file throws FileNotFoundException before timestamp
            // changes; the file is opened even when the state is already CANCELLED.
            final InputStream in = context.openFileInput(filename);
            // lastModified gives milliseconds since the epoch.
            timestamp = context.getFileStreamPath(filename).lastModified();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[4096];
                int count;
                // The state is checked before each 4096-byte read, so a cancel from another thread
                // stops reading within one chunk; a 10000-byte file takes reads of 4096, 4096 and
                // 1808 bytes, then one returning -1.
                while (isRunning() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (!isRunning()) {
                // Cancelled or failed meanwhile: nothing is read, and the managers check the state.
                return;
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id and tracks are required: if either is missing, getString or getJSONArray
                // throws JSONException, which is rethrown below as IOException; every other key
                // falls back to null.
                final PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
                builder.title = json.optString("title", null);
                builder.subtitle = json.optString("subtitle", null);
                builder.description = json.optString("description", null);
                builder.artwork = json.optString("artwork", null);
                builder.author = json.optString("author", null);
                builder.coverPath = json.optString("coverPath", null);
                builder.album = json.optString("album", null);
                builder.genre = json.optString("genre", null);
                builder.info = json.optString("info", null);
                builder.options = json.optString("options", null);
                builder.settings = json.optString("settings", null);
                builder.extras = json.optString("extras", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // An entry that isn't an object makes getJSONObject throw; any missing track
                    // field becomes null.
                    builder.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // The builder is new and still PENDING, so build returns a playlist here, not
                // null.
                playlist = builder.build();
            } catch (JSONException e) {
                // When this escapes, the state stays RUNNING; the caller gets only the exception.
                throw new IOException(e);
            }
            state = LoadState.DONE;
        }

        /**
         * The context is ignored; the result is null until a load finishes, unless the constructor
         * was given a playlist.
         */
        public Playlist readPlaylist(final Context context) {
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or from a finished load; it sets RUNNING whatever
         * the current state, so it also overrides CANCELLED.
         */
        public void save(final Context context, final String filename) throws IOException {
            state = LoadState.RUNNING;
            final JSONObject json = new JSONObject();
            try {
                // put leaves out null values, and load reads a missing key back as null.
                json.put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("subtitle", playlist.subtitle)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("coverPath", playlist.coverPath)
                        .put("album", playlist.album).put("genre", playlist.genre)
                        .put("info", playlist.info).put("options", playlist.options)
                        .put("settings", playlist.settings).put("extras", playlist.extras);
                final JSONArray tracks = new JSONArray();
                for (final Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The JSON is complete before the file is opened, so a JSONException leaves the old
            // file as it was; MODE_PRIVATE then replaces its contents.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.ERROR;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }

    /**
     * The public fields are set directly, while id and name are fixed at construction.
     */
    public static class PlaylistBuilder {
        public String title, subtitle, description, artwork;
        public String author, coverPath, album, genre;
        public String info, options, settings, extras;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<Track>();
        /** The managers cancel from the main thread while the worker adds tracks and builds. */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistBuilder(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /** Track i takes entry i of every array, so arrays of different lengths can't be paired. */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                         final String[] descriptions, final String[] trackTypes) {
            // Example: three files with two titles sets ERROR, the loop adds nothing because the
            // state isn't RUNNING, and build then returns null. A null array throws
            // NullPointerException here.
            if (files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length) {
                state = PlaylistLoader.LoadState.ERROR;
            } else if (isPending()) {
                // A second call with matching arrays stays RUNNING and appends; a cancelled
                // builder stays CANCELLED and adds nothing.
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // Checking the state on each pass lets cancel stop the adding between two tracks.
            for (int i = 0; i < files.length && isRunning(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** Null when cancelled or the arrays didn't pair up; the managers then report an error. */
        public Playlist build() {
            // PENDING is accepted, so a builder that never had addTracks called builds a playlist
            // with no tracks; a second build finds DONE and returns null.
            if (!isPending() && !isRunning()) {
                return null;
            }
            state = PlaylistLoader.LoadState.DONE;
            return new Playlist(this);
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}

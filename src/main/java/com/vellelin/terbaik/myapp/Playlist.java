package com.vellelin.terbaik.myapp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: id, title, metadata and tracks. PlaylistLoader reads and writes it as a file in the
 * app's files dir, and PlaylistExpander builds one from arrays of track fields.
 */
public class Playlist {

    public final String id;
    public final String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public String category;
    public String author;
    public String filesPath;
    public String descriptionsPath;
    public String titlesPath;
    public String trackTypesPath;
    public final List<Track> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads and writes a playlist file. The file starts with the time it was saved, so load can
     * read that alone before readPlaylist reads the rest. Setting cancelMode to CANCELLED (from
     * another thread) stops the work under way with an InterruptedIOException.
     */
    public static class PlaylistLoader {

        public enum CancelMode {
            NONE, CANCELLED
        }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        // when the playlist was saved, in milliseconds since the epoch
        public long timestamp;

        private Playlist playlist;
        private String filename;
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header of the file: sets timestamp. */
        public void load(Context context, String filename) throws IOException {
            this.filename = filename;
            loading = true;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
            } finally {
                loading = false;
            }
        }

        /** Reads the whole playlist from the file given to load. */
        public Playlist readPlaylist(Context context) throws IOException {
            loading = true;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                Playlist p = new Playlist(readString(in), readString(in));
                p.description = readString(in);
                p.album = readString(in);
                p.artist = readString(in);
                p.artwork = readString(in);
                p.category = readString(in);
                p.author = readString(in);
                p.filesPath = readString(in);
                p.descriptionsPath = readString(in);
                p.titlesPath = readString(in);
                p.trackTypesPath = readString(in);
                for (int n = in.readInt(); n > 0; n--) {
                    checkCancel();
                    p.tracks.add(new Track(readString(in), readString(in), readString(in),
                            readString(in)));
                }
                playlist = p;
                return p;
            } finally {
                loading = false;
            }
        }

        /**
         * Writes the playlist to a temporary file and renames it to filename only when the whole
         * playlist is written, so a failed or cancelled save leaves any older file as it was.
         */
        public void save(Context context, String filename) throws IOException {
            String temp = filename + ".tmp";
            long now = System.currentTimeMillis();
            boolean saved = false;
            saving = true;
            try {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        context.openFileOutput(temp, Context.MODE_PRIVATE)))) {
                    out.writeLong(now);
                    writeString(out, playlist.id);
                    writeString(out, playlist.title);
                    writeString(out, playlist.description);
                    writeString(out, playlist.album);
                    writeString(out, playlist.artist);
                    writeString(out, playlist.artwork);
                    writeString(out, playlist.category);
                    writeString(out, playlist.author);
                    writeString(out, playlist.filesPath);
                    writeString(out, playlist.descriptionsPath);
                    writeString(out, playlist.titlesPath);
                    writeString(out, playlist.trackTypesPath);
                    out.writeInt(playlist.tracks.size());
                    for (Track track : playlist.tracks) {
                        checkCancel();
                        writeString(out, track.file);
                        writeString(out, track.title);
                        writeString(out, track.description);
                        writeString(out, track.type);
                    }
                }
                checkCancel();
                if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Unable to save " + filename);
                }
                timestamp = now;
                saved = true;
            } finally {
                if (!saved) {
                    context.deleteFile(temp);
                }
                saving = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /** A cancel was asked while a load or save is still running. */
        public boolean isCancelling() {
            return isCancelled() && (loading || saving);
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private void checkCancel() throws InterruptedIOException {
            if (isCancelled()) {
                throw new InterruptedIOException("cancelled");
            }
        }

        // a flag before each string keeps nulls
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata fields from arrays of track fields.
     * cancel (from another thread) stops the work under way, and build then gives null.
     */
    public static class PlaylistExpander {

        public final String id;
        public final String title;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        public String category;
        public String author;
        public String filesPath;
        public String descriptionsPath;
        public String titlesPath;
        public String trackTypesPath;

        private final List<Track> tracks = new ArrayList<>();
        private volatile boolean expanding;
        private volatile boolean building;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds a track for each file; a shorter titles, descriptions or types array leaves null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            expanding = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new Track(files[i], item(titles, i), item(descriptions, i),
                        item(trackTypes, i)));
            }
            expanding = false;
            return this;
        }

        public Playlist build() {
            building = true;
            Playlist p = new Playlist(id, title);
            p.description = description;
            p.album = album;
            p.artist = artist;
            p.artwork = artwork;
            p.category = category;
            p.author = author;
            p.filesPath = filesPath;
            p.descriptionsPath = descriptionsPath;
            p.titlesPath = titlesPath;
            p.trackTypesPath = trackTypesPath;
            p.tracks.addAll(tracks);
            building = false;
            return cancelled ? null : p;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private static String item(String[] array, int i) {
            return i < array.length ? array[i] : null;
        }
    }
}

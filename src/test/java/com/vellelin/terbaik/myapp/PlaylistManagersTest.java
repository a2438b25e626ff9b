/*
 * Runs the same job tests against three playlist-manager services, each reached through intents as
 * Android would start it. Each parameter row gives the manager class, its action and broadcast
 * prefix, the Playlist field names its expansion copies, and the suffix of its isLoading/isSaving
 * helper names. run starts an intent, waits for the matching broadcast, and checks the status the
 * manager stored. The manager's static methods are called by reflection through call.
 */
package com.vellelin.terbaik.myapp;

import static com.vellelin.terbaik.myapp.PlaylistStatus.*;
import static com.vellelin.terbaik.myapp.PlaylistTest.dump;
import static com.vellelin.terbaik.myapp.PlaylistTest.sample;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Each playlist manager's jobs, through the service as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extras use this one fixed prefix for every manager, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String X = "com.vellelin.terbaik.myapp.PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    /**
     * The prefix names each run, so failures show which manager failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {Audioplayer_1589576480_7e94ca4db6_PlaylistManager.class,
                        Audioplayer_1589576480_7e94ca4db6_PlaylistManager.getPackagePrefix(),
                        "description album artist artwork", "OrExpanding"},
                new Object[] {Audioplayer_1589576086_72fe637d49_PlaylistManager.class,
                        Audioplayer_1589576086_72fe637d49_PlaylistManager.getActionPrefix(),
                        "description category author artwork", ""},
                new Object[] {Audioplayer_1589575378_d7b9f1ba56_PlaylistManager.class,
                        Audioplayer_1589575378_d7b9f1ba56_PlaylistManager.getActionPrefix(),
                        "filesPath descriptionsPath titlesPath trackTypesPath", "OrExpanding"});
    }

    private final Class<?> manager;
    private final String prefix;
    private final String[] copied;
    private final String helper;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagersTest(Class<?> manager, String prefix, String copied, String helper) {
        this.manager = manager;
        this.prefix = prefix;
        // The space-separated names become the Playlist fields that expansion must carry over.
        this.copied = copied.split(" ");
        this.helper = helper;
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws Exception {
        Playlist p = sample();
        call("setCurrentPlaylist", p);
        // Saving without a FILENAME extra fails with ERROR_SAVING.
        run(intent("SAVE").putExtra(X + "FILENAME", "whole"), "PLAYLIST_SAVED", SAVED);
        run(intent("SAVE"), "ERROR", ERROR_SAVING);

        Intent loaded = run(load("whole"), "PLAYLIST_LOADED", FRESH);
        assertEquals(p.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(dump(p), dump((Playlist) call("getCurrentPlaylist")));
    }

    @Test
    public void loadSaysWhyNot() throws Exception {
        // An empty file name is an ERROR, a missing file is NOT_FOUND, and an empty file fails to
        // load.
        run(load(""), "ERROR", ERROR_LOADING);
        run(load("missing"), "PLAYLIST_NOT_LOADED", NOT_FOUND);
        app.openFileOutput("short", 0).close();
        run(load("short"), "PLAYLIST_NOT_LOADED", ERROR_LOADING);

        // the default max age is one day
        long now = System.currentTimeMillis();
        // Two days old is past the one-day default, so the load is STALE.
        saveDated("old", now - 2 * DAY);
        // A save time one hour ahead also counts as STALE.
        saveDated("future", now + DAY / 24);
        run(load("old"), "PLAYLIST_NOT_LOADED", STALE);
        run(load("future"), "PLAYLIST_NOT_LOADED", STALE);
        // Raising the max age to three days accepts the two-day-old file.
        run(load("old").putExtra(X + "MAX_AGE_MILLISECS", 3 * DAY), "PLAYLIST_LOADED", FRESH);
    }

    @Test
    public void expandKeepsCopiedMetadataAndSaves() throws Exception {
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        call("setCurrentPlaylist", (Object) null);
        run(expand(), "ERROR", ERROR_EXPANDING);

        Playlist p = sample();
        call("setCurrentPlaylist", p);
        // Listens before the intent starts, because the expanded broadcast comes before the saved
        // one that run waits for.
        AndroidHost.Broadcasts expanded =
                new AndroidHost.Broadcasts(prefix + "broadcast.PLAYLIST_EXPANDED");
        run(expand().putExtra(X + "FILENAME", "expanded")
                .putExtra(X + "SAVE_AFTER_EXPANDING", true), "PLAYLIST_SAVED", SAVED);
        assertEquals(p.id, expanded.received.get(0).getStringExtra(X + "PLAYLIST_ID"));

        // The expected playlist keeps only id, title and the copied fields; its tracks come from
        // the resource arrays.
        Playlist want = new Playlist(p.id, p.title);
        for (String name : copied) {
            Field field = Playlist.class.getField(name);
            field.set(want, field.get(p));
        }
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        for (int i = 0; i < files.length; i++) {
            want.tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], types[i]));
        }
        assertEquals(dump(want), dump((Playlist) call("getCurrentPlaylist")));
        // The expanded playlist is also set on AudioService's static playlist field.
        Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertEquals(dump(want), dump((Playlist) played.get(null)));
        run(load("expanded"), "PLAYLIST_LOADED", FRESH);
        assertEquals(dump(want), dump((Playlist) call("getCurrentPlaylist")));
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() throws Exception {
        call("setCurrentPlaylist", sample());
        // After CANCEL, later load and expand jobs stop with the cancelled statuses.
        AndroidHost.start(intent("CANCEL"));
        run(load("cancel"), "ERROR", CANCELLED_LOADING);
        run(expand(), "ERROR", CANCELLED_EXPANDING);
    }

    @Test
    public void helpersAnswerFromStoredStatus() throws Exception {
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(UNKNOWN, call("readStatus", app));
        // The preferences file is named by the prefix without its last character.
        String name = prefix.substring(0, prefix.length() - 1);
        SharedPreferences prefs = app.getSharedPreferences(name, 0);
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // commit writes synchronously, so readStatus sees the new value at once.
            prefs.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, call("readStatus", app));
            assertEquals(s == EXPANDING, call("isExpanding", app));
            assertEquals(s == EXPANDING || s == LOADING, call("isLoading" + helper, app));
            assertEquals(s == EXPANDING || s == SAVING, call("isSaving" + helper, app));
        }
    }

    private Object call(String name, Object... args) throws Exception {
        // Calls the first declared method with this name as a static method; overloads are not
        // told apart.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(X + "FILENAME", filename);
    }

    private Intent expand() {
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Starts intent, awaits the reply broadcast, checks the stored status. */
    private Intent run(Intent intent, String reply, PlaylistStatus status) throws Exception {
        String action = prefix + "broadcast." + reply;
        AndroidHost.Broadcasts broadcasts = new AndroidHost.Broadcasts(action);
        AndroidHost.start(intent);
        Intent got = broadcasts.await(action);
        assertEquals(status, call("readStatus", app));
        // Not every reply carries a STATUS extra; when it does, it must match the stored status.
        if (got.hasExtra(X + "STATUS")) {
            assertEquals(status.name(), got.getStringExtra(X + "STATUS"));
        }
        return got;
    }

    private void saveDated(String filename, long time) throws Exception {
        new Playlist.PlaylistLoader(sample()).save(app, filename);
        // the file starts with the time it was saved
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath(filename), "rw")) {
            // writeLong overwrites the first 8 bytes, so only the saved time changes.
            file.writeLong(time);
        }
    }
}

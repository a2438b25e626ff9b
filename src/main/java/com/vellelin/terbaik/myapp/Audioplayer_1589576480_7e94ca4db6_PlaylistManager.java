/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. A load reads a named file through a loader and can reject it as stale.
 * On success it stores the playlist in the static current playlist. An expand builds a larger
 * playlist from that current one plus string-array resources, and a save writes the current
 * playlist to a named file. Each status change goes through setStatus, which mirrors it into
 * shared preferences so the static status queries can read it from another context. Expand and
 * save need a current playlist, set by a load, an expand or setCurrentPlaylist.
 */
package com.vellelin.terbaik.myapp;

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

/**
 * Handles load, expand and save intents one at a time on the IntentService worker thread. Status
 * is persisted to shared preferences so the static status checks can read it in other components.
 * Cancel is handled in onStartCommand instead, so it can reach work already running.
 */
public class Audioplayer_1589576480_7e94ca4db6_PlaylistManager extends IntentService {

    // actions for intents
    public static final String ACTION_LOAD = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.action.CANCEL";

    // action for broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.broadcast.ERROR";

    // extras for intents
    public static final String EXTRA_FILENAME = "com.vellelin.terbaik.myapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.vellelin.terbaik.myapp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.vellelin.terbaik.myapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.vellelin.terbaik.myapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.vellelin.terbaik.myapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.vellelin.terbaik.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.vellelin.terbaik.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.vellelin.terbaik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.vellelin.terbaik.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Last status set here; broadcasts send its name and onDestroy checks it. Volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save, kept in a field so a cancel or onDestroy can set its
     * cancel mode while it works.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander of the latest expand, kept so a cancel or onDestroy can reach it while it builds.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this and no code clears it, so every later load or expand handled
     * by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with the static getter and
     * setter; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate; every broadcast goes through it, so no handler may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a plain ACTION_LOAD intent
     * without this extra gets one day instead.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589576480_7e94ca4db6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled or the file is stale,
     * missing or unreadable; the status set tells which. On cancellation the status is left
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // Stored before loading starts so onStartCommand or onDestroy can cancel this load while
        // it runs.
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // Captured before the load, so the age does not include the time the load itself
                // takes.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isCancelling()) {
                    long playlistAge = now - store.timestamp;
                    // Example: maxAge is one day and the timestamp is 25 hours before now, so the
                    // age exceeds maxAge and the result is STALE with null. A timestamp in the
                    // future gives a negative age, which is stale too.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent updates
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so PLAYLIST_NOT_LOADED receivers can tell it
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads whatever status was last persisted, by any instance, or UNKNOWN if none was stored.
     * The stored text must be a PlaylistStatus constant name, since valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast names, but not of the extra names, which lack
     * the Audioplayer_1589576480_7e94ca4db6 segment.
     */
    public static String getPackagePrefix() {

        return "com.vellelin.terbaik.myapp.Audioplayer_1589576480_7e94ca4db6.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589576480_7e94ca4db6_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes through a new loader built from the playlist, then reports SAVED with a saved
     * broadcast, or ERROR_SAVING with an error broadcast. A null playlist or a null or empty
     * filename fails before any write.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy sees the save; it leaves the loader alone while the
            // status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);

            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Each change is committed to shared preferences at once, so a status query from another
     * component right afterwards sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs;

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously; all callers run on the worker thread, so the main
                // thread does not wait on it.
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which step failed; filename and playlist ID are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Answers from the persisted status, so it reflects whichever instance last set it, even one
     * that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this string to name its worker thread.
     */
    public Audioplayer_1589576480_7e94ca4db6_PlaylistManager() {
        super("Audioplayer_1589576480_7e94ca4db6_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left uncancelled so the file write is not cut short; otherwise a
        // loader still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (store != null && (store.isLoading() || store.isSaving())) {
                store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }

        // An expander that is still expanding or building is cancelled whatever the status is.
        if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String filename;
            long maxAge;
            boolean saveAfterExpanding;
            Playlist playlist;
            Intent i;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so an invalid request
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day is rejected as stale;
                // loadIntent passes 0 to skip the check.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);

                // Checked after loading, so a cancel that arrives during the load discards any
                // result and reports CANCELLED_LOADING.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed load keeps the
                        // previous one.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {

                    i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name gives the reason, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                Resources res;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                // Expansion starts from the current playlist; without one there is nothing to
                // build from.
                Playlist preExpansionPlaylist = getCurrentPlaylist();

                if (preExpansionPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String sourceId = preExpansionPlaylist.id;

                // All four IDs must be supplied: a missing one defaults to 0, which names no
                // resource, so getStringArray throws Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename that is not empty. An empty
                // filename turns the save off, while a null one still reaches savePlaylist, which
                // then reports ERROR_SAVING.
                saveAfterExpanding = "".equals(filename)
                        ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                playlist = null;

                // A cancel received before the build starts skips the build entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                } else if (preExpansionPlaylist != null) {

                    res = getResources();
                    if (res != null) {

                        // The new playlist keeps the source's ID and title; description, album,
                        // artist and artwork are copied onto the expander below.
                        expander = new Playlist.PlaylistExpander(preExpansionPlaylist.id,
                                preExpansionPlaylist.title);
                        if (expander != null) {

                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = preExpansionPlaylist.description;
                            expander.album = preExpansionPlaylist.album;
                            expander.artist = preExpansionPlaylist.artist;
                            expander.artwork = preExpansionPlaylist.artwork;

                            // build() yields the expanded playlist; a null result is reported
                            // below as ERROR_EXPANDING.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during the build discards whatever playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }

                if (playlist != null) {
                    // Order matters: status, AudioService, then currentPlaylist and the broadcast,
                    // then the optional save. The save therefore writes the expanded playlist, and
                    // its status replaces EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {

                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Also set here, so an invalid save request goes from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this queued intent is handled, for
                // example the result of an expand queued before it.
                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Raised before the loader and expander are told, so work between those checks
                // still sees the cancel.
                cancelled = true;
                if (store != null) {
                    store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the whole service, not only the current request; the cancel
                // intent is still passed to super and queued, where onHandleIntent does nothing
                // with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

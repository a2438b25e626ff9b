/*
 * Shows the playlist as a one-column list and links each row to the audio cache. onCreate
 * registers for playlist and cache broadcasts, binds AudioCacheService and starts the playlist
 * manager with its load intent. A NOT_FOUND status leads to expanding the shipped playlist, and a
 * loaded or expanded playlist rebuilds the rows. Download broadcasts record the track's cached
 * path and start reading its media info; the duration or error then shows on the row. Cache status
 * changes arrive through onStatusChanged, and the callback factories and track-info fields can be
 * overridden by a subclass.
 */
package com.vellelin.terbaik.myapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The player screen: the playlist's tracks, a row a track with its title and state (cache status,
 * then duration or media error). A tap downloads the track and plays it; a long press shows its
 * track info (dialog 3 while it is read, then dialog 2).
 */
public class Audioplayer_1589576480_7e94ca4db6 extends Activity
        implements ServiceConnection, CacheListener.CacheEventListener {

    /**
     * PLAYLIST_FILE is used both to load the playlist and to save the expanded one. CACHE_FILE is
     * selected in the cache service and put in every play intent, so AudioService looks up the
     * same map.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";

    // set by the callbacks
    String mediaErrorMessage;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editGenre;
    String editComment;
    String editPath;
    boolean editingMetadata;

    /**
     * Rows in display order; adapter positions index this list directly.
     */
    final List<AudioItem> items = new ArrayList<>();
    MediaInfoLoader loader;
    AudioCacheService cache;
    /**
     * The pending metadata read; it is cancelled by the callbacks and on destroy.
     */
    private MediaInfoLoader.Request request;
    /**
     * Text of dialog 2, set by buildTrackInfo before showDialog(2) builds the dialog.
     */
    private String trackInfo = "";
    // by track location: the cache status, and the duration or media error
    private final Map<String, String> statuses = new HashMap<>();
    private final Map<String, String> mediaInfo = new HashMap<>();
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * Forwards every matching local broadcast to onBroadcast; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        loader = new MediaInfoLoader(this);

        IntentFilter filter = new IntentFilter(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // add the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The cache file is selected only once the binding connects, in onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        startService(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.loadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // The receiver and the cache listener are cleared first, so no broadcast or status change
        // reaches the screen while it is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (cache != null) {
            cache.setListener(null);
        }
        unbindService(this);
        if (request != null) {
            request.cancel();
        }
        loader.quit();
        super.onDestroy();
    }

    private void onBroadcast(Intent intent) {
        String action = intent.getAction();
        // Only NOT_FOUND triggers an expand; any other status leaves the list as it is.
        if (Audioplayer_1589576480_7e94ca4db6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
            // no playlist file yet: expand the shipped one and save it for the next start
            if (PlaylistStatus.NOT_FOUND.name().equals(
                    intent.getStringExtra(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.EXTRA_STATUS))) {
                expand();
            }
        } else if (AudioCacheService.BROADCAST_DOWNLOADED.equals(action)
                || AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(action)) {
            // Broadcasts for a location that is not in the list are ignored.
            AudioItem item = find(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            if (item == null) {
                return;
            }
            item.path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            // the cache sends no autoplay for a file it already holds
            if (AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(action)) {
                // For a fresh download the cache starts playback through the pending intent from
                // download, so only this case starts it here.
                startService(playIntent(item));
            }
            // The runnable passed runs on failure and shows any error kept by the media callback.
            loader.loadMediaInfo(item.path, mediaCallback(item), () -> showMediaError(item));
        } else {
            // The remaining actions in the filter are PLAYLIST_LOADED and PLAYLIST_EXPANDED; both
            // rebuild the rows from the manager's current playlist.
            show(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.getCurrentPlaylist());
        }
    }

    private void expand() {
        // A new Playlist built from the string resources becomes current before the expand request
        // starts.
        Audioplayer_1589576480_7e94ca4db6_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        // The extras pass the resource ids of the shipped arrays, plus the flag that saves the
        // result under PLAYLIST_FILE.
        startService(new Intent(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1589576480_7e94ca4db6_PlaylistManager.class)
                .putExtra(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.playlist_descriptions)
                .putExtra(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.playlist_track_types)
                .putExtra(Audioplayer_1589576480_7e94ca4db6_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void show(Playlist playlist) {
        // A null playlist leaves the list empty.
        items.clear();
        if (playlist != null) {
            for (Playlist.Track track : playlist.tracks) {
                items.add(new AudioItem(track.title, track.file));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search returning the first row with that location. A null location matches nothing,
     * because equals(null) is false.
     */
    private AudioItem find(String location) {
        for (AudioItem item : items) {
            if (item.location.equals(location)) {
                return item;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The listener is set after the file is selected, so the status changes it reports come
        // from that cache file.
        cache = ((ServiceBinder<AudioCacheService>) binder).getService();
        cache.selectFile(CACHE_FILE);
        cache.setListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With cache null, download ignores taps until the service reconnects.
        cache = null;
    }

    @Override
    public void onStatusChanged(String cacheKey, CacheItem.CacheStatus status) {
        // Status changes can come from any thread that changes the cache map, so the maps and
        // adapter are only touched on the UI thread. For example, DOWNLOADED is stored as
        // "downloaded".
        runOnUiThread(() -> {
            statuses.put(cacheKey, status.name().toLowerCase(Locale.US));
            adapter.notifyDataSetChanged();
        });
    }

    /** Downloads the track; the cache starts AudioService with the intent once the file is in. */
    void download(AudioItem item) {
        if (cache != null) {
            // a request code a track, so one track's pending intent does not take another's extras
            cache.download(item.location, false, true, PendingIntent.getService(this, item.location.hashCode(),
                    playIntent(item), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    private Intent playIntent(AudioItem item) {
        // AudioService resolves the key through the cache map named by EXTRA_FILENAME.
        return new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, CACHE_FILE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, item.location);
    }

    /** Reads the track's tags, from the cached file if there is one; ignored while info is shown. */
    void showTrackInfo(AudioItem item) {
        // Because && binds tighter, this returns when the info dialog is shown or when a read is
        // still pending.
        if (isTrackInfoShown() || request != null && request.isPending()) {
            return;
        }
        showDialog(3);
        // Before a download has recorded item.path, the tags are read from the track's location.
        request = loader.loadMetadata(item.path != null ? item.path : item.location,
                metadataCallback(item), timeoutCallback(item), failureCallback());
    }

    private void showMediaError(AudioItem item) {
        // takeMediaError clears the stored error, so each error is recorded once.
        String error = takeMediaError();
        if (error != null) {
            mediaInfo.put(item.location, error);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 cannot be dismissed by the user; the callbacks remove it.
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).setCancelable(false).create();
        }
        if (id == 2) {
            Dialog dialog = new AlertDialog.Builder(this).setMessage(trackInfo)
                    .setPositiveButton(android.R.string.ok, null).create();
            // Dismissing dialog 2 clears the flag, so the next long press can read track info
            // again.
            dialog.setOnDismissListener(d -> setTrackInfoShown(false));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    // What the second screen replaces: its callbacks and the fields they set.

    MediaInfoLoader.MediaCallback mediaCallback(AudioItem item) {
        return new Audioplayer_1589576480_7e94ca4db6_MediaCallback(this, item);
    }

    MetadataCallback metadataCallback(AudioItem item) {
        return new Audioplayer_1589576480_7e94ca4db6_MetadataCallback(this, item);
    }

    Runnable timeoutCallback(AudioItem item) {
        return new Audioplayer_1589576480_7e94ca4db6_TimeoutCallback(this, item);
    }

    Runnable failureCallback() {
        return new Audioplayer_1589576480_7e94ca4db6_FailureCallback(this);
    }

    /** The media error that the last callback kept, cleared for the next one. */
    String takeMediaError() {
        String error = mediaErrorMessage;
        mediaErrorMessage = null;
        return error;
    }

    boolean isTrackInfoShown() {
        // The field name differs from what it holds: it is the shown flag of dialog 2.
        return editingMetadata;
    }

    void setTrackInfoShown(boolean shown) {
        editingMetadata = shown;
    }

    String trackInfoText() {
        return getString(R.string.track_info, editTitle, editArtist, editAlbum, editGenre, editComment,
                editPath != null ? editPath : "");
    }

    /** Shows a track's duration on its row. */
    static void showDuration(Audioplayer_1589576480_7e94ca4db6 screen, AudioItem item, MediaInfo info) {
        // Integer division drops the milliseconds. For example, a duration of 125500 gives 125
        // seconds and shows as "2:05".
        long seconds = info.duration / 1000;
        screen.mediaInfo.put(item.location, String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    /** Builds the text of dialog 2 from the fields just filled. */
    static void buildTrackInfo(Audioplayer_1589576480_7e94ca4db6 screen) {
        // trackInfoText is overridable, so a subclass decides which fields fill the text.
        screen.trackInfo = screen.trackInfoText();
    }

    /** Stops the pending time-out and read of the track info. */
    static void cancelTrackInfoRequest(Audioplayer_1589576480_7e94ca4db6 screen) {
        if (screen.request != null) {
            screen.request.cancel();
        }
    }

    /** Drops the dialog 2 of an earlier track, so that the next one is built from the new text. */
    static void removeTrackInfoDialog(Audioplayer_1589576480_7e94ca4db6 screen) {
        // onCreateDialog builds a dialog only once per id, so removing it forces a rebuild with
        // the current trackInfo.
        screen.removeDialog(2);
    }

    final class TrackAdapter extends RecyclerView.Adapter<Row> {

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Row(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            AudioItem item = items.get(position);
            String status = statuses.get(item.location);
            String info = mediaInfo.get(item.location);
            row.title.setText(item.title);
            // Status alone, info alone, or both separated by two spaces; with neither known the
            // text is set to null.
            row.state.setText(status == null ? info : info == null ? status : status + "  " + info);
            // Listeners are rebound on every bind, so a recycled row acts on the item it now
            // shows.
            row.itemView.setOnClickListener(v -> download(item));
            row.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class Row extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView state;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            state = view.findViewById(R.id.state);
        }
    }
}

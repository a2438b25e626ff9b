/*
 * Launches the player screens through Robolectric with a launcher intent, after saving a playlist
 * whose tracks point to a WAV body served from the test. It reads the track list back as "title |
 * state" strings from the RecyclerView. Each test taps or long-presses rows, then waits with
 * AndroidHost.until for the download, playback, duration text or track-info dialog to appear.
 * start and spanCount keep the screen's controller in a static field, which close then shuts
 * together with the cache service.
 */
package com.vellelin.terbaik.myapp;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screens as Android starts them, their tracks served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Matches the loader's time-out, so idling the main looper for this long lets any pending
     * time-out fire.
     */
    private static final Duration TIMEOUT = Duration.ofMillis(MediaInfoLoader.TIMEOUT_MS);
    /**
     * Static so that the static helpers start and spanCount can hand it to close.
     */
    private static ActivityController<?> controller;
    private String url;

    @Before
    public void serve() throws IOException {
        // Every data source gets 61000 ms of media info, so any URL or cached path passed to the
        // shadow player is accepted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Serves 4000 zero bytes with status 200 as audio/wav; appending "one.wav" gives the track
        // URL, and adding "?2" gives a second, distinct URL.
        url = AndroidHost.serve(200, "audio/wav", new byte[4000]) + "one.wav";
    }

    @After
    public void close() {
        controller.close();
        AndroidHost.service(AudioCacheService.class).onDestroy();
    }

    /** Saves a playlist of these tracks, titled Song 1, Song 2... */
    private static void save(String... files) throws IOException {
        Playlist playlist = new Playlist("test", "Test");
        for (String file : files) {
            // Titles are numbered from the current size plus one, so the first track is "Song 1".
            playlist.tracks.add(new Playlist.Track(file, "Song " + (playlist.tracks.size() + 1), "", "audio"));
        }
        // Written to the file the screen reads when it starts.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
                Audioplayer_1589576480_7e94ca4db6.PLAYLIST_FILE);
    }

    /** Starts a screen from the launcher as Android does, and waits for its rows and its cache. */
    static <T extends Audioplayer_1589576480_7e94ca4db6> T start(Class<T> screen) {
        AndroidHost.bindable(AudioCacheService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), screen);
        // setup drives the activity through create, start and resume, so the list gets laid out.
        ActivityController<T> started = Robolectric.buildActivity(screen, launch).setup();
        controller = started;
        T s = started.get();
        // The rows and the cache arrive asynchronously, so both are polled rather than read at
        // once.
        AndroidHost.until(() -> !rows(s).isEmpty() && s.cache != null);
        return s;
    }

    /** Each row as "title | state". */
    static List<String> rows(Activity screen) {
        RecyclerView tracks = screen.findViewById(R.id.tracks);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so the list holds the rows laid out on screen, not
        // every adapter item.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            View row = tracks.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.state)).getText());
        }
        return rows;
    }

    private static View row(Activity screen, int i) {
        return ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(i);
    }

    /** The message of the dialog shown last. */
    private static String dialog() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The track info text as the dialog shows it; album, genre and comment stay empty in these
     * tests.
     */
    private static String info(String artist, String path) {
        return "Title: Song 1\nArtist: " + artist + "\nAlbum: \nGenre: \nComment: \nPath: " + path;
    }

    private static MediaPlayer player() {
        // Null until the service has started playing.
        return AndroidHost.service(AudioService.class).player;
    }

    @Test
    public void startShowsTheSavedPlaylist() throws IOException {
        save(url, url + "?2");
        // Before any tap, each row's state text is empty.
        assertEquals(List.of("Song 1 | ", "Song 2 | "), rows(start(Audioplayer_1589576480_7e94ca4db6.class)));
    }

    @Test
    public void withNoPlaylistTheShippedOneIsExpandedAndSaved() {
        // No playlist was saved, so the screen builds the three shipped tracks and saves them
        // asynchronously, which is why the file's existence is polled.
        Activity s = start(Audioplayer_1589576480_7e94ca4db6.class);
        assertEquals(List.of("Track one | ", "Track two | ", "Track three | "), rows(s));
        AndroidHost.until(() -> s.getFileStreamPath(Audioplayer_1589576480_7e94ca4db6.PLAYLIST_FILE).exists());
    }

    @Test
    public void tapDownloadsTheTrackAndPlaysIt() throws IOException {
        save(url);
        Audioplayer_1589576480_7e94ca4db6 s = start(Audioplayer_1589576480_7e94ca4db6.class);
        row(s, 0).performClick();
        AndroidHost.until(() -> player() != null && player().isPlaying());
        // After the download, the player reads the item's local path rather than the URL.
        assertEquals(DataSource.toDataSource(s.items.get(0).path), shadowOf(player()).getDataSource());
    }

    @Test
    public void aCachedTrackShowsItsMediaErrorOrItsDuration() throws IOException {
        save(url);
        Audioplayer_1589576480_7e94ca4db6 s = start(Audioplayer_1589576480_7e94ca4db6.class);
        row(s, 0).performClick();
        // The first tap downloads the track; with no duration metadata on the cached file, the row
        // reports that it has none.
        AndroidHost.until(() -> rows(s).get(0).equals("Song 1 | downloaded  The track has no duration")
                && player() != null);
        // Cleared so that the wait after the second tap sees a player started by that tap.
        AndroidHost.service(AudioService.class).player = null;
        // Keyed by the local path; 61000 ms is 61 s, which the row shows as "1:01".
        ShadowMediaMetadataRetriever.addMetadata(s.items.get(0).path, METADATA_KEY_DURATION, "61000");
        row(s, 0).performClick();
        // already in the cache: no download, and the screen starts the playing itself
        AndroidHost.until(() -> rows(s).get(0).equals("Song 1 | ready  1:01") && player() != null);
    }

    @Test
    public void longPressReadsTheTrackInfoThenShowsIt() throws IOException {
        // Keyed by the URL because the track has not been downloaded, so the info's path stays
        // empty.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Ann");
        save(url);
        row(start(Audioplayer_1589576480_7e94ca4db6.class), 0).performLongClick();
        // The progress message is shown at once, before the read finishes.
        assertEquals("Reading the track info…", dialog());
        AndroidHost.until(() -> dialog().equals(info("Ann", "")));
        // the result stopped the time-out
        shadowOf(Looper.getMainLooper()).idleFor(TIMEOUT);
        // A full time-out after the result leaves the dialog unchanged, which shows the time-out
        // was stopped.
        assertEquals(info("Ann", ""), dialog());
    }

    @Test
    public void aSlowReadTimesOutAndItsLateResultIsDropped() throws IOException {
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Ann");
        save(url);
        Audioplayer_1589576480_7e94ca4db6 s = start(Audioplayer_1589576480_7e94ca4db6.class);
        ShadowLooper worker = shadowOf(s.loader.worker.getLooper());
        // Pausing the loader's worker looper keeps the read from finishing before the time-out.
        worker.pause();
        row(s, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(TIMEOUT);
        // The time-out fires first, so the dialog shows info with every field empty.
        assertEquals(info("", ""), dialog());
        worker.unPause();
        worker.idle();
        // The worker's late result now reaches the main looper; the dialog stays empty, so that
        // result was dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info("", ""), dialog());
    }

    @Test
    public void anUnreadableTrackShowsAToast() throws IOException {
        // Makes the metadata retriever throw for this URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        save(url);
        row(start(Audioplayer_1589576480_7e94ca4db6.class), 0).performLongClick();
        AndroidHost.until(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
        // the failure stopped the time-out: no empty track info follows dialog 3 (which stays
        // "shown": Robolectric's removeDialog forgets a dialog without closing it)
        shadowOf(Looper.getMainLooper()).idleFor(TIMEOUT);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void trackInfoStaysWhileShownAndIsBuiltAnewAfter() throws IOException {
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(url + "?2", METADATA_KEY_ARTIST, "Bob");
        save(url, url + "?2");
        Audioplayer_1589576480_7e94ca4db6 s = start(Audioplayer_1589576480_7e94ca4db6.class);
        row(s, 0).performLongClick();
        AndroidHost.until(() -> dialog().contains("Ann"));
        Dialog shown = ShadowDialog.getLatestDialog();
        row(s, 1).performLongClick();
        // While a track info dialog is shown, a long press on another row builds no new dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
        shown.dismiss();
        // A new dialog can be built only once the screen has cleared editingMetadata after the
        // dismiss.
        AndroidHost.until(() -> !s.editingMetadata);
        row(s, 1).performLongClick();
        AndroidHost.until(() -> dialog().contains("Bob"));
    }

    @Test
    public void theSecondScreenRunsItsOwnCallbacks() throws IOException {
        save(url);
        Audioplayer_1589576086_72fe637d49 s = start(Audioplayer_1589576086_72fe637d49.class);
        row(s, 0).performClick();
        AndroidHost.until(() -> rows(s).get(0).endsWith("The track has no duration"));
        // Keyed by the cached path, because this screen reads the tags of the downloaded file.
        ShadowMediaMetadataRetriever.addMetadata(s.items.get(0).path, METADATA_KEY_ARTIST, "Ann");
        row(s, 0).performLongClick();
        // the tags of the cached file; its dialog shows the location where the first shows the path
        AndroidHost.until(() -> dialog().equals(info("Ann", url)) && s.trackInfoShown);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-large-land")
    public void onALargeScreenTheGridKeepsColumnsNearTheScreenWidth() {
        // columns near the width of the screen held upright: two sideways, one upright
        assertEquals(2, spanCount());
        // laid out again after a detach, the grid keeps its columns
        RecyclerView tracks = controller.get().findViewById(R.id.tracks);
        // Removing and re-adding the list forces a new layout once the main looper idles.
        ViewGroup parent = (ViewGroup) tracks.getParent();
        parent.removeView(tracks);
        parent.addView(tracks);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
        controller.close();
        // Switches to a portrait large screen; spanCount then builds a fresh screen under these
        // qualifiers.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-large-port");
        assertEquals(1, spanCount());
    }

    private static int spanCount() {
        AndroidHost.bindable(AudioCacheService.class);
        // Built without a launch intent and without waiting for rows, since only the grid's span
        // count is needed.
        ActivityController<Audioplayer_1589576480_7e94ca4db6> started =
                Robolectric.buildActivity(Audioplayer_1589576480_7e94ca4db6.class).setup();
        controller = started;
        // Lets the pending layout run before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tracks = started.get().findViewById(R.id.tracks);
        return ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount();
    }

    @Test
    public void aCustomCheckboxPreferenceTitleWraps() {
        Activity s = start(Audioplayer_1589576480_7e94ca4db6.class);
        CustomCheckboxPreference box = new CustomCheckboxPreference(s);
        View view = s.getLayoutInflater().inflate(box.getLayoutResource(), null);
        box.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // A maximum line count of Integer.MAX_VALUE means the title may wrap over any number of
        // lines.
        assertEquals(Integer.MAX_VALUE, ((TextView) view.findViewById(android.R.id.title)).getMaxLines());
    }
}

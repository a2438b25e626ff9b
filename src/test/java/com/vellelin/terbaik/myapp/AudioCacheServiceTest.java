/*
 * Drives AudioCacheService the way the app would: a client binds to it through AndroidHost,
 * commands arrive as start intents, audio is served from a local HTTP server, and results are read
 * from local broadcasts, the bound listener and the service's lookup methods. AndroidHost.until
 * runs the main looper and delivers any started services until a condition holds, so each wait
 * also lets the service's worker threads finish. After each test the service instance is destroyed
 * so its broadcast registrations do not reach into the next test.
 */
package com.vellelin.terbaik.myapp;

import static com.vellelin.terbaik.myapp.AudioCacheService.*;
import static com.vellelin.terbaik.myapp.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * 50000 zero bytes: only the length matters, and it is compared with the total the downloader
     * reports.
     */
    private static final byte[] BODY = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();

    /** The service as a client gets it from bindService. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The binder must be registered with Robolectric before bindService, or the connection
        // below would never receive it.
        AndroidHost.bindable(AudioCacheService.class);
        // A one-element array lets the anonymous connection hand the service back to this method.
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper, which until idles.
        AndroidHost.until(() -> bound[0] != null);
        return bound[0];
    }

    /** Services stay registered with LocalBroadcastManager (a static) until destroyed. */
    @After
    public void destroyService() {
        // If the test never used the service, this creates an instance first, so every test ends
        // with exactly one onDestroy.
        AndroidHost.service(AudioCacheService.class).onDestroy();
    }

    /**
     * downloadFile returns true once the request is accepted; the wait then lasts until the map
     * marks the URL cached, and the stored path is returned.
     */
    private static String downloaded(AudioCacheService service, String url) {
        assertTrue(service.downloadFile(url));
        AndroidHost.until(() -> service.isCached(url));
        return service.getFilePath(url);
    }

    private Intent command(String action, String extra, String value) {
        return new Intent(app, AudioCacheService.class).setAction(action).putExtra(extra, value);
    }

    @Test
    public void downloadFetchesTheFileReportsItAndPlaysIt() throws Exception {
        AudioCacheService service = bind();
        // serve answers every path with the same body, so the file name appended here only shapes
        // the URL and the cached file name.
        String url = AndroidHost.serve(200, "audio/mpeg", BODY) + "song.mp3";
        AndroidHost.Broadcasts seen = new AndroidHost.Broadcasts(BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED,
                BROADCAST_ALREADY_IN_CACHE, FileDownloader.BROADCAST_PROGRESS);
        // The autoplay PendingIntent is a plain app broadcast, so it shows up in the shadow's
        // broadcast list rather than among the local broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AndroidHost.start(command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));

        String path = seen.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : seen.received) {
            if (BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        // Status broadcasts carry the status name as a string; the test expects exactly these
        // three, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // The total comes from the Content-Length header that sendResponseHeaders sets to the body
        // length.
        assertEquals(BODY.length, seen.find(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        // A second request for a cached URL is still accepted, but answered with the
        // already-in-cache broadcast and the same path.
        assertTrue(service.downloadFile(url));
        assertEquals(path, seen.await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void refusedRepliesAndNoNetworkEndTheDownload() throws Exception {
        AudioCacheService service = bind();
        // The body is valid, but the text/html content type alone is expected to make the download
        // fail.
        String page = AndroidHost.serve(200, "text/html; charset=utf-8", BODY) + "page.mp3";
        String missing = AndroidHost.serve(404, "audio/mpeg", BODY) + "missing.mp3";
        AndroidHost.Broadcasts errors = new AndroidHost.Broadcasts(BROADCAST_ERROR);

        service.downloadFile(page);
        // Each wait lets one download end before the next starts, so the two errors arrive in a
        // known order.
        AndroidHost.until(() -> errors.received.size() == 1);
        service.downloadFile(missing);
        AndroidHost.until(() -> errors.received.size() == 2);
        assertTrue(errors.received.get(0).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(errors.received.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(ERROR, service.getCacheItem(page).status);
        // After the 404 no file is expected at the path the service chose.
        assertFalse(new File(service.getFilePath(missing)).exists());

        // A null active network stands for no connection: downloadFile then returns false and
        // starts no downloader, which peek confirms.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(AndroidHost.serve(200, "audio/mpeg", BODY) + "offline.mp3"));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        AudioCacheService service = bind();
        // Connections wait in this socket's backlog: the first download stays running, the second queued.
        ServerSocket silent = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        String running = "http://127.0.0.1:" + silent.getLocalPort() + "/running.mp3";
        String queued = AndroidHost.serve(200, "audio/mpeg", BODY) + "queued.mp3";
        // Both downloads are queued before any looper work, so the cancel of the queued one can
        // reach it before it ever starts.
        service.downloadFile(running);
        service.downloadFile(queued);
        service.cancelDownload(queued);
        AndroidHost.until(() -> service.getCacheItem(running).status == DOWNLOADING);
        service.cancelDownload(running);
        // One pass delivers the pending cancel intent while the first connection is still stuck in
        // the backlog.
        AndroidHost.until(() -> true);
        // Closing the socket ends the stuck connection, so the running download can finish as
        // cancelled.
        silent.close();

        AndroidHost.until(() -> service.getCacheItem(running).status == CANCELLED
                && service.getCacheItem(queued).status == CANCELLED);
        assertFalse(new File(service.getFilePath(queued)).exists());
        // The running download is expected to leave no partial file behind with the .part suffix.
        assertFalse(new File(service.getFilePath(running) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = bind();
        String url = AndroidHost.serve(200, "audio/mpeg", BODY) + "delete.mp3";
        File file = new File(downloaded(service, url));
        AndroidHost.Broadcasts seen = new AndroidHost.Broadcasts(BROADCAST_DELETED, BROADCAST_ERROR);
        // A folder with something in it takes the file's place and cannot be deleted.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());

        // File.delete fails on a non-empty folder, so the service must report the error with the
        // path instead of a deletion.
        AndroidHost.start(command(ACTION_DELETE, EXTRA_FROM_URI, url));
        assertEquals("Unable to delete " + file, seen.await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(new File(file, "inside").delete());
        // With the child gone the folder is empty and deletes, so the second request succeeds and
        // reports the path.
        AndroidHost.start(command(ACTION_DELETE, EXTRA_FROM_URI, url));
        assertEquals(file.getPath(), seen.await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists() || service.isCached(url));
    }

    @Test
    public void savedCacheLoadsBack() {
        AudioCacheService service = bind();
        AndroidHost.Broadcasts seen = new AndroidHost.Broadcasts(BROADCAST_ERROR, BROADCAST_SAVED, BROADCAST_LOADED);
        // Selecting a file loads it, and a name never saved gives an error broadcast.
        service.selectFile("save-load");
        seen.await(BROADCAST_ERROR); // no such file yet
        service.setItemFlag("http://h/a.mp3", true);

        // An empty file name means the currently selected file, so the saved broadcast names
        // save-load.
        AndroidHost.start(command(ACTION_SAVE_CACHE, EXTRA_FILENAME, ""));
        assertEquals("save-load", seen.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        service.setItemFlag("http://h/a.mp3", false);
        // Loading restores the flag that was cleared after the save, showing that load replaces
        // the in-memory entry.
        AndroidHost.start(command(ACTION_LOAD_CACHE, EXTRA_FILENAME, ""));
        seen.await(BROADCAST_LOADED);
        assertTrue(service.isCached("http://h/a.mp3"));

        // a new instance loads the file that a save named
        String path = service.getFilePath("http://h/a.mp3");
        AndroidHost.start(command(ACTION_SAVE_CACHE, EXTRA_FILENAME, "save-load-named"));
        // The wait matches on the file name because seen already holds an earlier saved broadcast
        // for save-load.
        AndroidHost.until(() -> seen.received.stream().anyMatch(i -> "save-load-named".equals(i.getStringExtra(EXTRA_FILENAME))));
        AndroidHost.destroy(AudioCacheService.class);
        // A fresh receiver is needed here: seen already holds an earlier loaded broadcast, which
        // await would return at once.
        AndroidHost.Broadcasts loaded = new AndroidHost.Broadcasts(BROADCAST_LOADED);
        // The start intent makes AndroidHost create a new instance, which must load the named file
        // with the same path for the URL.
        AndroidHost.start(command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "save-load-named"));
        assertEquals("save-load-named", loaded.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        AudioCacheService restarted = AndroidHost.service(AudioCacheService.class);
        assertTrue(restarted != service && restarted.isCached("http://h/a.mp3"));
        assertEquals(path, restarted.getFilePath("http://h/a.mp3"));
    }

    @Test
    public void theEndOfTheLastDownloadSavesTheCache() throws Exception {
        AudioCacheService service = bind();
        String server = AndroidHost.serve(200, "audio/mpeg", BODY);
        AndroidHost.Broadcasts saved = new AndroidHost.Broadcasts(BROADCAST_SAVED);
        service.selectFile("after-download");
        downloaded(service, server + "first.mp3");
        // The end of the only running download is expected to save the selected file once.
        AndroidHost.until(() -> saved.received.size() == 1);
        // a request answered from the cache is no download under way
        assertTrue(service.downloadFile(server + "first.mp3"));
        downloaded(service, server + "second.mp3");
        // The second save follows the second real download; the request answered from the cache is
        // expected to add none.
        AndroidHost.until(() -> saved.received.size() == 2);
        // Reading the file directly shows the saved copy already holds the newest download.
        assertTrue(AudioCacheMap.read(app, "after-download").isCached(server + "second.mp3"));
    }

    @Test
    public void selectFileAndLoadAndMergeCombineCaches() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setFlag("old", true);
        old.write(app, "merge-old");
        new AudioCacheMap(8, null).write(app, "merge-a");
        AudioCacheService service = bind();
        service.setItemStatus("now", QUEUED);
        AndroidHost.Broadcasts seen = new AndroidHost.Broadcasts(BROADCAST_LOADED, BROADCAST_SAVED);

        // Loading and merging keeps the entry set beforehand ("now") alongside the loaded one
        // ("old").
        service.loadAndMerge("merge-old");
        seen.await(BROADCAST_LOADED);
        assertTrue(service.isCached("old") && service.hasItem("now"));
        // The merged file is expected to be deleted after the merge.
        AndroidHost.until(() -> !app.getFileStreamPath("merge-old").exists());
        service.loadAndMerge("merge-old");
        // With the file gone, a second loadAndMerge is expected to start no service at all.
        assertNull(shadowOf(app).peekNextStartedService());

        // The unnamed cache merges into the file it selects once loaded; leaving it saves it.
        AndroidHost.Broadcasts loaded = new AndroidHost.Broadcasts(BROADCAST_LOADED);
        service.selectFile("merge-a");
        assertEquals("merge-a", loaded.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        service.selectFile("merge-b");
        // The first saved broadcast seen receives names merge-a, so no save is expected before
        // leaving merge-a.
        assertEquals("merge-a", seen.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        AudioCacheMap saved = AudioCacheMap.read(app, "merge-a");
        assertTrue(saved.isCached("old") && saved.hasItem("now"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService service = bind();
        String url = AndroidHost.serve(200, "audio/mpeg", BODY) + "other.mp3";
        AndroidHost.Broadcasts seen = new AndroidHost.Broadcasts(BROADCAST_DOWNLOADED);
        service.selectFile("other-a");
        service.downloadFile(url);
        // Switching files before the download ends checks where its result is recorded.
        service.selectFile("other-b");

        String path = seen.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        AudioCacheMap other = AudioCacheMap.read(app, "other-a");
        assertTrue(other.isCached(url));
        assertEquals(DOWNLOADED, other.getStatus(url));
        assertEquals(path, other.getFilePath(url));
        // The result goes to other-a's file and not to the map now in memory for other-b.
        assertFalse(service.hasItem(url));
    }

    @Test
    public void entriesOverCapacityLoseTheirFiles() throws Exception {
        AudioCacheService service = bind();
        String url = AndroidHost.serve(200, "audio/mpeg", BODY) + "evicted.mp3";
        String path = downloaded(service, url);
        AndroidHost.Broadcasts deleted = new AndroidHost.Broadcasts(BROADCAST_DELETED);

        // getMaxCacheSize new entries at priority 1 plus the downloaded one exceed the capacity by
        // one, and the downloaded entry is expected to be the one evicted.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemPriority("http://h/" + i, 1);
        }
        // The deleted broadcast names the evicted URL in EXTRA_FROM_URI.
        assertEquals(url, deleted.await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(new File(path).exists() || service.hasItem(url));
    }

    @Test
    public void boundClientHearsEachStatusChange() {
        AudioCacheService service = bind();
        List<String> heard = new ArrayList<>();
        service.setListener((key, status) -> heard.add(key + " " + status));
        service.setItemStatus("k", QUEUED);
        service.setItemStatus("k", QUEUED);
        service.setItemStatus("k", ERROR);
        // Setting the same status twice is expected to reach the listener once, so it hears
        // changes only.
        assertEquals(List.of("k QUEUED", "k ERROR"), heard);
    }

    /**
     * Drives FileDownloader directly, without the cache service, to check its handling of cancel
     * times and existing target files.
     */
    @Test
    public void downloaderHonoursCancelTimesAndExistingFiles() throws Exception {
        String url = AndroidHost.serve(200, "audio/mpeg", BODY) + "direct.mp3";
        File existing = File.createTempFile("existing", ".mp3");
        File fresh = new File(existing.getPath() + ".new");
        AndroidHost.Broadcasts seen = new AndroidHost.Broadcasts(FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        // A cancel for the URL with time 1000 is delivered before any request for it.
        AndroidHost.start(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, url).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L));
        // The first request, timed 1000, falls under the cancel; the second, timed 1001, is later
        // and downloads; the third is also later but targets an existing file.
        for (Object[] request : new Object[][] {{fresh, 1000L}, {fresh, 1001L}, {existing, 1001L}}) {
            AndroidHost.start(new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url)
                    .putExtra(EXTRA_TO_PATH, request[0].toString()).putExtra(FileDownloader.EXTRA_TIMESTAMP, (Long) request[1]));
        }

        // The three broadcasts are expected in the order the requests were started.
        AndroidHost.until(() -> seen.received.size() == 3);
        assertEquals(FileDownloader.BROADCAST_CANCELLED, seen.received.get(0).getAction());
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, seen.received.get(1).getAction());
        assertEquals(FileDownloader.BROADCAST_ERROR, seen.received.get(2).getAction());
        assertArrayEquals(BODY, Files.readAllBytes(fresh.toPath()));
        // The existing temp file stays empty, so the error left it untouched.
        assertEquals(0, existing.length());
    }
}

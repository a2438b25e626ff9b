/*
 * Runs queued download requests one at a time on the IntentService worker thread. Each request
 * carries a source URI, a target path and optional extras for the Accept header, refused MIME
 * types, overwrite and request time. onHandleIntent checks for a cancel, announces DOWNLOADING,
 * rejects an existing target, HTTP status 400 or above, or a refused content type, then has copy
 * stream the body into a ".part" file with throttled PROGRESS broadcasts before renaming it to the
 * target and sending DOWNLOADED. The only state shared between threads is cancelTimes:
 * onStartCommand writes it on the main thread, and isCancelled reads it before, during and after
 * the copy.
 */
package com.vellelin.terbaik.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one http URI to a file per intent, on the IntentService worker thread, and reports
 * each step as a local broadcast that echoes the request's extras. CANCEL is handled in
 * onStartCommand on the main thread, so it reaches queued and running downloads.
 */
public class FileDownloader extends IntentService {

    /**
     * The only action handled; download requests carry no action at all.
     */
    static final String ACTION_CANCEL = "com.vellelin.terbaik.myapp.FileDownloader.action.CANCEL";

    /**
     * Each reply is built by reply, so it carries every extra of the request; ERROR adds a
     * message, and PROGRESS adds the byte counts.
     */
    static final String BROADCAST_DOWNLOADING = "com.vellelin.terbaik.myapp.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.vellelin.terbaik.myapp.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.vellelin.terbaik.myapp.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.vellelin.terbaik.myapp.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.vellelin.terbaik.myapp.FileDownloader.broadcast.ERROR";

    static final String EXTRA_ACCEPT_HEADER = "com.vellelin.terbaik.myapp.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.vellelin.terbaik.myapp.extra.UNACCEPTABLE_MIME_TYPES";
    /** When the request (or the cancel) was made, in System.currentTimeMillis() terms. */
    static final String EXTRA_TIMESTAMP = "com.vellelin.terbaik.myapp.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.vellelin.terbaik.myapp.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.vellelin.terbaik.myapp.extra.TOTAL_BYTES";

    /** Least time between two PROGRESS broadcasts; the last one is always sent. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Latest cancel time by URI: written on the main thread, read by the worker. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without a timestamp uses the current time, so it covers every earlier
                // request for that URI.
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Keeps the latest cancel time: a cancel at 100 followed by one stamped 90 leaves
                // 100.
                cancelTimes.merge(uri, time, Math::max);
            }
        }
        // CANCEL is queued as well, so the service stops only after the last intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Skips CANCEL intents, which super.onStartCommand also queues here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The body goes to a sibling file, e.g. /m/a.mp3.part, so the target path only appears
        // once the copy is complete.
        File temp = new File(target.getPath() + ".part");
        // Checked before DOWNLOADING, so a request cancelled while queued reports only CANCELLED.
        if (isCancelled(intent)) {
            send(BROADCAST_CANCELLED, intent);
            return;
        }
        send(BROADCAST_DOWNLOADING, intent);
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            sendError(intent, "File already exists: " + target.getPath());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Timeouts are 15 s to connect and 30 s between reads; expiry throws an IOException,
            // which the catch below handles.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            if (isRefused(type, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                sendError(intent, "Unacceptable content type " + type + ": " + fromUri);
                return;
            }
            // False means a cancel arrived mid-copy, so the partial file is dropped.
            if (!copy(connection, temp, intent)) {
                temp.delete();
                send(BROADCAST_CANCELLED, intent);
                return;
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                sendError(intent, "Unable to save " + target.getPath());
                return;
            }
            send(BROADCAST_DOWNLOADED, intent);
        } catch (IOException e) {
            temp.delete();
            // A failure after a cancel (a dropped connection) is the cancellation.
            if (isCancelled(intent)) {
                send(BROADCAST_CANCELLED, intent);
            } else {
                sendError(intent, e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies the body to temp; false when cancelled on the way. */
    private boolean copy(HttpURLConnection connection, File temp, Intent request) throws IOException {
        // This is -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
        long total = connection.getContentLengthLong();
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
            int count;
            while ((count = in.read(buffer)) >= 0) {
                // Checked after each read and before writing, so a cancel stops the copy within
                // one 16 KB buffer.
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.elapsedRealtime();
                // lastProgress starts at 0 and elapsedRealtime counts from boot, so the first
                // chunk reports at once. Chunks at 1000, 1100 and 1300 ms report at 1000 and 1300.
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    sendProgress(request, done, total);
                    lastProgress = now;
                }
            }
        }
        // Sent after the loop so the final byte count reaches receivers even when the last chunk
        // was throttled.
        sendProgress(request, done, total);
        // Catches a cancel that arrived after the final read.
        return !isCancelled(request);
    }

    /** A request is cancelled by a cancel for its URI made at or after the request. */
    private boolean isCancelled(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        // A request with no timestamp reads as 0, so any cancel for its URI applies. With a cancel
        // stamped 600, a request stamped 500 is cancelled and one stamped 700 is not.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    /** Compares the media type without its parameters, ignoring case. */
    private static boolean isRefused(String contentType, List<String> refused) {
        if (contentType == null || refused == null) {
            return false;
        }
        // Strips the parameters, e.g. "Audio/MPEG; charset=x" becomes "Audio/MPEG", then matches
        // it against the list ignoring case.
        String type = contentType.split(";", 2)[0].trim();
        for (String item : refused) {
            if (type.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent reply = reply(BROADCAST_PROGRESS, request);
        reply.putExtra(EXTRA_PROGRESS_BYTES, done);
        reply.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void sendError(Intent request, String message) {
        Intent reply = reply(BROADCAST_ERROR, request);
        reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void send(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(action, request));
    }

    private static Intent reply(String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras, such as EXTRA_FROM_URI and EXTRA_TO_PATH, so receivers can
        // tell which request a reply belongs to.
        reply.putExtras(request);
        return reply;
    }
}

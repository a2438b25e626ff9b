package com.vellelin.terbaik.myapp;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's duration and tags with MediaMetadataRetriever on a worker thread, one read at a
 * time, and hands the results to their callbacks on the main thread.
 */
final class MediaInfoLoader {

    /** Error code: the source cannot be read. */
    static final int ERROR_UNREADABLE = -1;
    /** Error code: the source has no duration. */
    static final int ERROR_NO_DURATION = -3;
    /** How long a track-info read may take before its time-out runs. */
    static final long TIMEOUT_MS = 10000;

    interface MediaCallback {
        void onMediaInfo(MediaInfo mediaInfo);

        void onError(String message, int code);
    }

    private final Context context;
    private final HandlerThread thread = new HandlerThread("MediaInfoLoader");
    private final Handler main = new Handler(Looper.getMainLooper());
    final Handler worker;

    MediaInfoLoader(Context context) {
        this.context = context;
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    /** Stops the worker and drops the results waiting for the main thread. */
    void quit() {
        thread.quit();
        main.removeCallbacksAndMessages(null);
    }

    /** Reads the duration of a file; done runs after the callback. */
    void loadMediaInfo(String path, MediaCallback callback, Runnable done) {
        worker.post(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            MediaInfo info = null;
            int error = ERROR_NO_DURATION;
            try {
                setSource(retriever, path);
                info = new MediaInfo(Long.parseLong(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (NumberFormatException e) {
                // no duration tag, or not a number
            } catch (RuntimeException e) {
                error = ERROR_UNREADABLE;
            } finally {
                release(retriever);
            }
            MediaInfo result = info;
            int code = error;
            main.post(() -> {
                if (result != null) {
                    callback.onMediaInfo(result);
                } else {
                    callback.onError(context.getString(code == ERROR_UNREADABLE
                            ? R.string.unreadable_track : R.string.no_duration), code);
                }
                done.run();
            });
        });
    }

    /**
     * Reads the tags of a file or address. The callback gets them, or timeout runs first when the
     * read takes longer than TIMEOUT_MS, or failure runs when the source cannot be read. The
     * callback and timeout are to cancel the request; it is cancelled before failure runs.
     */
    Request loadMetadata(String source, MetadataCallback callback, Runnable timeout, Runnable failure) {
        Request request = new Request(timeout);
        worker.post(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            TrackMetadata metadata = null;
            try {
                setSource(retriever, source);
                metadata = new TrackMetadata(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
            } catch (RuntimeException e) {
                // unreadable: failure runs
            } finally {
                release(retriever);
            }
            TrackMetadata result = metadata;
            main.post(() -> {
                if (!request.pending) {
                    return;
                }
                if (result != null) {
                    callback.onMetadata(result);
                } else {
                    request.cancel();
                    failure.run();
                }
            });
        });
        return request;
    }

    private static void setSource(MediaMetadataRetriever retriever, String source) {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            retriever.setDataSource(source, new HashMap<>());
        } else {
            retriever.setDataSource(source);
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }

    /** A track-info read under way: its callbacks run only while it is pending. */
    final class Request {

        private final Runnable timeout;
        private boolean pending = true;

        Request(Runnable timeout) {
            this.timeout = timeout;
            main.postDelayed(timeout, TIMEOUT_MS);
        }

        boolean isPending() {
            return pending;
        }

        /** Stops the time-out and drops the result still to come. */
        void cancel() {
            pending = false;
            main.removeCallbacks(timeout);
        }
    }
}

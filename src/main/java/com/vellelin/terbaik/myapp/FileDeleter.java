package com.vellelin.terbaik.myapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onFileDeleted(boolean ok);
    }

    private final FileDeleteListener listener;

    FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onFileDeleted(ok);
    }
}

package com.miritix.phillcollins;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file on a background thread and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Receives the result of the deletion, on the main thread. */
    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /** Deletes the file at the first path given to execute. */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and execute() with no path fails here. delete() gives false
        // for a missing file too.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The deletion runs even without a callback; only the report is skipped.
        if (callback != null) {
            callback.onDeleteFinished(deleted.booleanValue());
        }
    }
}

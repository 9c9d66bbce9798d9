package com.jalmelin.kumpulansholawatterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}

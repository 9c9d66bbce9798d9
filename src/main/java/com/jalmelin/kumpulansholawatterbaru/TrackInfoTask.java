package com.jalmelin.kumpulansholawatterbaru;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread: a live stream's status or a track's tags. The
 * screens keep the running one, to cancel it with the progress dialog.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @Override
    protected final R doInBackground(P... params) {
        return load(params[0]);
    }

    /** Looks up the info of param, on the worker thread. */
    abstract R load(P param);
}

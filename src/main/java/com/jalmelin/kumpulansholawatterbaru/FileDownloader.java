/*
 * Downloads files over HTTP on IntentService's single worker thread, writing to TO_PATH plus
 * ".part" and renaming it only when the transfer completes. Cancels bypass the queue:
 * onStartCommand records the latest cancel time per uri in cancelTimes. The worker checks that map
 * before connecting and after every read. Each broadcast copies the request's extras, so receivers
 * can tell which download it concerns.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the request's extras.
 * A CANCEL stops every request for its uri made up to the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.jalmelin.kumpulansholawatterbaru.extra.";
    /**
     * Maps a uri to its latest cancel timestamp. It is concurrent because onStartCommand writes it
     * on the main thread while the worker reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted at once, so that the cancel reaches a download that is already running.
        if ("com.jalmelin.kumpulansholawatterbaru.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Runs on the main thread before queuing. The cancel intent is still queued, and
            // onHandleIntent skips it because it has an action.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; anything with one, such as a cancel, is skipped.
        if (intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Data goes to the .part file first, so the target never holds a partial download.
        File part = new File(target.getPath() + ".part");
        // A request cancelled while it was queued is never opened.
        if (isCancelled(uri, timestamp)) {
            send("CANCELLED", intent);
            return;
        }
        send("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any status other than 200 becomes an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Prefix matches: a refused "text/" rejects "text/html; charset=utf-8".
            for (int i = 0; type != null && refused != null && i < refused.size(); i++) {
                if (type.startsWith(refused.get(i))) {
                    throw new IOException("Not audio (" + type + "): " + uri);
                }
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (isCancelled(uri, timestamp)) {
                        out.close();
                        part.delete();
                        send("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is broadcast at most every 250 ms. The first chunk always reports,
                    // since reported starts at 0.
                    if (System.currentTimeMillis() - reported > 250) {
                        reported = System.currentTimeMillis();
                        LocalBroadcastManager.getInstance(this).sendBroadcast(reply("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // The target is replaced only after both streams are closed.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            send("DOWNLOADED", intent);
        } catch (IOException e) {
            // Any failure removes the partial file.
            part.delete();
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancelTimes.get(uri);
        // A cancel covers requests made up to its time: a cancel at 150 stops a request stamped
        // 100 but not one stamped 200.
        return cancelled != null && cancelled >= timestamp;
    }

    private static Intent reply(String what, Intent request) {
        return new Intent("com.jalmelin.kumpulansholawatterbaru.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(String what, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(what, request));
    }
}

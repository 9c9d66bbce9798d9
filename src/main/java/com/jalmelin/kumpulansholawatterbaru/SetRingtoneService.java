/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track from the app's
 * assets, from the audio cache, or from its URL. It writes a copy into the public folder for the
 * sound type, registers the copy in the media store with the flags for that type, and makes it the
 * system default. Any exception along the way turns the result into ERROR, and either way a single
 * local broadcast reports the outcome.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager TYPE_*): copies it to the shared folder of that kind of sound, adds it to the
 * media store, makes it the default, and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and broadcast actions are this prefix plus a short name, so receivers register for
     * PREFIX + "RINGTONE_SET" and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Without this extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        InputStream in = null;
        try {
            // Asset tracks are opened as the AUDIO_FOLDER extra, a slash, and the item's uri.
            if (item.isAsset()) {
                in = getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + item.uri);
            } else {
                // The copy in the audio cache, if the track has been downloaded.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                in = cache != null && cache.getItem(item.uri).available
                        ? new FileInputStream(cache.getFilePath(item.uri)) : new URL(item.uri).openStream();
            }
            // TYPE_NOTIFICATION goes to the Notifications folder and TYPE_ALARM to Alarms; any
            // other value, ringtone included, goes to Ringtones.
            String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The copy is named after the last path segment of the uri. For example, a uri ending
            // in /audio/track.mp3 gives track.mp3, and the MIME type is guessed from that
            // extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // Exactly one of the three flags is true for the three known types; for any other
            // value all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri sound;
            // From API 29 the media store row is inserted first, and the bytes are then written
            // through the output stream it opens for that row.
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store makes the file, in the shared folder of that kind of sound.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                sound = getContentResolver().insert(table, values);
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(folder);
                // The result of mkdirs is not checked; if the folder can't be made, opening the
                // FileOutputStream fails and the result becomes ERROR.
                directory.mkdirs();
                File file = new File(directory, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Read after copy has closed the file, so it holds the full length.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // An earlier entry for the same file gives way to this one.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                sound = getContentResolver().insert(table, values);
            }
            // The default is set to the media store uri, not a file path, so this must come after
            // the insert.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (Exception e) {
            result = "ERROR";
            // copy closes the stream itself; this close covers failures that happen before copy
            // runs.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Receivers' filters must also list CATEGORY_DEFAULT, because a filter matches only if it
        // holds every category the intent has.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Loops until read returns -1; a read of 0 bytes writes nothing and the loop goes on.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}

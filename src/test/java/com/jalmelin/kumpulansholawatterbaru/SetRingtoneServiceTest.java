/*
 * Checks that SetRingtoneService copies an asset track into the external audio collection, marks
 * it as a ringtone under the ringtones directory and makes it the default ringtone. It also checks
 * that a track missing from the assets gives an ERROR broadcast and leaves the default unchanged.
 * Requests go out through startService, and results come back as local broadcasts collected by
 * suffix in results.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the service's extra keys and of its broadcast actions.
     */
    private static final String P = "com.jalmelin.kumpulansholawatterbaru.SetRingtoneService.";

    private final List<String> results = new ArrayList<String>();

    private void setAs(String file, int type) throws Exception {
        // The item's file is resolved inside the AUDIO_FOLDER asset folder, as the byte comparison
        // against folder/track1.wav shows.
        AudioItem item = new AudioItem(file, "Beep", "", AudioItem.TrackType.ASSET, "Someone", "", "");
        Host.app().startService(new Intent(Host.app(), SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio529773/playlist_970224_810505_529773").putExtra(P + "RINGTONE_TYPE", type));
        // Counted after startService but before any idling. The service only receives its intent
        // inside Host.waitFor, so results cannot have grown yet. Waiting for exactly one more
        // result ties each call to one outcome.
        final int count = results.size() + 1;
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == count;
            }
        });
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks until read returns -1, then closes the stream.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsAnAssetTrackAsTheDefaultRingtone() throws Exception {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);

        setAs("track1.wav", RingtoneManager.TYPE_RINGTONE);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE);
        // The new ringtone is a row of the external audio collection: that collection's URI
        // followed by '/' and an id.
        assertTrue(String.valueOf(ringtone), ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        // The stored ringtone must match the asset at folder/file byte for byte.
        assertArrayEquals(read(Host.app().getAssets().open("Audio529773/playlist_970224_810505_529773/track1.wav")), read(Host.app().getContentResolver().openInputStream(ringtone)));
        Cursor entry = Host.app().getContentResolver().query(ringtone, new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals(1, entry.getInt(0));
        // RELATIVE_PATH has to start with the ringtones directory name, so the copy is filed among
        // ringtones.
        assertTrue(entry.getString(1), entry.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
        entry.close();

        // a track that is not there leaves the ringtone as it was
        setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);
        // RINGTONE_SET comes from the first call and ERROR from the missing track; the failed call
        // must not change the default.
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), results);
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
    }
}

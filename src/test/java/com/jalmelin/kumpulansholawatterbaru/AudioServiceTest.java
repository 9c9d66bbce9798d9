/*
 * Robolectric tests of AudioService driven with the intents the screens send. They cover play,
 * pause, next, previous and stop, repeat and shuffle, and playing another screen's playlist once
 * its manager has loaded it. setUp makes each track last TRACK_MS, binds the service to get its
 * instance, and builds the Audio529773 playlist from resources. It also records STATE_CHANGED and
 * TRACK_CHANGED broadcasts into states. Tests send intents through send, run a track to its end
 * with complete, and read and clear the recorded broadcasts with drain.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService, bound and sent the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.jalmelin.kumpulansholawatterbaru.";
    private static final String SCREEN = PKG + "Audio529773";
    /**
     * Length in ms of every track the player loads; complete() advances the clock by this much to
     * end one.
     */
    private static final int TRACK_MS = 500;

    /**
     * Broadcast log holding a PlaybackState name for each state broadcast, or "track" for a
     * broadcast without a state.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Host.mediaPlayer(TRACK_MS);
        Host.bindable(AudioService.class);
        // Bound with the START action; the binder is a ServiceBinder whose serviceReference yields
        // the instance.
        Host.app().bindService(new Intent(PKG + "audio.action.START", null, Host.app(), AudioService.class),
                new ServiceConnection() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = ((ServiceBinder<AudioService>) binder).serviceReference.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // Idles so onServiceConnected has run and service is set before any test uses it.
        Host.idle();
        playlist = new Playlist.PlaylistExpander(SCREEN, "Audio529773/playlist_970224_810505_529773")
                .fromResources(Host.app(), R.array.Audio529773_track_files, R.array.Audio529773_track_titles,
                        R.array.Audio529773_track_descriptions, R.array.Audio529773_track_types).build();
        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PKG + "extra.STATE");
                // valueOf throws on a name that is not a PlaybackState, so an unknown state fails
                // the test.
                states.add(state != null ? AudioService.PlaybackState.valueOf(state).name() : "track");
            }
        }, filter);
    }

    @Test
    public void playsPausesSkipsAndStopsFromItsIntentsAndBroadcastsEachState() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        // One PLAY gives a track change, then Preparing, then Playing, in that order.
        assertEquals("[track, Preparing, Playing]", drain());
        assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals("Track 1", service.getNowPlayingText());
        assertSame(AudioService.PlaybackState.Playing, playlist.playbackState);

        // The notification opens the playlist's own screen, saying it comes from there.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        // The tap intent targets Audio529773 and carries fromNotification set to true.
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        send("PLAY", 0);
        // Pausing and playing the same index resumes without a track change.
        assertEquals("[Paused, Playing]", drain());
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send("NEXT", -1);
        // The third track, index 2, is a stream and reports a duration of -1.
        assertTrue(service.isStreaming() && service.getDuration() == -1);
        send("PREVIOUS", -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // Each of the three skips broadcasts a track change followed by Preparing and Playing.
        assertEquals("[track, Preparing, Playing, track, Preparing, Playing, track, Preparing, Playing]", drain());
        send("STOP", -1);
        assertEquals("[Stopped]", drain());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Stopped, the service lets go of a playlist its manager has rebuilt.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistExpander(SCREEN, null).build());
        Host.idle();
        assertNull(service.getPlaylist());
    }

    @Test
    public void repeatOneRepeatAllAndShuffleChooseTheNextTrack() {
        service.setPlaylist(playlist);
        int last = playlist.size() - 1;
        send("PLAY", 0);
        // With no repeat mode set yet, the end of track 0 moves on to index 1.
        complete();
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 1 at its end and keeps playing.
        complete();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", last);
        // ALL_TRACKS wraps from the last index back to 0.
        complete();
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffle plays every track once, in a new order that starts with the playing one; the
        // tracks keep their places in the list.
        List<AudioItem> before = items();
        HashSet<AudioItem> played = new HashSet<>();
        played.add(service.getCurrentItem());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // last further completions give size plays, counting the current one, so played must hold
        // every item. The order read through getItem stays unchanged.
        for (int i = 1; i <= last; i++) {
            complete();
            played.add(service.getCurrentItem());
        }
        assertEquals(new HashSet<>(before), played);
        assertEquals(before, items());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Clears earlier states so only what follows the final completion is checked.
        drain();
        complete();
        // With repeat OFF, ending the last track of the shuffled order stops playback.
        assertEquals("[Stopped]", drain());
    }

    @Test
    public void playsAnotherScreensPlaylistOnceItsManagerHasLoadedIt() throws Exception {
        Audio529773_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager's SAVE writes the playlist to Audio529773_playlist.json, and the test waits
        // for that file.
        Host.app().startService(PlaylistManagerTest.intent("Audio529773", "SAVE", Audio529773_PlaylistManager.class));
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.app().getFileStreamPath("Audio529773_playlist.json").exists();
            }
        });
        Intent load = Audio529773_PlaylistManager.createLoadIntent(Host.app(), "Audio529773_playlist.json");
        // PLAY names the playlist by id and carries a PendingIntent that loads it, and the service
        // then plays index 1 of the loaded playlist.
        Host.app().startService(new Intent(PKG + "audio.action.PLAY", null, Host.app(), AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Host.app(), 1, load, 0)));
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPlaying();
            }
        });
        // A different instance with the same id shows the playlist came from the saved file, not
        // from the one in memory.
        assertNotSame(playlist, service.getPlaylist());
        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals("Track 2", service.getNowPlayingText());
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PKG + "audio.action." + action, null, Host.app(), AudioService.class);
        // A negative index sends the intent without TRACK_INDEX, and the idle lets the service act
        // before the caller checks.
        Host.app().startService(index < 0 ? intent : intent.putExtra(PKG + "extra.TRACK_INDEX", index));
        Host.idle();
    }

    /** Lets the playing track run to its end. */
    private void complete() {
        // Advancing the clock by one track length lets the player finish it, and Host.idle then
        // lets the service start what comes next.
        ShadowLooper.idleMainLooper(TRACK_MS, TimeUnit.MILLISECONDS);
        Host.idle();
    }

    private String drain() {
        // Returns the log in List.toString form, such as [Paused, Playing], and empties it for the
        // next check.
        String s = states.toString();
        states.clear();
        return s;
    }

    private List<AudioItem> items() {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            list.add(playlist.getItem(i));
        }
        return list;
    }
}

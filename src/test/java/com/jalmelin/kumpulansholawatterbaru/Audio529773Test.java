/*
 * Drives the first playlist screen through Robolectric as a user would: opening it from home,
 * tapping rows, using the transport buttons, the options and context menus, and the notification
 * intent. The helpers open the screen through Screens and wait through Host until its rows or
 * dialogs appear, because list loading and info lookups finish asynchronously. A JDK HttpServer on
 * loopback port 8000 answers the screen's playlist and stream-status URLs. A test creates it
 * through serve, and tearDown stops it so the port is free for the next test.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first playlist screen, used as a person would; its stream server is on localhost:8000. */
@RunWith(RobolectricTestRunner.class)
public class Audio529773Test {

    /**
     * Set by serve and stopped in tearDown; it stays null when a test serves nothing.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() throws Exception {
        Audio529773 screen = open(3).get();
        // The remote playlist can't be fetched without its server, so it is left out.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live stream"), Screens.rowTitles(screen));

        // Row 1 is the second track, and tapping it must switch the shared player to that item and
        // start playback.
        Screens.tapRow(screen, 1);
        assertEquals("Track 2", Screens.player().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, Screens.player().getPlaybackState());
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartsLoadTheFileAndRefreshExpandsAgain() throws Exception {
        // The first start writes the expanded playlist to the app's files as
        // Audio529773_playlist.json. Destroying the activity makes the next open go through the
        // saved-file path.
        ActivityController<Audio529773> first = open(3);
        assertTrue(first.get().getFileStreamPath("Audio529773_playlist.json").exists());
        first.pause().stop().destroy();

        // The page is served only after the first start has finished, so a fourth row can appear
        // only through the refresh below.
        serve("/playlist.m3u", "#EXTM3U\n#EXTINF:60,Remote song\nhttp://localhost:8000/song.wav\n");
        // The saved file is a day fresh: it is loaded, not fetched again.
        Audio529773 screen = open(3).get();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live stream"), Screens.rowTitles(screen));

        // While it re-reads the playlist, refresh expands its action view, and it collapses the
        // view once the remote song's row has been added.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refreshItem(screen).isActionViewExpanded());
        awaitRows(screen, 4);
        assertEquals(Arrays.asList("Track 1", "Track 2", "Live stream", "Remote song"), Screens.rowTitles(screen));
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    @Test
    public void playsTheFirstTrackOnAFreshStartAndTheControlsDriveThePlayer() throws Exception {
        // A fresh start plays row 0, and the total reads "1:00", that is 60 seconds shown as 1 min
        // 00 s.
        Audio529773 screen = open(3).get();
        AudioService player = Screens.player();
        assertEquals("Track 1", player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Track 1", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));

        // While paused, the current-time label blinks: it is invisible after 500 ms and visible
        // again after another 500 ms.
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        click(screen, R.id.next);
        assertEquals("Track 2", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track 1", player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true seeks the player to 30000 ms, which is
        // shown as 30 s, "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void optionsMenuKeepsShuffleAndRepeatStopsAndOpensAbout() throws Exception {
        Audio529773 screen = open(3).get();
        AudioService player = Screens.player();
        // Each mode is saved to the AudioActivity shared preferences under REPEAT_MODE and
        // PLAYLIST_MODE as the enum's name.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        SharedPreferences prefs = screen.getSharedPreferences(PKG + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS|SHUFFLE",
                prefs.getString("REPEAT_MODE", null) + "|" + prefs.getString("PLAYLIST_MODE", null));

        // The indicator cycles on from all tracks to off.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The go-to item answers with a toast here. Stop takes effect once the looper idles and
        // resets the current time to "0:00".
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        assertEquals("0:00", text(screen, R.id.time_current));

        // About starts AndromoAboutActivity, and getNextStartedActivity reads the intent that
        // Robolectric recorded.
        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheTitleAndDescriptionAndTheLiveStreamsStatus() throws Exception {
        Audio529773 screen = open(3).get();
        // Long-pressing row 0 builds that row's context menu into a ContextMenuBuilder, without
        // showing a popup.
        ContextMenuBuilder menu = longPress(screen, 0);
        // The ringtone, sound and share entries are switched off in this screen.
        assertEquals(1, menu.size());
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        Dialog info = trackInfo(screen, menu);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("Placeholder audio, half a second long.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(info.isShowing());

        // The status page body is one comma-separated line. The assertions below read it as 5
        // listeners, 4 unique, 9 peak, 100 maximum and 128 kbps, with the trailing text, commas
        // included, appended to the title.
        serve("/7.html", "<html><body>5,1,9,100,4,128,Tune, live</body></html>");
        // The host prepares a managed dialog only when it creates it: a new screen shows the next.
        screen = open(3).get();
        Dialog live = trackInfo(screen, longPress(screen, 2));
        assertEquals("Live stream\n\nTune, live", text(live, R.id.title_text));
        assertEquals("The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(live, R.id.shoutcast_text));
    }

    @Test
    public void reopenedFromTheNotificationItShowsWhatPlaysAndStartsNothing() throws Exception {
        Audio529773 screen = open(3).get();
        Screens.tapRow(screen, 1);
        AudioService player = Screens.player();
        // Seeking to 30000 ms before reopening lets the test show that the reopened screen did not
        // restart the track.
        player.seekTo(30000);
        Intent intent = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));

        // Built from the notification intent, the new screen must take up the playing item instead
        // of starting row 0, and its pause button shows because playback goes on.
        Audio529773 reopened = Robolectric.buildActivity(Audio529773.class, intent).setup().get();
        awaitRows(reopened, 3);
        assertEquals("Track 2", player.getCurrentItem().title);
        // The check uses >= because playback may have moved the position past 30000.
        assertTrue(player.getCurrentPosition() >= 30000);
        assertEquals("Track 2", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    /**
     * The prefix of the shared preferences file name read in the options test.
     */
    private static final String PKG = "com.jalmelin.kumpulansholawatterbaru.";

    /** Opens the screen from home and waits for its rows. */
    private static ActivityController<Audio529773> open(int rows) throws Exception {
        // The controller is returned so a test can drive later lifecycle steps such as pause, stop
        // and destroy.
        ActivityController<Audio529773> controller = Screens.open(Audio529773.class);
        awaitRows(controller.get(), rows);
        return controller;
    }

    private static void awaitRows(final Activity screen, final int rows) throws Exception {
        // The condition holds only when the number of row titles equals rows exactly, so a missing
        // or extra row keeps the wait going.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Screens.rowTitles(screen).size() == rows;
            }
        });
    }

    private static void click(Activity screen, int id) {
        // Idling after the click lets the work the click posted run before the test asserts.
        screen.findViewById(id).performClick();
        Host.idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static android.view.MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** The context menu the row's long press opens. */
    private static ContextMenuBuilder longPress(Activity screen, int position) {
        // The row titles are read first, as awaitRows does, before the holder lookup, which
        // returns null for a row that has not been laid out.
        Screens.rowTitles(screen);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position)
                .itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses Track info and waits for its dialog. */
    private static Dialog trackInfo(Activity screen, ContextMenuBuilder menu) throws Exception {
        screen.onContextItemSelected(menu.getItem(0));
        // The dialog counts as ready only when it is showing and has title_text, because a
        // progress dialog can be the latest one before then.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Serves body at path on localhost:8000, where this screen's stream entries point. */
    private void serve(String path, final String body) throws IOException {
        // Binds to loopback port 8000 with the default backlog; if the port is still held, create
        // throws IOException.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The exact byte length is sent as the content length, and closing the body ends
                // the exchange.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }
}

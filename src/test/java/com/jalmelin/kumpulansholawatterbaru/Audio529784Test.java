/*
 * Exercises Audio529784 end to end under Robolectric: the playlist rows, the transport controls
 * and the blink of the paused time, binding to the player service across the lifecycle,
 * options-menu modes, context-menu track info, live stream status and reopening from the
 * notification. It drives the toolbar menu directly. To ask for a dialog it sets the screen's
 * showingTrackInfo and pendingItem fields, then waits until showingTrackInfo turns true. The
 * live-stream test runs its own HttpServer on a port the system picks and counts the requests it
 * gets.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio529784Test {

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() {
        Audio529784 screen = Screens.open(Audio529784.class).get();
        assertEquals(Arrays.asList("Track 1", "Track 2"), Screens.rowTitles(screen));

        Screens.tapRow(screen, 1);
        assertTrue(Screens.player().isPlaying());
        assertEquals("Track 2", Screens.player().getCurrentItem().title);
    }

    @Test
    public void job1ShowsItsTitleAndPlaylist() {
        Audio529784 screen = Screens.open(Audio529784.class).get();
        // The action bar title must come from the screen's own string resource.
        assertEquals(screen.getString(R.string.Audio529784_activity_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Track 1", "Track 2"), Screens.rowTitles(screen));
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // The view for row 1 shows that item's description under its title.
        assertEquals("Placeholder audio, half a second long.",
                ((TextView) rows.getChildAt(1).findViewById(R.id.row_description)).getText().toString());
        // The tracks are files: nothing to expand, so no refresh item.
        assertNull(toolbarMenu(screen).findItem(R.id.refresh));
    }

    @Test
    public void job2ControlsDriveThePlayerAndTheScreenFollowsIt() {
        Audio529784 screen = Screens.open(Audio529784.class).get();
        AudioService player = Screens.player();
        // A fresh start plays the first track.
        assertTrue(player.isPlaying());
        assertEquals("Track 1", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));

        // Next and prev move the shared player, and the title label follows each change.
        click(screen, R.id.next);
        assertEquals("Track 2", player.getCurrentItem().title);
        assertEquals("Track 2", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track 1", player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 30000 ms is shown as "0:30", that is 30 s as 0 min 30 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        // While paused, the time label hides after 500 ms and shows again after 1000 ms.
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Resuming keeps the seek position, so the label still reads "0:30".
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void leavingTheScreenStopsTheBlinkingAndLetsGoOfItsBind() {
        ActivityController<Audio529784> controller = Screens.open(Audio529784.class);
        Audio529784 screen = controller.get();
        click(screen, R.id.pause);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Stopping during the invisible phase must make the label visible and end the blink, so
        // another 500 ms leaves it visible.
        controller.pause().stop();
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Left before the service connects, it unbinds, and binds again when it comes back.
        ActivityController<Audio529784> quick = Robolectric.buildActivity(Audio529784.class).create().start();
        // Stopping before the connection arrives must leave no bound connection, and starting
        // again binds exactly once.
        quick.stop();
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
        quick.start();
        assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());
    }

    @Test
    public void job3OptionsMenuSetsModesStopsAndOpensAbout() {
        Audio529784 screen = Screens.open(Audio529784.class).get();
        AudioService player = Screens.player();
        Menu menu = toolbarMenu(screen);
        // performIdentifierAction runs the item as a tap would, and the player's modes change at
        // once.
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The menu shows the modes kept in the preferences when it opens again.
        screen.invalidateOptionsMenu();
        Host.idle();
        menu = toolbarMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The go-to action only toasts no_current_track here. Stop takes effect after idling.
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.stop, 0);
        Host.idle();
        assertTrue(player.isStopped());
        // About must launch AndromoAboutActivity.
        menu.performIdentifierAction(R.id.about, 0);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job4TrackInfoFromTheRowsContextMenu() throws Exception {
        Audio529784 screen = Screens.open(Audio529784.class).get();
        Screens.rowTitles(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, items.getCount());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), ((MenuItem) items.getAdapter().getItem(0)).getTitle());
        // Choosing the only entry starts the track-info lookup, and infoDialog waits until the
        // screen reports the dialog.
        shadowOf(items).performItemClick(0);
        Dialog info = infoDialog(screen);
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder audio, half a second long.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void liveStreamInfoShowsItsStatusAndABadStatusPageIsNotAskedForAgain() throws Exception {
        // Both arrays have one element so the anonymous handler sees later changes: page is the
        // body to serve and asked counts requests.
        final String[] page = {"<html><body>3,1,7,32,2,128,Song</body></html>"};
        final int[] asked = {0};
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked[0]++;
                byte[] body = page[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            Audio529784 screen = Screens.open(Audio529784.class).get();
            // The stream URL only names the host and port, and the screen asks that host for
            // /7.html, the one context served.
            AudioItem live = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3",
                    "Radio", "Live", AudioItem.TrackType.STREAM, "", "", "");
            Dialog info = showInfo(screen, live);
            // The status line's last field, Song, is appended to the title after a blank line.
            assertEquals("Radio\n\nSong", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                    .startsWith(screen.getString(R.string.metadata_status_online)));

            // What the dialog shows next (Robolectric prepares a managed dialog only once).
            page[0] = "<html><body>Not a status line</body></html>";
            // The first of these two calls fetches the bad page and the second makes no request,
            // so there are two requests in all. The fields then hold only the item's title and an
            // empty status.
            showInfo(screen, live);
            showInfo(screen, live);
            assertEquals(2, asked[0]);
            assertEquals("Radio", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void job5FromTheNotificationShowsWhatPlaysAndStartsNothing() {
        Audio529784 screen = Screens.open(Audio529784.class).get();
        Screens.tapRow(screen, 1);
        AudioService player = Screens.player();
        Intent intent = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        // Built from the notification's content intent, the screen shows the playing track and
        // leaves playback running.
        Audio529784 reopened = Robolectric.buildActivity(Audio529784.class, intent).setup().get();
        Host.idle();
        assertEquals("Track 2", text(reopened, R.id.track_title));
        assertEquals("Track 2", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    /** Asks for the track info of item as the context menu does, and waits for its dialog. */
    private static Dialog showInfo(Audio529784 screen, AudioItem item) throws Exception {
        // Clearing showingTrackInfo first lets infoDialog tell the new dialog from the last one,
        // and pendingItem is the item the dialog is asked about.
        screen.showingTrackInfo = false;
        screen.pendingItem = item;
        screen.showDialog(3);
        return infoDialog(screen);
    }

    private static Dialog infoDialog(final Audio529784 screen) throws Exception {
        // Returns the latest dialog once the screen reports that it is showing track info.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.showingTrackInfo;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static Menu toolbarMenu(Audio529784 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(Audio529784 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Audio529784 screen, int id) {
        // Idling after the click lets the work it posted reach the player and the views before the
        // test asserts.
        screen.findViewById(id).performClick();
        Host.idle();
    }
}

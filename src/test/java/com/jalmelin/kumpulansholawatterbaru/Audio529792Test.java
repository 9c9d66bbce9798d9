/*
 * Robolectric tests that drive the Audio529792 screen as a user would. They cover the track list,
 * the player controls and their clock, the options menu, the per-track menu with its info dialog,
 * and reopening the screen from home or from the playback notification. Each test opens the screen
 * through Screens.open and acts on its views or toolbar menu. It then idles the main looper or
 * waits through Host so the shared player and the screen catch up before the checks. The private
 * helpers at the end read the toolbar menu, click a view and idle, and read a TextView's text.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio529792, opened from the home screen and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio529792Test {

    @Test
    public void opensFromHomeListsItsTracksAndPlaysTheTappedOne() {
        Audio529792 screen = Screens.open(Audio529792.class).get();
        assertEquals(Arrays.asList("Track 1", "Track 2"), Screens.rowTitles(screen));
        Screens.tapRow(screen, 1);
        assertTrue(Screens.player().isPlaying());
        // Reads the title from the screen's own track_title view rather than from the player.
        assertEquals("Track 2", text(screen, R.id.track_title));
    }

    @Test
    public void reopenedFromHomeWhilePlayingItLeavesTheTrackPlaying() {
        Audio529792 screen = Screens.open(Audio529792.class).get();
        Screens.tapRow(screen, 1);
        // A second open while Track 2 plays must keep Track 2 playing and not restart at Track 1,
        // which is what a fresh start does.
        Screens.open(Audio529792.class);
        assertEquals("Track 2", Screens.player().getNowPlayingText());
        assertTrue(Screens.player().isPlaying());
    }

    @Test
    public void showsItsTitleAndTheTracksOfItsArraysWithNothingToRefresh() {
        Audio529792 screen = Screens.open(Audio529792.class).get();
        assertEquals("Sholawat Playlist 12", screen.getSupportActionBar().getTitle().toString());
        Screens.rowTitles(screen);
        // getChildAt(1) is the second row's view, present once rowTitles has put the rows on the
        // list.
        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1);
        assertEquals("Placeholder audio, half a second long.", text(row.findViewById(R.id.row_description)));
        // Its tracks are bundled files, so there is no remote list to refresh.
        assertNull(menu(screen).findItem(R.id.refresh));
    }

    @Test
    public void freshStartPlaysTheFirstTrackAndTheControlsDriveThePlayer() {
        Audio529792 screen = Screens.open(Audio529792.class).get();
        // With nothing playing before, opening the screen starts Track 1 by itself, and the track
        // is reported as a minute long, so the total reads 1:00.
        assertEquals("Track 1", Screens.player().getNowPlayingText());
        assertEquals("Track 1", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        // Two and a half seconds of clock show as 0:02, so the partial second is dropped from the
        // display.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(screen, R.id.time_current));

        // Paused, the current time blinks.
        click(screen, R.id.pause);
        assertTrue(Screens.player().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused the label toggles every 500 ms: it is hidden after the first half second
        // and shown again after the next.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.play);
        assertTrue(Screens.player().isPlaying());

        // next and prev move the screen's title from Track 1 to Track 2 and back.
        click(screen, R.id.next);
        assertEquals("Track 2", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track 1", text(screen, R.id.track_title));
        // A step of the seek bar (a twentieth of the track) seeks the player.
        screen.findViewById(R.id.seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.idle();
        // From the start of Track 1, one step is 1:00 / 20 = 3 s, so both the player's position
        // and the label read 0:03.
        assertEquals("0:03", TimeFormat.format(Screens.player().getCurrentPosition()));
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void optionsMenuSetsShuffleAndRepeatForThePlayerKeepsThemAndStops() {
        Audio529792 screen = Screens.open(Audio529792.class).get();
        Menu menu = menu(screen);
        // Choosing the items through the toolbar menu sets shuffle on the player's playlist and
        // repeat-all on the player itself.
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertSame(Playlist.ShuffleMode.SHUFFLE, Screens.player().getPlaylist().shuffleMode);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, Screens.player().getRepeatMode());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.about, 0);
        // About starts AndromoAboutActivity, read back as the next activity the shadow saw
        // started.
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.stop, 0);
        // Idles so the stop reaches the player before its state is checked.
        Host.idle();
        assertTrue(Screens.player().isStopped());

        // The screen's preferences keep the modes for its next start.
        Menu next = menu(Screens.open(Audio529792.class).get());
        assertTrue(next.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(next.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackMenuOpensTheTrackInfoDialog() throws Exception {
        Audio529792 screen = Screens.open(Audio529792.class).get();
        Screens.rowTitles(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        // Share and the sounds stay off: the screen's own flags don't offer them.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The list holds one entry only.
        assertEquals(1, items.getAdapter().getCount());
        // Choosing that entry opens the info dialog, told apart from the list dialog by being the
        // support-library AlertDialog, so the wait ends once it is the latest.
        items.performItemClick(null, 0, 0);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog;
            }
        });
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", text(info.findViewById(R.id.title_text)));
        assertEquals("Placeholder audio, half a second long.", text(info.findViewById(R.id.description_text)));
        // The shoutcast section stays hidden for this bundled track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void reopenedFromTheNotificationShowsWhatPlaysAndStartsNothing() {
        // The controller is kept so the first screen can be torn down after the notification's
        // intent is read.
        ActivityController<Audio529792> first = Screens.open(Audio529792.class);
        Screens.tapRow(first.get(), 1);
        // The intent saved in the notification's contentIntent is the one a tap on the
        // notification would send.
        Intent tap = shadowOf(shadowOf(Screens.player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio529792.class.getName(), tap.getComponent().getClassName());
        first.pause().stop().destroy();

        // setup() takes the new screen through create, start and resume with that intent. The
        // checks after it show the screen joins the running playback instead of starting Track 1.
        Audio529792 screen = Robolectric.buildActivity(Audio529792.class, tap).setup().get();
        Host.idle();
        assertEquals("Track 2", Screens.player().getNowPlayingText());
        assertTrue(Screens.player().isPlaying());
        assertEquals("Track 2", text(screen, R.id.track_title));
        // Pause is the control shown, because the player is playing.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /**
     * The options live on the screen's Toolbar, so its menu is read from there.
     */
    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Idles after the click so the player and the screen have handled it before the caller checks.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Looks the view up by id and reads its text.
     */
    private static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    /**
     * Casts to TextView, so a view of any other type fails with ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

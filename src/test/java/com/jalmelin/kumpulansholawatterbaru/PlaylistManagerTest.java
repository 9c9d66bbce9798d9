/*
 * Drives each of the fifteen screens' playlist managers with the start intents its screen sends,
 * then checks the broadcasts it returns and the status it writes to its preferences. Manager
 * classes are found by name from SCREENS, and their static current playlist is set and read by
 * reflection. Each startService request only reaches the service when Host.waitFor idles.
 * Broadcasts are collected by suffix and cleared per screen by listen, so the counts and orders in
 * the asserts are per screen.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The 15 playlist managers, sent the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Screen number suffixes. Each one names an Audio<number> screen, its _PlaylistManager class
     * and its track resource arrays.
     */
    static final String[] SCREENS = {"529773", "529774", "529775", "529780", "529782", "529783", "529784",
            "529785", "529787", "529789", "529791", "529792", "529794", "529795", "529796"};
    private static final String PKG = "com.jalmelin.kumpulansholawatterbaru.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    /**
     * Suffixes of the broadcasts received for the screen under test, in the order they arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void eachManagerExpandsItsScreensArraysSavesThemAndLoadsTheSameTracks() throws Exception {
        for (String nn : SCREENS) {
            String screen = "Audio" + nn;
            Class<?> manager = Class.forName(PKG + screen + "_PlaylistManager");
            listen(screen);
            // The screen hands over an empty playlist with its settings, then asks for EXPAND.
            call(manager, "set", new Playlist.PlaylistExpander(PKG + screen, screen + "/playlist_970224_810505_" + nn).build());
            Intent expand = intent(screen, "EXPAND", manager).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
            Host.app().startService(expand);
            // Expanding and then saving sends two broadcasts, PLAYLIST_EXPANDED then
            // PLAYLIST_SAVED, so the second one marks the end of both steps.
            await(screen, 2, PlaylistStatus.SAVED);
            Playlist expanded = (Playlist) call(manager, "get", null);
            String[] files = Host.app().getResources().getStringArray(array(screen, "files"));
            assertEquals(screen, files[0], expanded.getItem(0).uri);
            assertEquals(screen, PKG + screen, expanded.id);

            // Clearing the current playlist means the later get can only return what LOAD read
            // back from the file.
            call(manager, "set", null);
            Host.app().startService(intent(screen, "LOAD", manager).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
            await(screen, 3, PlaylistStatus.FRESH);
            Playlist loaded = (Playlist) call(manager, "get", null);
            assertTrue(screen, loaded.hasSameOrder(expanded));
            assertEquals(screen, expanded.folder, loaded.folder);
            assertEquals(screen, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.toString());
        }
    }

    @Test
    public void eachManagerCallsAnOldFileStaleAMissingOneNotFoundAndABrokenOneAnError() throws Exception {
        for (String nn : SCREENS) {
            String screen = "Audio" + nn;
            Class<?> manager = Class.forName(PKG + screen + "_PlaylistManager");
            listen(screen);
            call(manager, "set", new Playlist.PlaylistExpander(PKG + screen, screen).fromResources(Host.app(),
                    array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"), array(screen, "types")).build());
            Host.app().startService(intent(screen, "SAVE", manager));
            await(screen, 1, PlaylistStatus.SAVED);
            File file = Host.app().getFileStreamPath(screen + "_playlist.json");
            // Back-dates the saved file by two hours, 7,200,000 ms. setLastModified returns false
            // for a missing file, so this also checks that SAVE wrote the file.
            assertTrue(screen, file.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000));

            Host.app().startService(intent(screen, "LOAD", manager).putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600 * 1000L));
            // 7,200,000 ms is past the 3,600,000 ms limit, so the file counts as stale, which is
            // broadcast as PLAYLIST_NOT_LOADED.
            await(screen, 2, PlaylistStatus.STALE);
            // No max-age extra: one day, so two hours old is fresh.
            Host.app().startService(intent(screen, "LOAD", manager));
            await(screen, 3, PlaylistStatus.FRESH);
            assertTrue(file.delete());
            Host.app().startService(intent(screen, "LOAD", manager).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            // A missing file is NOT_FOUND even with a limit of 0, so the file's absence is decided
            // before its age.
            await(screen, 4, PlaylistStatus.NOT_FOUND);
            // A file that is not a playlist fails to load, and leaves the manager no longer loading.
            Files.write(file.toPath(), "{".getBytes("UTF-8"));
            Host.app().startService(intent(screen, "LOAD", manager));
            await(screen, 5, PlaylistStatus.ERROR_LOADING);
            assertEquals(screen, "[PLAYLIST_SAVED, PLAYLIST_NOT_LOADED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED]",
                    broadcasts.toString());
        }
    }

    private void listen(String screen) {
        broadcasts.clear();
        // Actions are namespaced by screen, so a receiver left over from an earlier screen in the
        // loop never matches a later screen's broadcasts.
        final String prefix = PKG + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + b);
        }
        // An intent matches only if the filter holds all of the intent's categories. Adding the
        // default category lets broadcasts that carry it through, as well as those with no
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
    }

    static Intent intent(String screen, String action, Class<?> manager) {
        // An explicit intent to the manager class. Every request for a screen names the same file,
        // for example Audio529773_playlist.json, so SAVE and LOAD meet on one file.
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, Host.app(), manager)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    static int array(String screen, String name) {
        // Looks up an array such as Audio529773_track_files by name. getIdentifier returns 0 when
        // no such resource exists.
        return Host.app().getResources().getIdentifier(screen + "_track_" + name, "array", Host.app().getPackageName());
    }

    /** The manager's static current-playlist setter ("set") or getter ("get"), whatever its name. */
    static Object call(Class<?> manager, String prefix, Playlist playlist) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            // A setter takes exactly one Playlist, and a getter takes none and returns a Playlist.
            // The first declared method whose name starts with the prefix and has that shape is
            // invoked statically, with a null receiver.
            boolean setter = m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class;
            boolean getter = m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class;
            if (m.getName().startsWith(prefix) && (prefix.equals("set") ? setter : getter)) {
                m.setAccessible(true);
                return m.invoke(null, prefix.equals("set") ? new Object[]{playlist} : new Object[0]);
            }
        }
        throw new AssertionError("no current-playlist " + prefix + "ter in " + manager);
    }

    /** Waits for the manager's count-th broadcast, then checks the status it keeps. */
    private void await(String screen, final int count, PlaylistStatus status) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is at least, not exactly, so an extra broadcast does not stall the
                // wait, and the status check below still catches a wrong outcome.
                return broadcasts.size() >= count;
            }
        });
        // getString yields null when no status has been written, so a manager that never wrote one
        // fails here.
        assertEquals(screen, status.name(), Host.app().getSharedPreferences(PKG + screen + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null));
    }
}

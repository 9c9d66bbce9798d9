/*
 * Robolectric tests of AudioCacheService against a local HTTP server. They cover downloads moving
 * through their states into the cache, refusal of a web page, cancel, a cache switched during a
 * download, saving, loading and merging of cache maps, and delete. A JDK HttpServer on a free
 * local port serves a fixed 20000-byte body and counts requests. A local broadcast receiver
 * records each cache broadcast into events. Tests start the service with intents through send, or
 * call the instance from Host.service directly, then wait on events for the expected broadcast
 * before checking the service and the files it wrote.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache service as the screens drive it: its intents, and calls on the bound service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's actions, broadcasts and extras.
     */
    private static final String P = "com.jalmelin.kumpulansholawatterbaru.";
    /**
     * Names of the shared cache map file and of one screen's own map file, both resolved through
     * getFileStreamPath.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String LEGACY = "Audio529796_cache.dat";

    /**
     * The body of every response, filled with 7s in setUp, so a downloaded file can be compared
     * byte for byte.
     */
    private final byte[] body = new byte[20000];
    /**
     * Counts requests across all paths, so a count of 1 shows a cached file was not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Each entry is the uri, a space and its status, or, for a broadcast without a status, the
     * last word of its action, such as SAVED.
     */
    private final List<String> events = new ArrayList<String>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                // Paths ending in .html get text/html, which the service must refuse as audio.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    // Writes 20 chunks of 1000 bytes. On /slow paths each chunk waits 100 ms,
                    // about two seconds in all, which leaves time to cancel or switch caches while
                    // the download is under way.
                    for (int i = 0; i < body.length; i += 1000) {
                        out.write(body, i, 1000);
                        out.flush();
                        if (path.startsWith("/slow")) {
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception e) {
                    // the client went away
                }
                exchange.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Registers for each AudioCache broadcast action that the tests wait on.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "SAVED", "LOADED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                // Keeps the text after the last dot, so P + "AudioCache.broadcast.SAVED" becomes
                // SAVED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                events.add(status != null ? intent.getStringExtra(P + "extra.FILE") + " " + status : action);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the cache service with an intent, as the screens' menu does without a bound service. */
    private static void send(String action, String uri) {
        // The uri goes in the FROM_URI extra, and the action is appended to the service's action
        // prefix.
        Host.app().startService(new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    private void waitForEvent(final String event) throws Exception {
        // Host.waitFor checks the condition until the exact string, uri and status included, has
        // been recorded.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /** The states the uri went through, each once. */
    private List<String> states(String uri) {
        List<String> states = new ArrayList<String>();
        for (String event : events) {
            // Matching on the uri plus a space keeps a longer uri with the same start from being
            // counted.
            String state = event.startsWith(uri + " ") ? event.substring(uri.length() + 1) : null;
            // A state equal to the one before it is skipped, so QUEUED, DOWNLOADING, DOWNLOADING,
            // DOWNLOADED becomes QUEUED, DOWNLOADING, DOWNLOADED.
            if (state != null && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }

    @Test
    public void downloadGoesThroughItsStatesIntoTheCache() throws Exception {
        AudioCacheService service = Host.service(AudioCacheService.class);
        // With SHARED selected, the finished download is saved into that map file.
        service.selectCache(SHARED);
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri);
        waitForEvent(uri + " DOWNLOADED");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        assertTrue(service.getItem(uri).available);
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // the finished download is saved with the map
        waitForEvent("SAVED");
        assertTrue(Host.app().getFileStreamPath(SHARED).exists());

        // a file already cached is not fetched again
        send("DOWNLOAD", uri);
        // The second DOWNLOAD answers READY from the cache. The request count staying at 1 shows
        // the server was not asked again, and the service has left the foreground.
        waitForEvent(uri + " READY");
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // a web page in place of audio is refused
        String page = url("/page.html");
        send("DOWNLOAD", page);
        waitForEvent(page + " ERROR");
        assertFalse(service.getItem(page).available);
        // The refused page leaves neither an available record nor a file.
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        AudioCacheService service = Host.service(AudioCacheService.class);
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri);
        // /slow keeps the transfer open long enough to cancel it partway.
        waitForEvent(uri + " DOWNLOADING");
        service.cancelDownload(uri);
        waitForEvent(uri + " CANCELLED");
        String path = service.getFilePath(uri);
        assertFalse(new File(path).exists());
        // Cancel must also remove the partial file written under the .part suffix.
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.getItem(uri).available);
    }

    @Test
    public void downloadForACacheNoLongerSelectedIsRecordedInItsFile() throws Exception {
        AudioCacheService service = Host.service(AudioCacheService.class);
        service.selectCache(LEGACY);
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri);
        waitForEvent(uri + " DOWNLOADING");
        // Switches to SHARED while the download runs, and the result must still land in the LEGACY
        // map on disk.
        service.selectCache(SHARED);
        waitForEvent("DOWNLOADED");
        CacheItem item = AudioCacheMap.load(Host.app().getFileStreamPath(LEGACY)).getItem(uri);
        assertTrue(item.available);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertArrayEquals(body, Files.readAllBytes(new File(AudioCacheMap.getDirectory(), item.fileName).toPath()));
        // The SHARED cache, now selected, does not track the uri.
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void mapIsSavedLoadedAndMergedIntoTheSharedCache() throws Exception {
        AudioCacheService service = Host.service(AudioCacheService.class);
        service.selectCache(LEGACY);
        // Selecting a map whose file does not exist yet broadcasts ERROR, so the test waits for it
        // before going on.
        waitForEvent("ERROR"); // no such file yet
        String uri = url("/track.mp3");
        service.setAvailable(uri, true);
        service.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        service.setProgress2(uri, 1234);
        // SAVE_CACHE writes the selected LEGACY map, with the item set above, to its file.
        Host.app().startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, Host.app(), AudioCacheService.class));
        waitForEvent("SAVED");

        // a new process: a new service and no maps in memory
        service.stopSelf();
        // Clearing the registered LEGACY map makes the fresh service read that map from its file.
        AudioCacheService.registerCacheMap(LEGACY, null);
        AudioCacheService fresh = Host.service(AudioCacheService.class);
        assertFalse(fresh == service);
        fresh.selectCache(SHARED);
        String other = url("/other.mp3");
        fresh.setProgress2(other, 99);
        // Merges LEGACY into SHARED. The LEGACY item keeps its state and progress, SHARED's own
        // item keeps 99, and the LEGACY file is deleted afterwards, so the test waits for it to
        // go.
        fresh.mergeAndDelete(LEGACY);
        waitForEvent("LOADED");
        CacheItem item = fresh.getItem(uri);
        assertTrue(item.available);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.progress);
        assertEquals(99, fresh.getItem(other).progress);
        final File legacy = Host.app().getFileStreamPath(LEGACY);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !legacy.exists();
            }
        });
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = Host.service(AudioCacheService.class);
        String uri = url("/track.mp3");
        send("DOWNLOAD", uri);
        waitForEvent(uri + " DOWNLOADED");
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        // DELETE removes the file, and the test waits for the DELETED broadcast.
        send("DELETE", uri);
        waitForEvent("DELETED");
        assertFalse(file.exists());
        // the record stays, without its file, so that it can be downloaded again
        assertFalse(service.getItem(uri).available);
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }
}

package com.jalmelin.kumpulansholawatterbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Everything the tasks report, in order: info objects from result callbacks and "uri code"
     * strings from errors.
     */
    private final List<Object> told = new ArrayList<>();
    /**
     * Set only by the result callbacks, never by onError.
     */
    private boolean done;
    private HttpServer server;

    private final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            told.add(info);
            done = true;
        }

        @Override
        public void onError(String uri, int code) {
            told.add(uri + " " + code);
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            told.add(info);
            done = true;
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            // Zero delay so the port is freed at once between runs.
            server.stop(0);
        }
    }

    /** A stream on a localhost server that answers /7.html with this status and page. */
    private String stream(final int status, final String page) throws IOException {
        // A test may call this several times, so any earlier server is stopped first.
        stopServer();
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The length header must count encoded bytes, not characters.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Only /7.html is served, so the status values come back only if the task asks that path
        // on the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the task through the type the screens keep it as, and waits for what it tells. */
    @SuppressWarnings("unchecked")
    private List<Object> run(TrackInfoTask task, Object param) throws Exception {
        // The list and flag are shared by every run in a test, so they are reset before each task
        // starts.
        told.clear();
        done = false;
        task.execute(param);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done;
            }
        });
        return told;
    }

    @Test
    public void liveStreamStatusIsReadFromTheStatusPage() throws Exception {
        String uri = stream(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,32,2,128,Artist - Song, Part 1</body></html>");
        ShoutcastInfo info = (ShoutcastInfo) run(new MetadataFetchTask(listener), uri).get(0);
        // One entry only: a successful fetch reports no error before its result.
        assertEquals(1, told.size());
        assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128), Arrays.asList(info.currentListeners,
                info.streamStatus, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        // The title holds a comma, so everything after the sixth comma is expected to stay
        // together as the title.
        assertEquals("Artist - Song, Part 1", info.getSongTitle());
    }

    @Test
    public void failedFetchTellsTheCodeThenNoStationData() throws Exception {
        String uri = stream(200, "<html><body>Not a status line</body></html>");
        // Expected codes: -3 when the page has no status line, -1 for a non-200 reply, -2 when
        // nothing accepts the connection; each is followed by empty station data.
        assertEquals(Arrays.<Object>asList(uri + " -3", ShoutcastInfo.empty()),
                run(new MetadataFetchTask(listener), uri));

        uri = stream(404, "");
        assertEquals(Arrays.<Object>asList(uri + " -1", ShoutcastInfo.empty()),
                run(new MetadataFetchTask(listener), uri));

        // Opening then closing a socket yields a port with no listener, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        uri = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        assertEquals(Arrays.<Object>asList(uri + " -2", ShoutcastInfo.empty()),
                run(new MetadataFetchTask(listener), uri));
    }

    @Test
    public void tagsOfAnAssetAndOfUntaggedOrUnreadableTracks() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow matches metadata by data source, so this one uses the same descriptor, offset
        // 0 and full length that the asset carries.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        TrackInfo info = (TrackInfo) run(new AssetInfoTask(callback), asset).get(0);
        assertEquals(Arrays.asList("Artist", "Album", "2019"), Arrays.asList(info.artist, info.album, info.year));

        // No metadata is registered for this URL, so each tag is expected as an empty string
        // rather than null.
        info = (TrackInfo) run(new FileInfoTask(callback), "http://127.0.0.1/untagged.mp3").get(0);
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(info.artist, info.album, info.year));

        // The shadow throws for this path with no headers, and the callback is expected to receive
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3",
                new HashMap<String, String>()), new IllegalArgumentException());
        assertNull(run(new FileInfoTask(callback), "/sdcard/broken.mp3").get(0));
    }
}

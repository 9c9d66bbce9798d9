/*
 * Checks that a remote M3U entry in a playlist is fetched and replaced by the tracks it lists,
 * that an entry whose fetch fails is dropped, and that a cancel cuts the build short. The cancel
 * may come during a fetch or before building starts. A local HTTP server serves one M3U holding a
 * normal track and a live stream, and the expander gets four entries that mix local assets, that
 * list and a path the server does not serve.
 */
package com.jalmelin.kumpulansholawatterbaru;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Expansion of remote playlist entries, fetched from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

    @Test
    public void aRemotePlaylistEntryExpandsIntoItsTracksAndACancelStopsBetweenEntries() throws Exception {
        // isExpandable reads a screen's type and file arrays: Audio529773's arrays can be expanded
        // and Audio529775's cannot.
        assertTrue(Playlist.isExpandable(Host.app(), R.array.Audio529773_track_types, R.array.Audio529773_track_files));
        assertFalse(Playlist.isExpandable(Host.app(), R.array.Audio529775_track_types, R.array.Audio529775_track_files));

        // Port 0 lets the system pick a free loopback port, and the real port is read back from
        // the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        // A one-element array lets the handler, which is built before any expander exists, reach
        // an expander set later. While the array is empty, the handler serves the list without
        // cancelling anything.
        final Playlist.PlaylistExpander[] cancelledWhileFetching = new Playlist.PlaylistExpander[1];
        server.createContext("/list.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (cancelledWhileFetching[0] != null) {
                    cancelledWhileFetching[0].cancel();
                }
                // The M3U has two entries. Song A lasts 120 seconds at a.mp3, and Radio has
                // duration -1 at a path ending in ';', which the asserts below expect to become a
                // live stream.
                byte[] body = ("#EXTM3U\n#EXTINF:120,Song A\n" + base + "/a.mp3\n\n#EXTINF:-1,Radio\n" + base + "/;\n")
                        .getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String[] files = {"track1.wav", base + "/list.m3u", base + "/missing.m3u", "track2.wav"};
        String[] titles = {"One", "List", "Missing", "Two"};
        String[] descriptions = {"", "", "", ""};
        String[] types = {"ASSET", "PLAYLIST", "PLAYLIST", "ASSET"};
        try {
            Playlist p = new Playlist.PlaylistExpander("id", "folder").addTracks(files, titles, descriptions, types).build();
            // The missing playlist (404) is left out.
            assertEquals(4, p.size());
            // Song A and Radio take the list entry's place between the two assets, so the order of
            // the entries is kept.
            assertEquals("One|Song A|Radio|Two", p.getItem(0).title + "|" + p.getItem(1).title + "|"
                    + p.getItem(2).title + "|" + p.getItem(3).title);
            assertEquals(base + "/a.mp3", p.getItem(1).uri);
            assertEquals(AudioItem.TrackType.URL, p.getItem(1).type);
            assertTrue(p.getItem(2).type.isLiveStream());

            cancelledWhileFetching[0] = new Playlist.PlaylistExpander("id", "folder");
            Playlist cut = cancelledWhileFetching[0].addTracks(files, titles, descriptions, types).build();
            assertTrue(cancelledWhileFetching[0].isCancelled());
            // The handler cancels during the fetch of the list entry, so only the first asset,
            // added before that fetch, remains. Neither the fetched tracks nor the later entries
            // are added.
            assertEquals(1, cut.size());

            // A cancel before the expander starts holds: nothing is added or fetched.
            Playlist.PlaylistExpander early = new Playlist.PlaylistExpander("id", "folder");
            early.cancel();
            assertEquals(0, early.addTracks(files, titles, descriptions, types).build().size());
            assertTrue(early.isCancelled());
        } finally {
            server.stop(0);
        }
    }
}

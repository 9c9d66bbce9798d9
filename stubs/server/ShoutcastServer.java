/*
 * Stand-in for the Shoutcast v1 radio server that Audio529773's live-stream entry and remote
 * playlist entry point at (http://localhost:8000/). Run: java stubs/server/ShoutcastServer.java
 * <port> [song title...]. It listens on localhost only and serves:
 *   /7.html        the status page a Shoutcast v1 server gives browsers (its User-Agent has
 *                  "Mozilla"; other clients get the stream, as from the real server):
 *                  CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *   /playlist.m3u  a remote playlist: one remote track and the live stream
 *   anything else  the stream: a short audio body (half a second of tone, WAV)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class ShoutcastServer {

    private static final int RATE = 8000;

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final String title = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : "Stand-in song";
        final byte[] audio = wav();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                String base = "http://localhost:" + port;
                if (path.equals("/7.html") && agent != null && agent.contains("Mozilla")) {
                    // listeners 1 now, source connected, peak 1, max 32, unique 1, bitrate in kbps
                    send(exchange, "text/html", ("<html><body>1,1,1,32,1," + RATE * 8 / 1000 + "," + title
                            + "</body></html>").getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/playlist.m3u")) {
                    send(exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:1,Remote track\n" + base + "/track.wav\n"
                            + "#EXTINF:-1,Live stream\n" + base + "/;\n").getBytes(StandardCharsets.UTF_8));
                } else {
                    exchange.getResponseHeaders().add("icy-name", "Stand-in stream");
                    send(exchange, "audio/wav", audio);
                }
            }
        });
        server.start();
        System.out.println("Serving on http://localhost:" + port + "/");
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Half a second of a 440 Hz tone: 8 kHz, 8-bit mono PCM in a WAV file. */
    private static byte[] wav() throws IOException {
        byte[] pcm = new byte[RATE / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (128 + (int) (40 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(RATE, 8, 1, false, false),
                pcm.length), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }
}

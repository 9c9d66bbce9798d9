package com.jalmelin.kumpulansholawatterbaru;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A live stream's status, as its Shoutcast server's page /7.html gives it. */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    /** Not 0 while a source feeds the stream (online). */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int[] numbers, String songTitle) {
        currentListeners = numbers[0];
        streamStatus = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /** No station data. The screens compare with it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The status line in the page's body,
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * (the title may hold commas), or null when the body is no such line.
     */
    static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers, fields[6]);
    }

    /** The song now playing; "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}

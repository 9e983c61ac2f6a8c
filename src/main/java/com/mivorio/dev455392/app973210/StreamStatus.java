/*
 * Holds the numbers and song title parsed from one status line. EMPTY is a single instance with
 * all counts zero and an empty title.
 */
package com.mivorio.dev455392.app973210;

/**
 * The status of a live stream's station, as its server reports it in the status line of
 * /7.html: current listeners, stream status, peak listeners, maximum listeners, unique
 * listeners, bitrate and the song title, comma separated.
 */
public class StreamStatus {
    /**
     * Every caller of empty() shares this instance, so writing its public fields changes it for
     * all of them.
     */
    private static final StreamStatus EMPTY = new StreamStatus();

    /** Non-zero while the station is on the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one item that stands for "nothing looked up". */
    public static StreamStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a status line; the song title may itself hold commas. */
    static StreamStatus parse(String line) {
        // The limit of 7 keeps any further commas in the title: "3,1,10,100,5,128,Song, Part 2"
        // gives the title "Song, Part 2".
        String[] fields = line.trim().split(",", 7);
        // Fewer than six commas means some other line; NumberFormatException is thrown so callers
        // handle it like a bad number.
        if (fields.length < 7)
            throw new NumberFormatException("Not a status line: " + line);
        StreamStatus item = new StreamStatus();
        item.currentListeners = Integer.parseInt(fields[0].trim());
        item.status = Integer.parseInt(fields[1].trim());
        item.peakListeners = Integer.parseInt(fields[2].trim());
        item.maxListeners = Integer.parseInt(fields[3].trim());
        item.uniqueListeners = Integer.parseInt(fields[4].trim());
        item.bitrate = Integer.parseInt(fields[5].trim());
        // The title keeps its own spaces; only the numeric fields are trimmed.
        item.songTitle = fields[6];
        return item;
    }
}

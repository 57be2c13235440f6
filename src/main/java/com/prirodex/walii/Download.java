/*
 * Holds the figures parsed from a stream's status page as immutable fields, with one shared
 * all-zero value for when nothing could be read.
 */
package com.prirodex.walii;

/**
 * The figures of a live stream, as its server's status page (SHOUTcast 7.html) gives them.
 */
public class Download {

    /**
     * All figures are 0 and the title is empty, so getSongTitle never returns null, even for this
     * value.
     */
    private static final Download EMPTY = new Download(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Non-zero while the stream is online.
     */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbps.
     */
    public final int bitrate;
    private final String songTitle;

    /**
     * Stores the fields in the order the status page lists them.
     */
    public Download(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no data" value; callers compare it by identity.
     */
    public static Download empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle() {
        return this.songTitle;
    }
}

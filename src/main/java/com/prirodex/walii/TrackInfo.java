/*
 * A mutable holder that the tag loaders fill. Every field starts as an empty string rather than
 * null.
 */
package com.prirodex.walii;

/**
 * The tags of an audio file: title, artist, album and year; empty where the file has none.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}

/*
 * Opens the first URL passed to execute and gives the stream to the inherited readTags.
 * try-with-resources closes the stream afterwards. Any IOException is printed and reported to the
 * callback as a null result.
 */
package com.prirodex.walii;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a remote audio file from the start of its download.
 */
public class UrlMetadataTask extends LocalAudioMetadataLoader<String> {

    public UrlMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only urls[0] is read, and any further arguments are ignored.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return readTags(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

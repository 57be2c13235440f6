/*
 * Implemented by the screens to receive a loader's result on the main thread.
 */
package com.prirodex.walii;

/**
 * Hears a tag loader; the result is null when the file could not be read or has no tag.
 */
public interface TrackInfoCallback {
    void onResult(TrackInfo result);
}

/*
 * A background loader that opens the first asset descriptor as a stream, passes it to the
 * inherited readTags and returns that TrackInfo. It returns null on an I/O error, and
 * try-with-resources closes the stream on both paths.
 */
package com.prirodex.walii;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset audio file through its AssetFileDescriptor, which it closes.
 */
public class AssetMetadataTask extends LocalAudioMetadataLoader<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        try (InputStream in = fds[0].createInputStream()) {
            return readTags(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Reads the tags of a track bundled in the assets. It opens a MediaMetadataRetriever on the
 * asset's byte range, reads the tags through RemoteTrackTask.readTags and passes the TrackInfo, or
 * null, to the listener in deliver.
 */
package com.mivorio.dev455392.app973210;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track through its asset file descriptor.
 */
public class AssetTrackTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    public AssetTrackTask(OnTrackInfoReady listener) {
        super(listener, false);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor file = files[0];
            // An asset descriptor can point into a larger file, so the start offset and length
            // limit the retriever to this track's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteTrackTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A failure keeps its message in error and gives null, which deliver passes on as it
            // is.
            error = e.getMessage();
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, so a caller must
            // not use the descriptor after execute.
            RemoteTrackTask.release(retriever);
            try {
                files[0].close();
            } catch (java.io.IOException e) {
                // Nothing more to read from it.
            }
        }
    }

    @Override
    protected void deliver(TrackInfo result) {
        listener.onTrackInfoReady(result);
    }
}

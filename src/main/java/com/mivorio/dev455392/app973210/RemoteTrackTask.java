/*
 * Reads a remote track's title, artist, album and year tags in the background with
 * MediaMetadataRetriever, and hands the result, or null on failure, to the listener.
 */
package com.mivorio.dev455392.app973210;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its address.
 */
public class RemoteTrackTask extends TrackInfoTask<String, TrackInfo> {
    public RemoteTrackTask(OnTrackInfoReady listener) {
        super(listener, false);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map means no extra request headers are sent with the fetch.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // On failure the exception message is kept in error and null is delivered.
            error = e.getMessage();
            return null;
        } finally {
            // Runs on both paths, so the retriever is released even when setDataSource throws.
            release(retriever);
        }
    }

    @Override
    protected void deliver(TrackInfo result) {
        listener.onTrackInfoReady(result);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so any of these fields may be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Released already or never opened.
        }
    }
}

/*
 * Holds one track's address, texts and type. The type decides whether the track plays from the
 * assets, may be cached and shares its address. Two items are the same track when their uri
 * matches. The item is written to a Parcel field by field and read back by CREATOR in the same
 * order.
 */
package com.mivorio.dev455392.app973210;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable (and deliberately not Serializable) so it travels in
 * intents and saved state.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of an entry in the *_track_types arrays, written there by name.
     */
    public enum TrackType {
        /** A file in the APK assets, under the playlist folder. */
        ASSET,
        /** A remote file, which the cache may download. */
        REMOTE,
        /** A live stream: played as it comes, never cached. */
        STREAM,
        /** A podcast feed: the manager fetches it and puts its episodes in its place. */
        PODCAST,
        /** Only the placeholder of empty(). */
        NONE;

        /**
         * Only STREAM counts as live, while REMOTE and PODCAST do not.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /** The address, and the cache key; for assets relative to Playlist.folder. */
    public String uri;
    public String title;
    public String description;
    /**
     * artist, album, year and shoutcastInfo are not set by the constructor and stay null until
     * assigned.
     */
    public String artist;
    public String album;
    public String year;
    public String shoutcastInfo;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A placeholder that matches no real track. */
    public static AudioItem empty() {
        // Its null uri makes isSameTrack false for it, even against another empty() item.
        return new AudioItem(null, "", "", TrackType.NONE);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only a remote file may be downloaded into the cache. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /** Share texts name the address of anything not bundled in the app. */
    public boolean shouldShareUrl() {
        // ASSET and NONE are excluded, so only REMOTE, STREAM and PODCAST items share their
        // address.
        return trackType != TrackType.ASSET && trackType != TrackType.NONE;
    }

    /** The same address; the placeholder matches nothing. */
    public boolean isSameTrack(AudioItem other) {
        // Only uri is compared, so two items with the same address but different titles or types
        // count as the same track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Null-safe: two nulls are the same, a null and a track are not. */
    public static boolean areSameTracks(AudioItem a, AudioItem b) {
        // The identity check makes a single empty() item equal to itself, although its null uri
        // alone would match nothing.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match createFromParcel exactly: uri, title, description, artist, album,
        // year, shoutcastInfo, then the type's name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(shoutcastInfo);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor's three strings are read first in the written order. trackType
            // starts as null and is set last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.shoutcastInfo = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

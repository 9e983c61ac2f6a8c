/*
 * Checks Playlist and AudioItem directly under Robolectric: index movement under each repeat mode,
 * shuffle keeping the current item, range checks, a round trip through the JSON file loader, a
 * Parcel round trip and expandability of two resource arrays. Each test gets a fresh three-track
 * list a, b, c from ManagerHarness.list. dump() flattens every compared field into one string, so
 * a single assertEquals covers them all.
 */
package com.mivorio.dev455392.app973210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Playlist list = ManagerHarness.list("id", "a:ASSET", "b:REMOTE", "c:STREAM");

    @Test
    public void nextAndPreviousAtBothEnds() {
        assertEquals(0, list.getCurrentIndex());
        // With repeat OFF, previous at index 0 stays at 0; with ALL_TRACKS it wraps to the last
        // index, 2, and next from 2 wraps back to 0.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.OFF;
        // At the last index with repeat OFF a track end can't advance: next returns false and the
        // index stays at 2.
        assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());

        list.setCurrentIndex(1);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on TRACK_ENDED, so the index stays 1, but a MANUAL next still moves on
        // to 2.
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertTrue(list.isCurrentIndex(2));
    }

    @Test
    public void shuffleKeepsCurrentTrack() {
        list.setCurrentIndex(1);
        // Ten shuffles, since a single random order could leave b in place by chance.
        for (int i = 0; i < 10; i++) {
            list.shuffle();
            assertEquals("b", list.getCurrentItem().uri);
        }
        // The same id with the tracks in another order counts as the same playlist; another id
        // with the same order does not.
        assertTrue(list.isSamePlaylist(ManagerHarness.list("id", "c:STREAM", "a:ASSET", "b:REMOTE")));
        assertFalse(list.isSamePlaylist(ManagerHarness.list("other", "a:ASSET", "b:REMOTE", "c:STREAM")));
        assertFalse(list.isSamePlaylist(null));
    }

    @Test
    public void indexesOutOfRange() {
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(3));
        assertNull(list.getItem(3));
        assertNull(list.getItem(-1));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        // A new item for b whose remaining arguments are null is still found at 1, so indexOf
        // doesn't need those fields to match.
        assertEquals(1, list.indexOf(new AudioItem("b", null, null, AudioItem.TrackType.REMOTE)));
    }

    @Test
    public void fileIsWrittenAndReadBackWhole() throws Exception {
        list.folder = "f";
        list.album = "album";
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(2);
        list.getItem(0).year = "1999";
        // Bounds taken around the write, so the stored timestamp must fall between this moment and
        // the time just after reading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).write(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "p.json");
        Playlist read = loader.readPlaylist(context);

        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // Every field set above, including the item's year and current index 2, must survive the
        // write and the read.
        assertEquals(dump(list), dump(read));
        try {
            // A missing file must fail in open, not later in readPlaylist.
            new Playlist.PlaylistLoader().open(context, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void itemSurvivesParcel() {
        AudioItem item = list.getItem(1);
        item.shoutcastInfo = "info";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel starts at the first byte written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(dump(item), dump(copy));
        assertTrue(AudioItem.areSameTracks(item, copy));
        // Two empty items are not the same track, so matching blank contents don't count as a
        // match.
        assertFalse(AudioItem.areSameTracks(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void onlyListsWithFeedsAreExpandable() {
        // The test expects the Audio532272 arrays to be expandable and the Audio532252 arrays not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio532272_track_types, R.array.Audio532272_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio532252_track_types, R.array.Audio532252_track_files));
    }

    private static String dump(AudioItem i) {
        // String.join writes a null field as "null", so fields that stay null on both sides
        // compare equal.
        return String.join("|", i.uri, i.title, i.description, i.artist, i.album, i.year,
                i.shoutcastInfo, i.trackType.name());
    }

    private static String dump(Playlist p) {
        // The current index is part of the dump, so the round trip must also keep the position.
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.name, p.folder, p.source.name(),
                p.repeatMode.name(), p.shuffleMode.name(), p.author, p.year, p.album, p.artwork,
                p.description, p.link, p.genre, "" + p.getCurrentIndex()));
        for (int i = 0; i < p.size(); i++)
            s.append('\n').append(dump(p.getItem(i)));
        return s.toString();
    }
}

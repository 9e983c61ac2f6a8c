/*
 * Holds one ordered track list and a cursor into it, and moves the cursor under the repeat mode;
 * the list passed in is kept as is, so shuffle reorders it in place. PlaylistBuilder turns
 * parallel string arrays into tracks, fetches each podcast feed's RSS for its episodes, and copies
 * its metadata onto the new list. PlaylistLoader writes a list and its cursor to a private JSON
 * file with a save time and reads it back. It moves from PENDING through RUNNING to DONE, FAILED
 * or CANCELLED, and another thread may set CANCELLED.
 */
package com.mivorio.dev455392.app973210;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none), its play modes and
 * metadata. PlaylistBuilder makes it, PlaylistLoader saves it and reads it back.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why next() is called: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    /** The asset sub-folder: asset tracks open as folder + "/" + uri. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String author, year, album, artwork, description, link, genre;
    /** The entries of the string-arrays the list was built from, before expansion. */
    public String[] files, titles, descriptions, trackTypes;

    private final List<AudioItem> items;
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // An empty list starts with cursor -1; any other list starts at its first track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Nothing is shared between lists, so there is nothing to bring up to date. */
    public static void sync() {
    }

    /** This very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same id and the same tracks, in any order; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Each track's uri must appear somewhere in the other list; with equal sizes and ids, [a,
        // b] and [b, a] match.
        if (other == null || !Objects.equals(id, other.id) || other.size() != size())
            return false;
        for (AudioItem item : items)
            if (other.indexOfUrl(item.uri) == -1)
                return false;
        return true;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        // Compares row by row by uri, so [a, b] and [b, a] differ here although isSamePlaylist
        // accepts them.
        for (int i = 0; i < size(); i++)
            if (!Objects.equals(keyAt(i), other.keyAt(i)))
                return false;
        return true;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: an out-of-range index makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when the cursor is -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The item itself, else a track with its uri; -1 when absent. */
    public int indexOf(AudioItem item) {
        int index = items.indexOf(item);
        // items.indexOf goes by equals; only when that misses and item is non-null is the uri
        // searched, and a null uri never matches.
        return index != -1 || item == null ? index : indexOfUrl(item.uri);
    }

    public int indexOfUrl(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** The cache key of a row: its track's uri. */
    public String keyAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The cursor is looked up again by equals, so it follows the same track to its new row.
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** Back one track; from the first to the last only when all tracks repeat. */
    public void previous() {
        if (items.isEmpty())
            return;
        // At index 0 the cursor wraps to the last track under ALL_TRACKS and stays at 0 otherwise;
        // for example, 3 tracks at index 0 under ALL_TRACKS give index 2.
        if (currentIndex > 0)
            currentIndex--;
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
    }

    /**
     * On one track; a track that ended repeats under ONE_TRACK, and the last wraps to the first
     * under ALL_TRACKS. False when there is no track to go on to.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // Only a TRACK_ENDED advance repeats: the cursor stays put, and true tells the caller to
        // play the track again; a MANUAL advance goes on as usual.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))
            return true;
        // With 3 tracks at index 2, ALL_TRACKS gives index 0; other modes return false and leave
        // the cursor at 2.
        if (currentIndex < items.size() - 1)
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = 0;
        else
            return false;
        return true;
    }

    /** The arrays hold an entry whose tracks must be fetched (a podcast feed). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only indexes present in both arrays are checked, and an empty file entry does not count.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.PODCAST.name().equals(types[i]) && !files[i].isEmpty())
                return true;
        return false;
    }

    /**
     * Makes a list: the screens from their string-arrays, the managers from a source list's id and
     * name. build() turns each entry into a track and fetches each podcast feed for its episodes,
     * so an expandable list is built off the main thread.
     */
    public static class PlaylistBuilder {
        public String id, name;
        /** Becomes the list's asset folder. */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author, year, album, artwork, description, link, genre;
        public String[] files, titles, descriptions, trackTypes;
        /**
         * volatile so that a cancel() from another thread is seen by the loops in build and
         * readFeed.
         */
        private volatile boolean started, running, cancelled;

        /** The screens' form; they set the fields and add the tracks. */
        public PlaylistBuilder(Context context) {
        }

        /** The managers' form. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Appends the entries to those the builder holds; a null array counts as empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Sizes follow the files arrays, so the other three arrays are cut short or padded
            // with nulls to match.
            int held = this.files == null ? 0 : this.files.length;
            int added = files == null ? 0 : files.length;
            this.files = join(this.files, held, files, added);
            this.titles = join(this.titles, held, titles, added);
            this.descriptions = join(this.descriptions, held, descriptions, added);
            this.trackTypes = join(this.trackTypes, held, trackTypes, added);
            return this;
        }

        private static String[] join(String[] held, int heldSize, String[] added, int addedSize) {
            // For example, 2 held entries plus 3 added give 5 slots; an added titles array of
            // length 2 leaves the last slot null.
            String[] all = new String[heldSize + addedSize];
            if (held != null)
                System.arraycopy(held, 0, all, 0, Math.min(held.length, heldSize));
            if (added != null)
                System.arraycopy(added, 0, all, heldSize, Math.min(added.length, addedSize));
            return all;
        }

        /**
         * The list, or null when cancelled or when a feed can't be fetched or read. With no
         * entries it is a shell carrying only id, path, source and modes.
         */
        public Playlist build() {
            started = true;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                // The loop also stops on cancel; a null files array builds an empty list.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    // An unknown type name throws IllegalArgumentException, which is not caught
                    // here and leaves build.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    // A podcast entry adds one track per feed episode instead of itself, with the
                    // entry's title as each episode's album.
                    if (type == AudioItem.TrackType.PODCAST)
                        readFeed(files[i], titles[i], items);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                // A cancel during the loop or during a feed discards the partial list.
                if (cancelled)
                    return null;
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.name = name;
                playlist.folder = path;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.author = author;
                playlist.year = year;
                playlist.album = album;
                playlist.artwork = artwork;
                playlist.description = description;
                playlist.link = link;
                playlist.genre = genre;
                // These keep the arrays as entered, so a podcast entry still appears as one feed
                // url.
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on success, on a null return and on an exception alike, so isRunning drops
                // back to false.
                running = false;
            }
        }

        /** Adds an RSS feed's episodes: each item's enclosure url, title and description. */
        private void readFeed(String url, String podcast, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !cancelled; event = parser.next()) {
                    // getName is null for text and other non-tag events, so only tag events can
                    // match below.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
                        episode.album = podcast;
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        // The enclosure gives the episode's uri; nextText reads the title or
                        // description and stops on its end tag, so the loop's next() moves past
                        // that tag.
                        if ("enclosure".equals(tag))
                            episode.uri = parser.getAttributeValue(null, "url");
                        else if ("title".equals(tag))
                            episode.title = parser.nextText();
                        else if ("description".equals(tag))
                            episode.description = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure url is dropped.
                        if (episode != null && episode.uri != null)
                            items.add(episode);
                        episode = null;
                    }
                }
            } finally {
                // Runs after the stream closes, whether the parse ended, was cancelled or threw.
                connection.disconnect();
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not built yet. */
        public boolean isPending() {
            // A cancelled builder is not pending, even if build never ran.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a list to an app-private file as JSON with the time of the save (write), and reads it
     * back (open, then readPlaylist). A manager cancels it from the main thread through state.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set by another thread is seen by the checks in open.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Wall-clock ms of the save that open read. */
        public long timestamp;
        private Playlist playlist;

        /** For a read. */
        public PlaylistLoader() {
        }

        /** For a write of this list. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file: FileNotFoundException when there is none, IOException when unreadable. */
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before the read keeps its CANCELLED state and reads nothing.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                // All bytes are gathered before decoding, so a multi-byte UTF-8 character split
                // across buffers is decoded whole.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                Playlist read = fromJson(json);
                // A cancel during the parse discards the result and leaves playlist, timestamp and
                // state untouched.
                if (isCancelled())
                    return;
                // A file without a timestamp throws JSONException and ends as FAILED.
                timestamp = json.getLong("timestamp");
                playlist = read;
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                // Both kinds of failure leave the state FAILED and surface as IOException.
                throw failed(e);
            }
        }

        /** The list open read. */
        public Playlist readPlaylist(Context context) {
            // Null until an open completes; the context is not read.
            return playlist;
        }

        /** Saves the list given to the constructor, with the current time. */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // org.json drops a key whose value is null, so unset fields are left out, and the
                // optString fallbacks in fromJson read them back as null.
                JSONObject json = toJson(playlist).put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        private IOException failed(Exception e) {
            state = LoaderState.FAILED;
            // Wrapping keeps the callers' single IOException signature, with the JSONException
            // kept as the cause.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items)
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("shoutcastInfo", item.shoutcastInfo)
                        .put("trackType", item.trackType.name()));
            // The cursor is saved as is, so an empty list's -1 is restored as -1.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("source", playlist.source.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("author", playlist.author)
                    .put("year", playlist.year).put("album", playlist.album)
                    .put("artwork", playlist.artwork).put("description", playlist.description)
                    .put("link", playlist.link).put("genre", playlist.genre).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, trackType, source, both modes and currentIndex are required, and a missing
            // one throws JSONException; the other fields default to null.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null),
                        track.optString("title", null), track.optString("description", null),
                        AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                item.shoutcastInfo = track.optString("shoutcastInfo", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.author = json.optString("author", null);
            playlist.year = json.optString("year", null);
            playlist.album = json.optString("album", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.description = json.optString("description", null);
            playlist.link = json.optString("link", null);
            playlist.genre = json.optString("genre", null);
            return playlist;
        }
    }
}

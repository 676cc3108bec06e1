package com.priderex.bupeng.voicechat;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An audio screen's list of tracks, with its current track, play order and repeat mode. Made by
 * a PlaylistExpander, or read back from a file by a PlaylistLoader.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /** How the expansion of a playlist was started. */
    public enum ExpandTrigger
    {
        AUTOMATIC, MANUAL
    }

    /** Who moves to the next track: the user. */
    public enum AdvanceMode
    {
        MANUAL
    }

    /** The screen's playlist id, e.g. "Audio487557/playlist_920167_797311_487557". */
    public String id;
    public String name;
    /** The asset folder that asset tracks are relative to; null or "" for none. */
    public String folder;
    public String description;
    public String author;
    public String version;
    public String artwork;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** The item indices in shuffled play order; used while shuffleMode is SHUFFLE. */
    public List<Integer> playOrder;
    /** The class name of the screen that owns the playlist. */
    public String ownerClassName;
    /** The player's state, copied from the AudioService that plays the list. */
    public AudioService.State playbackState = AudioService.State.Stopped;
    /**
     * -1 means no current track. build sets 0 for a non-empty list, and fromJson takes the saved
     * value as it is.
     */
    private int currentIndex = -1;

    /**
     * @return Whether the screen's list holds a podcast feed, so it is expanded by its playlist
     *         manager rather than built at once.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        for (String type : context.getResources().getStringArray(typesArrayRes))
        {
            // One podcast entry among the types makes the whole list expandable.
            if (AudioItem.Type.of(type) == AudioItem.Type.PODCAST)
                return true;
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    /** @return The item at index, or null when there is none. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return The current index, -1 for none. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index)
    {
        // There is no range check. With an index outside the list, getCurrentItem returns null and
        // move treats it as having no current track.
        currentIndex = index;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /** @return The url of the item at index (its cache key), or null when there is none. */
    public String getUrl(int index)
    {
        final AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** @return The index of the same track (AudioItem.isSameTrack), or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < size(); i++)
        {
            // When a track appears more than once, the first match wins.
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    /** @return The index of the first item with this url, or -1. */
    public int indexOfUrl(String url)
    {
        for (int i = 0; i < size(); i++)
        {
            // A null url matches nothing, not even an item whose url is null.
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    /** @return Whether other is the same playlist (same id), though maybe another object. */
    public boolean isSameAs(Playlist other)
    {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** @return Whether o is this very object. */
    public boolean matches(Object o)
    {
        return this == o;
    }

    /** Moves to the previous track of the play order. */
    public void previous()
    {
        move(-1);
    }

    /** Moves to the next track of the play order. */
    public void advance(AdvanceMode mode)
    {
        move(1);
    }

    /** Makes a new play order. */
    public void shuffle()
    {
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        // Each call gives a new order from the default random source, and the current index stays
        // where it is.
        Collections.shuffle(order);
        playOrder = order;
    }

    /**
     * Moves the current index step places along the play order. With no current track, it moves
     * to the first track (forwards) or the last (backwards).
     */
    private void move(int step)
    {
        final int count = size();
        // An empty list keeps its current index as it is.
        if (count == 0)
            return;
        final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing order, or one made before items were added or removed, is remade first, so the
        // order always covers every index of the list.
        if (shuffled && (playOrder == null || playOrder.size() != count))
            shuffle();
        // In shuffle mode the position is where the current index sits in playOrder, and -1 when
        // it is not there.
        int position = shuffled ? playOrder.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
        // With no current track, forwards starts at the first position and backwards at the last.
        // For example, count 5 and step -1 give position 4.
        position = position < 0 ? (step > 0 ? 0 : count - 1) : position + step;
        if (position < 0 || position >= count)
        {
            // With repeat off the list stops at its ends; repeating one or all tracks wraps.
            if (repeatMode == RepeatMode.OFF)
                return;
            // For example, with count 5, position 5 wraps to 0 and -1 wraps to 4.
            position = (position + count) % count;
        }
        currentIndex = shuffled ? playOrder.get(position) : position;
    }

    /**
     * Makes a Playlist. On the activity side: new PlaylistExpander(context), the id, addTracks
     * and the modes, then build(). On a playlist manager's worker thread: new
     * PlaylistExpander(id, name), the metadata, then expand(...).build(), which reads the podcast
     * feeds and can be cancelled from another thread.
     */
    public static class PlaylistExpander
    {
        public String id;
        public String description;
        public String author;
        public String version;
        public String artwork;
        public ExpandTrigger expandTrigger;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The field is volatile so that a cancel from another thread is seen by the loops in add
         * and readFeed.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context)
        {
            // Leaves id and name null. The activity side then sets id through its field, and name
            // stays null.
            this(null, null);
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one item per entry of the four parallel arrays (resource ids). Used for lists
         * that hold no podcast feed, so nothing is read from the network here.
         */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types)
        {
            final Resources res = context.getResources();
            // readFeeds is false, so each podcast entry is kept as one item of type PODCAST.
            add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types), false);
            return this;
        }

        /**
         * Adds one item per entry of the four parallel arrays, but replaces each podcast feed by
         * its episodes. A feed that cannot be read adds nothing. Stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only a pending expander moves to running. A cancelled one stays cancelled, and add
            // then adds nothing.
            if (state == PlaylistLoader.LoadState.PENDING)
                state = PlaylistLoader.LoadState.RUNNING;
            add(files, titles, descriptions, types, true);
            // A cancel during add leaves the state CANCELLED rather than DONE.
            if (state == PlaylistLoader.LoadState.RUNNING)
                state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        public Playlist build()
        {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The folder is the id, so asset tracks are looked up under the folder named by the
            // playlist id.
            playlist.folder = id;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Copies the items, so later adds to this expander do not change the built playlist.
            playlist.items.addAll(items);
            // Starts on the first track. playOrder stays null, so move makes it on first use in
            // shuffle mode.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /** May be called from any thread while expand runs. */
        public void cancel()
        {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean readFeeds)
        {
            // The arrays are parallel: titles, descriptions and types must be at least as long as
            // files, or indexing them throws.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                final AudioItem.Type type = AudioItem.Type.of(types[i]);
                if (readFeeds && type == AudioItem.Type.PODCAST)
                    items.addAll(readFeed(files[i]));
                else
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
            }
        }

        /** @return One url item per episode enclosure of the RSS feed; none if it can't be read. */
        private List<AudioItem> readFeed(String feedUrl)
        {
            final List<AudioItem> episodes = new ArrayList<AudioItem>();
            try
            {
                final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Allows 15 seconds to connect and 15 seconds per read, so an unresponsive feed
                // cannot hold the worker thread indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream())
                {
                    final XmlPullParser parser = Xml.newPullParser();
                    // With a null encoding the parser takes the encoding from the XML itself.
                    parser.setInput(in, null);
                    String title = null, description = null, enclosure = null;
                    // The cancel check can stop the loop partway through a feed, and the episodes
                    // found so far are still returned.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
                    {
                        final String tag = parser.getName();
                        // Each item starts empty, so one episode's fields never carry into the
                        // next. At an item's end the episode is kept only if it had an enclosure
                        // url; its title and description may be null.
                        if (event == XmlPullParser.START_TAG && "item".equals(tag))
                            title = description = enclosure = null;
                        else if (event == XmlPullParser.START_TAG && "title".equals(tag))
                            title = parser.nextText();
                        else if (event == XmlPullParser.START_TAG && "description".equals(tag))
                            description = parser.nextText();
                        else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag))
                            enclosure = parser.getAttributeValue(null, "url");
                        else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosure != null)
                            episodes.add(new AudioItem(enclosure, title, description, AudioItem.Type.URL, null, null, null));
                    }
                }
                finally
                {
                    // Runs whether the read succeeds or throws.
                    connection.disconnect();
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                e.printStackTrace();
                // A feed that fails partway adds none of its episodes, including those read before
                // the error.
                episodes.clear();
            }
            return episodes;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of saving, and reads it
     * back. new PlaylistLoader() reads (load, then toPlaylist); new PlaylistLoader(playlist)
     * saves.
     */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to cancel a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file read or written was saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * saved playlist sets the failed state.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Only a pending loader goes on. A loader that is done, failed or cancelled returns at
            // once.
            if (!start())
                return;
            try
            {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename))
                {
                    final byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        bytes.write(buffer, 0, n);
                }
                // A cancel during the read leaves playlist and timestamp unchanged.
                if (isCancelled())
                    return;
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                playlist = fromJson(json);
                // This is read after fromJson, so a file without a timestamp fails the load with
                // playlist already set.
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // An IllegalArgumentException here comes from Type.valueOf on an unknown type
                // name.
                e.printStackTrace();
                state = LoadState.FAILED;
            }
            finally
            {
                finish();
            }
        }

        /** @return The playlist that load read. */
        public Playlist toPlaylist(Context context)
        {
            // Null before a load has read a file, or when the load stopped before fromJson
            // returned.
            return playlist;
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException
        {
            if (!start())
                return;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // Taken after the file is opened, so a file that cannot be opened leaves timestamp
                // unchanged.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                // Wrapped so callers handle only IOException. The file, already opened, is left
                // empty.
                throw new IOException(e);
            }
            finally
            {
                finish();
            }
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        private boolean start()
        {
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;
            return state == LoadState.RUNNING;
        }

        private void finish()
        {
            // A cancelled or failed state is kept rather than turned into DONE.
            if (state == LoadState.RUNNING)
                state = LoadState.DONE;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                // org.json leaves a null value out of the object, and fromJson's optString then
                // gives null back, so null fields round-trip.
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            // Modes, play order and playback state are not saved, so a loaded playlist starts
            // SEQUENTIAL, OFF and Stopped.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("version", playlist.version).put("artwork", playlist.artwork)
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            final Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.version = json.optString("version", null);
            playlist.artwork = json.optString("artwork", null);
            // getInt throws when currentIndex is missing, and the value is taken unchecked.
            playlist.currentIndex = json.getInt("currentIndex");
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
            {
                final JSONObject item = items.getJSONObject(i);
                playlist.items.add(new AudioItem(item.optString("url", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")),
                        item.optString("album", null), item.optString("artist", null), item.optString("year", null)));
            }
            return playlist;
        }
    }
}

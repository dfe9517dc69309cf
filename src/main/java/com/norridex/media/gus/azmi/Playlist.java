package com.norridex.media.gus.azmi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of an audio screen, with the current track and the shuffle and repeat modes. A
 * screen builds it from its four resource arrays (files, titles, descriptions, types) with a
 * {@link PlaylistBuilder}; its playlist manager expands the playlist and podcast URLs among the
 * tracks over HTTP, and saves and loads it with a {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: building the playlist expands its playlist and podcast URLs. */
    public enum ExpansionMode { AUTOMATIC }

    /** Why the playlist moves on: a user's tap (MANUAL), or the end of a track (AUTOMATIC). */
    public enum TriggerReason { MANUAL, AUTOMATIC }

    /** Where the playlist comes from: the screen's asset folder. */
    public String id;
    /** The folder of the asset tracks; the same as the id. */
    public String folder;
    public String title;
    public String description;
    public String artworkUrl;
    public String author;
    public String category;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player does with this playlist, as a screen last saw it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** When the tracks were built (ms); a saved playlist keeps it, so a file's age is its tracks'. */
    long timestamp;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The play order while shuffled (item indexes), or null for the list order. */
    private int[] order;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = new ArrayList<>(items);
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether a screen's tracks include a playlist or podcast URL, so that its playlist is
     * expanded by its playlist manager.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromString(types[i], files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. The
     * comparisons keep no state between calls, so there is nothing to reset.
     */
    public static void resetComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null for an index out of range. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of the current track, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Makes the track at index current; an index out of range leaves it as it is. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end of a track (AUTOMATIC) with repeat
     * ONE_TRACK it stays on the track. Past the last track it goes back to the first with repeat
     * ALL_TRACKS, and otherwise stays.
     * @return whether there is a track to play
     */
    public boolean next(TriggerReason reason) {
        if (reason != TriggerReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return moveBy(1);
    }

    /**
     * Moves to the previous track of the play order; before the first it goes to the last with
     * repeat ALL_TRACKS, and otherwise stays.
     * @return whether the current track changed
     */
    public boolean previous() {
        return moveBy(-1);
    }

    private boolean moveBy(int step) {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        int position = positionOf(currentIndex) + step;
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = position < 0 ? items.size() - 1 : 0;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        return true;
    }

    /** The position of an item in the play order (-1 for none). */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, new Random());
        order = new int[items.size()];
        int position = 0;
        if (isValidIndex(currentIndex)) {
            order[position++] = currentIndex;
        }
        for (int index : rest) {
            order[position++] = index;
        }
    }

    /** Whether the other playlist comes from the same source (the same screen). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Whether the other playlist has the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return Arrays.equals(playOrder(), other.playOrder());
    }

    /** The shuffled play order, or null for the list order. */
    private int[] playOrder() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order : null;
    }

    /** Whether the object is a playlist from the same source, on the same track, in the same order. */
    public boolean isEqualTo(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        return isSamePlaylist(other) && currentIndex == other.currentIndex && hasSameOrder(other);
    }

    /**
     * Builds a playlist. A screen builds it from its resource arrays (constructor with a Context);
     * a playlist manager rebuilds one with its id and title and the arrays' strings, and building
     * then expands each playlist and podcast URL over HTTP. The manager cancels a build from
     * another thread.
     */
    public static class PlaylistBuilder {

        /** The namespace of the podcast tags (itunes:author, itunes:image, itunes:category). */
        static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /** How long a connection or a read may wait for the server (ms). */
        static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public String description;
        public String artworkUrl;
        public String author;
        public String category;
        public String ownerClassName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean channelRead;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of a screen's four resource arrays. */
        public PlaylistBuilder addTracks(Context context, int filesArrayRes, int titlesArrayRes,
                                         int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes), resources.getStringArray(typesArrayRes));
        }

        /** Adds one track for each file; a missing title, description or type is left empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                String type = i < types.length ? types[i] : null;
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null, TrackType.fromString(type, files[i])));
            }
            return this;
        }

        /**
         * The playlist, with each playlist and podcast URL replaced by the tracks it lists.
         * @return null when an expansion fails or the build is cancelled
         */
        public Playlist build() {
            started = true;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (AudioItem track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    if (expansionMode == ExpansionMode.AUTOMATIC && track.trackType.isExpandable()) {
                        items.addAll(expand(track));
                    } else {
                        items.add(track);
                    }
                }
                Playlist playlist = new Playlist(id, items);
                playlist.title = title;
                playlist.description = description;
                playlist.artworkUrl = artworkUrl;
                playlist.author = author;
                playlist.category = category;
                playlist.ownerClassName = ownerClassName;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                playlist.timestamp = System.currentTimeMillis();
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        /** Whether the build has not started yet. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a build: it returns null after the track being fetched. */
        public void cancel() {
            cancelled = true;
        }

        /** The tracks that a playlist (m3u, pls) or podcast (RSS) URL lists. */
        private List<AudioItem> expand(AudioItem track) throws IOException, XmlPullParserException {
            byte[] body = fetch(track.uri);
            if (track.trackType == TrackType.PODCAST) {
                return readPodcast(body);
            }
            String text = new String(body, "UTF-8");
            return text.trim().toLowerCase().startsWith("[playlist]") ? readPls(track, text) : readM3u(track, text);
        }

        private static byte[] fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        /**
         * An entry with a length of -1 or none is a live stream, one with a length a remote file.
         * Entries without a title take the playlist track's title.
         */
        private static AudioItem entry(AudioItem track, String file, String title, String length) throws IOException {
            boolean stream = length == null || length.trim().startsWith("-");
            return new AudioItem(new URL(new URL(track.uri), file.trim()).toString(),
                    title != null && title.trim().length() > 0 ? title.trim() : track.title, track.description,
                    stream ? TrackType.LIVE_STREAM : TrackType.REMOTE);
        }

        /** #EXTINF:length,title lines name the file line that follows them. */
        private static List<AudioItem> readM3u(AudioItem track, String text) throws IOException {
            List<AudioItem> items = new ArrayList<>();
            String length = null;
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    int comma = line.indexOf(',');
                    String info = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    length = info.trim().split("\\s")[0];
                    title = comma < 0 ? null : line.substring(comma + 1);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(entry(track, line, title, length));
                    length = null;
                    title = null;
                }
            }
            return items;
        }

        /** FileN, TitleN and LengthN keys, in the order of N. */
        private static List<AudioItem> readPls(AudioItem track, String text) throws IOException {
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            Pattern key = Pattern.compile("(?i)(file|title|length)(\\d+)\\s*=(.*)");
            for (String line : text.split("\r?\n")) {
                Matcher m = key.matcher(line.trim());
                if (m.matches()) {
                    Integer n = Integer.valueOf(m.group(2));
                    if (!entries.containsKey(n)) {
                        entries.put(n, new String[3]);
                    }
                    String name = m.group(1).toLowerCase();
                    entries.get(n)["file".equals(name) ? 0 : "title".equals(name) ? 1 : 2] = m.group(3);
                }
            }
            List<AudioItem> items = new ArrayList<>();
            for (String[] e : entries.values()) {
                if (e[0] != null) {
                    items.add(entry(track, e[0], e[1], e[2]));
                }
            }
            return items;
        }

        /**
         * Each item's enclosure is a remote track, with the item's title, description, author
         * (artist), year, and the channel's title as album. The first feed's channel title,
         * description, artwork, author and category become the playlist's, where the feed has them.
         */
        private List<AudioItem> readPodcast(byte[] body) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(body), null);
            List<AudioItem> items = new ArrayList<>();
            List<String> path = new ArrayList<>();
            String[] channel = new String[5];
            String[] item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    path.remove(path.size() - 1);
                    if ("item".equals(parser.getName()) && "".equals(parser.getNamespace()) && item != null && item[0] != null) {
                        AudioItem audioItem = new AudioItem(item[0], item[1], item[2], TrackType.REMOTE);
                        audioItem.artist = item[3] != null ? item[3] : channel[3];
                        audioItem.album = channel[0];
                        audioItem.year = item[4];
                        items.add(audioItem);
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = (ITUNES.equals(parser.getNamespace()) ? "itunes:" : "") + parser.getName();
                String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                if ("item".equals(name)) {
                    item = new String[5];
                } else if ("item".equals(parent) && item != null) {
                    if ("enclosure".equals(name)) {
                        item[0] = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name) || "description".equals(name)
                            || "itunes:author".equals(name) || "pubDate".equals(name)) {
                        String text = parser.nextText().trim();
                        if ("pubDate".equals(name)) {
                            Matcher year = Pattern.compile("\\b(\\d{4})\\b").matcher(text);
                            item[4] = year.find() ? year.group(1) : null;
                        } else {
                            item["title".equals(name) ? 1 : "description".equals(name) ? 2 : 3] = text;
                        }
                        continue;
                    }
                } else if ("channel".equals(parent)) {
                    if ("title".equals(name) || "description".equals(name) || "itunes:author".equals(name)
                            || "category".equals(name)) {
                        int at = "title".equals(name) ? 0 : "description".equals(name) ? 1
                                : "itunes:author".equals(name) ? 3 : 4;
                        channel[at] = parser.nextText().trim();
                        continue;
                    } else if ("itunes:image".equals(name)) {
                        channel[2] = parser.getAttributeValue(null, "href");
                    } else if ("itunes:category".equals(name) && channel[4] == null) {
                        channel[4] = parser.getAttributeValue(null, "text");
                    }
                } else if ("image".equals(parent) && "url".equals(name) && channel[2] == null) {
                    channel[2] = parser.nextText().trim();
                    continue;
                }
                path.add(name);
            }
            if (!channelRead) {
                channelRead = true;
                title = channel[0] != null ? channel[0] : title;
                description = channel[1] != null ? channel[1] : description;
                artworkUrl = channel[2] != null ? channel[2] : artworkUrl;
                author = channel[3] != null ? channel[3] : author;
                category = channel[4] != null ? channel[4] : category;
            }
            return items;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist file (JSON in the app's files folder), with the time its tracks
     * were built. A playlist manager cancels a read from another thread through {@link #state}.
     */
    public static class PlaylistFile {

        public enum CancelState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile CancelState state = CancelState.PENDING;
        /** When the playlist's tracks were built (ms). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        /**
         * Reads the file; a cancel leaves it unread.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is no playlist file
         */
        public void load(Context context, String filename) throws IOException {
            if (state == CancelState.CANCELLED) {
                return;
            }
            state = CancelState.RUNNING;
            try {
                String text = new String(readAll(context.openFileInput(filename)), "UTF-8");
                if (state == CancelState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), items);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.artworkUrl = json.optString("artworkUrl", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.setCurrentIndex(json.getInt("currentIndex"));
                p.timestamp = timestamp = json.getLong("timestamp");
                playlist = p;
                if (state != CancelState.CANCELLED) {
                    state = CancelState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = CancelState.FAILED;
                throw new IOException(filename + " is no playlist file", e);
            } catch (IOException e) {
                state = CancelState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist to the file. A save runs to its end, cancelled or not. */
        public void save(Context context, String filename) throws IOException {
            state = CancelState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.trackType.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("artworkUrl", playlist.artworkUrl).put("author", playlist.author)
                        .put("category", playlist.category).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = CancelState.DONE;
            } catch (JSONException e) {
                state = CancelState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = CancelState.FAILED;
                throw e;
            }
        }

        /** Whether no read or write has started yet. */
        public boolean isPending() {
            return state == CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        public boolean isFailed() {
            return state == CancelState.FAILED;
        }

        /** The playlist read, or the one given to write. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }
    }
}

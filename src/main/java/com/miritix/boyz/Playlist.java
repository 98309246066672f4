/*
 * Keeps a playlist's tracks in display order, with a cursor (currentIndex, an item index that is
 * -1 until set) and an order array that serves as the play sequence in SHUFFLE mode. previous and
 * advance walk the play sequence and move the cursor; AudioService calls them and then prepares
 * getCurrentItem. The constructor is private, so instances come only from PlaylistExpander, which
 * builds them from resource arrays and fetched PLS, M3U and RSS entries, and from PlaylistLoader,
 * which saves and restores them as JSON in app-private files.
 */
package com.miritix.boyz;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks in display order, with a cursor and a play order for shuffling.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationMode { AUTOMATIC }

    public enum AdvanceSource { MANUAL, AUTOMATIC }

    public String id, name, folder, ownerClassName;
    public CreationMode creationMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * AudioService writes this whenever its own state changes or it adopts the list.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String defaultArtist, defaultAlbum, defaultImage, defaultGenre;

    private final List<AudioItem> items;
    /**
     * A permutation of item indices. It holds the identity order until shuffle replaces it, and is
     * read only in SHUFFLE mode.
     */
    private int[] order;
    /**
     * Changed only by setCurrentIndex, which accepts valid indices only, and by previous and
     * advance.
     */
    private int currentIndex = -1;
    /**
     * Creation time in ms; PlaylistLoader saves it and restores it, so the list's age survives a
     * reload.
     */
    private long created;

    private Playlist(List<AudioItem> items, long created) {
        this.items = items;
        this.created = created;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** Null for an invalid index: callers pass raw menu item ids. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // An invalid index is ignored and the cursor stays where it was.
        if (isValidIndex(i))
            currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == item)
                return i;
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    public String getTrackUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A list without an id never counts as the same, not even as itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matches(Object o) {
        return this == o;
    }

    public boolean hasSameOrder(Playlist o) {
        if (o == this)
            return true;
        if (o == null || o.size() != size())
            return false;
        // Sequential lists are compared in display order, and shuffled lists in their own shuffled
        // order, item by item through uri and source.
        int[] mine = playOrder(), theirs = o.playOrder();
        for (int i = 0; i < mine.length; i++)
            if (!AudioItem.areSame(items.get(mine[i]), o.items.get(theirs[i])))
                return false;
        return true;
    }

    /** A new random play order; display order and cursor stay. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            shuffled.add(i);
        // Uses Collections' default random source. The cursor is untouched, so the current item
        // keeps playing and the next track comes from wherever it now sits in the new order.
        Collections.shuffle(shuffled);
        int[] newOrder = new int[shuffled.size()];
        for (int i = 0; i < newOrder.length; i++)
            newOrder[i] = shuffled.get(i);
        order = newOrder;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return order;
        // In SEQUENTIAL a fresh identity array is built on each call, and the stored shuffle order
        // is kept for a later switch back to SHUFFLE.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++)
            sequential[i] = i;
        return sequential;
    }

    private int playPosition(int[] playOrder) {
        // Returns the cursor's position within the sequence, or -1 when the cursor is unset.
        for (int p = 0; p < playOrder.length; p++)
            if (playOrder[p] == currentIndex)
                return p;
        return -1;
    }

    /** One step back in play order, wrapping at the start. */
    public boolean previous() {
        int[] playOrder = playOrder();
        if (playOrder.length == 0)
            return false;
        int p = playPosition(playOrder);
        // p <= 0 covers both the first position and an unset cursor: with 4 sequential items,
        // cursor 0 or unset goes to item 3, and cursor 2 goes to 1.
        currentIndex = playOrder[p <= 0 ? playOrder.length - 1 : p - 1];
        return true;
    }

    /**
     * One step on in play order. MANUAL wraps; AUTOMATIC (end of a track) follows the repeat mode and
     * returns false at the end of the list when repeat is off.
     */
    public boolean advance(AdvanceSource source) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0)
            return false;
        int p = playPosition(playOrder);
        // An unset cursor moves to the first item of the sequence, whatever the source or repeat
        // mode.
        if (p < 0) {
            currentIndex = playOrder[0];
            return true;
        }
        // ONE_TRACK keeps the cursor, so the caller replays the same item; a MANUAL skip ignores
        // ONE_TRACK.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        if (p + 1 < playOrder.length) {
            currentIndex = playOrder[p + 1];
            return true;
        }
        // Example with 3 sequential items and the cursor on 2: MANUAL goes to 0, AUTOMATIC with
        // ALL_TRACKS goes to 0, and AUTOMATIC with OFF returns false and leaves the cursor on 2.
        if (source == AdvanceSource.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
            return true;
        }
        return false;
    }

    /** True when a track type asks for a fetch (playlist or podcast), so the manager must expand. */
    public static boolean isExpandable(Context c, int typesRes, int filesRes) {
        for (String type : c.getResources().getStringArray(typesRes))
            if (TYPE_PLAYLIST.equalsIgnoreCase(type.trim()) || TYPE_PODCAST.equalsIgnoreCase(type.trim()))
                return true;
        return false;
    }

    /** Called before lists are compared; there is nothing to prepare. */
    public static void prepare() {
    }

    /**
     * Values expected in the types resource arrays; an entry of any other type produces no item.
     */
    static final String TYPE_ASSET = "asset", TYPE_FILE = "file", TYPE_STREAM = "stream",
            TYPE_PLAYLIST = "playlist", TYPE_PODCAST = "podcast";

    /**
     * Builds a playlist from the screens' resource arrays (no network) or, on a manager's worker thread,
     * by expanding playlist and podcast entries over HTTP.
     */
    public static class PlaylistExpander {
        /**
         * Public settings copied into the Playlist by build(); name is set only through the
         * two-argument constructor.
         */
        public String listId, ownerClassName;
        public CreationMode creationMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String defaultArtist, defaultAlbum, defaultImage, defaultGenre;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel and the status queries come from other threads while expand runs
         * on a worker thread.
         */
        private volatile boolean started, running, cancelled;
        /**
         * Set by expand and read by build.
         */
        private boolean failed;

        public PlaylistExpander(Context c) {
        }

        public PlaylistExpander(String id, String name) {
            this.listId = id;
            this.name = name;
        }

        public PlaylistExpander addFromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = c.getResources().getStringArray(filesRes);
            String[] titles = c.getResources().getStringArray(titlesRes);
            String[] descriptions = c.getResources().getStringArray(descriptionsRes);
            String[] types = c.getResources().getStringArray(typesRes);
            // The files array sets the count; shorter parallel arrays fall back through at, and an
            // entry without a recognised type is dropped. Items added here do not get the default
            // artist and album that expand fills in.
            for (int i = 0; i < files.length; i++) {
                AudioItem item = plainItem(files[i], at(titles, i), at(descriptions, i), at(types, i));
                if (item != null)
                    items.add(item);
            }
            return this;
        }

        /**
         * Adds the plain entries and fetches the playlist and podcast ones. The result is null from
         * build() when every fetched entry failed.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            int fetches = 0, fetched = 0;
            try {
                // Cancellation is checked before each entry; items added so far stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = at(types, i).trim();
                    if (TYPE_PLAYLIST.equalsIgnoreCase(type) || TYPE_PODCAST.equalsIgnoreCase(type)) {
                        fetches++;
                        try {
                            String body = fetch(files[i]);
                            List<AudioItem> found = TYPE_PLAYLIST.equalsIgnoreCase(type)
                                    ? parsePlaylist(files[i], body, at(titles, i), at(descriptions, i))
                                    : parsePodcast(body);
                            for (AudioItem item : found)
                                fillDefaults(item);
                            items.addAll(found);
                            fetched++;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        }
                    } else {
                        AudioItem item = plainItem(files[i], at(titles, i), at(descriptions, i), type);
                        if (item != null)
                            items.add(fillDefaults(item));
                    }
                }
                // Example: with two fetched entries, one success leaves failed false, while two
                // failures make build return null even when plain items exist. A cancelled fetch
                // ends in InterruptedIOException and counts as a failure.
                failed = fetches > 0 && fetched == 0;
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            if (failed)
                return null;
            // The items are copied, so later additions to the expander do not change a built list;
            // its cursor starts at -1.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items), System.currentTimeMillis());
            playlist.id = listId;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.defaultArtist = defaultArtist;
            playlist.defaultAlbum = defaultAlbum;
            playlist.defaultImage = defaultImage;
            playlist.defaultGenre = defaultGenre;
            // A SHUFFLE list gets its random order at build time.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private static String at(String[] values, int i) {
            // A missing trailing value reads as "".
            return i < values.length ? values[i] : "";
        }

        private AudioItem fillDefaults(AudioItem item) {
            // Only null or empty fields take the defaults, which may themselves be null.
            if (item.artist == null || item.artist.isEmpty())
                item.artist = defaultArtist;
            if (item.album == null || item.album.isEmpty())
                item.album = defaultAlbum;
            return item;
        }

        private static AudioItem plainItem(String file, String title, String description, String type) {
            type = type.trim();
            AudioItem.Source source = TYPE_ASSET.equalsIgnoreCase(type) ? AudioItem.Source.ASSET
                    : TYPE_FILE.equalsIgnoreCase(type) ? AudioItem.Source.FILE
                    : TYPE_STREAM.equalsIgnoreCase(type) ? AudioItem.Source.STREAM : null;
            // An unknown type gives null, and every caller drops that entry.
            return source != null ? new AudioItem(title, description, file, source) : null;
        }

        /** GETs the url; stops between reads once cancelled. */
        private String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits at most 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // Only codes of 400 and above fail here; the body of any lower code is read.
                if (connection.getResponseCode() >= 400)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read returns, so a blocked read still waits out its
                    // timeout before cancellation takes effect.
                    if (cancelled)
                        throw new InterruptedIOException("cancelled");
                    body.write(buffer, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Case-insensitive key, number and value: "File2=stream.mp3" gives "File", "2" and
         * "stream.mp3".
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)^(File|Title)(\\d+)=(.*)$");

        /**
         * PLS (FileN / TitleN) or M3U (#EXTINF titles): one live stream per entry, titled by the
         * playlist or else by the resource title.
         */
        static List<AudioItem> parsePlaylist(String playlistUrl, String body, String title, String description)
                throws IOException {
            List<AudioItem> found = new ArrayList<AudioItem>();
            // Each entry is resolved against the playlist's own URL, so a relative entry points
            // next to the playlist and an absolute one is kept as it is.
            URL base = new URL(playlistUrl);
            // A "[playlist]" header anywhere in the body, in any case, selects PLS; any other body
            // is read as M3U.
            if (body.toLowerCase(Locale.ROOT).contains("[playlist]")) {
                // TreeMap keeps the entries in numeric order of N, so File10 comes after File2,
                // and a repeated number keeps its last value.
                Map<Integer, String> files = new TreeMap<Integer, String>(), titles = new TreeMap<Integer, String>();
                for (String line : body.split("\\r?\\n")) {
                    Matcher pls = PLS_LINE.matcher(line.trim());
                    if (pls.matches())
                        ("file".equalsIgnoreCase(pls.group(1)) ? files : titles)
                                .put(Integer.valueOf(pls.group(2)), pls.group(3).trim());
                }
                // A file without a matching TitleN gets the resource title; a title without a file
                // is dropped.
                for (Map.Entry<Integer, String> file : files.entrySet())
                    found.add(new AudioItem(orElse(titles.get(file.getKey()), title), description,
                            new URL(base, file.getValue()).toString(), AudioItem.Source.STREAM));
            } else {
                String pendingTitle = null;
                for (String line : body.split("\\r?\\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma: "#EXTINF:-1,Morning Show"
                        // gives "Morning Show". It applies only to the next uri line.
                        pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        found.add(new AudioItem(orElse(pendingTitle, title), description,
                                new URL(base, line).toString(), AudioItem.Source.STREAM));
                        pendingTitle = null;
                    }
                }
            }
            return found;
        }

        private static String orElse(String value, String fallback) {
            return value != null && !value.isEmpty() ? value : fallback;
        }

        /** RSS: one downloadable file per item with an enclosure url. */
        static List<AudioItem> parsePodcast(String body) throws IOException, XmlPullParserException {
            List<AudioItem> found = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            AudioItem item = null;
            // item is non-null only between an item's start and end tags, so channel-level title
            // and description are ignored.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag))
                        item = new AudioItem(null, null, null, AudioItem.Source.FILE);
                    else if (item != null && "title".equals(tag))
                        item.title = readText(parser);
                    else if (item != null && "description".equals(tag))
                        item.description = readText(parser);
                    else if (item != null && "enclosure".equals(tag))
                        item.uri = parser.getAttributeValue(null, "url");
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    // Items without an enclosure url are dropped.
                    if (item != null && item.uri != null && !item.uri.isEmpty())
                        found.add(item);
                    item = null;
                }
            }
            return found;
        }

        /** The text inside the current element, skipping any nested tags. */
        private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // depth starts at 1 for the element already opened:
            // "<description>a<b>c</b>d</description>" gives "acd".
            for (int depth = 1; depth > 0; ) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT)
                    text.append(parser.getText());
                else if (event == XmlPullParser.START_TAG)
                    depth++;
                else if (event == XmlPullParser.END_TAG)
                    depth--;
                else if (event == XmlPullParser.END_DOCUMENT)
                    break;
            }
            return text.toString().trim();
        }
    }

    /**
     * Saves a playlist as a JSON file in app-private storage, and loads it back. The file keeps the
     * list's creation time, which the managers use to judge its age.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelReason { CANCELLED }

        /**
         * Volatile because another thread sets it to cancel a running load or save; any non-null
         * value counts as cancelled.
         */
        public volatile LoaderCancelReason cancelReason;
        /**
         * The list's creation time, set after a successful load or save.
         */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean loading, saving;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public Playlist toPlaylist(Context c) {
            // Null until a successful load unless a playlist was passed to the constructor.
            return playlist;
        }

        /** FileNotFoundException when the file is missing, IOException when it cannot be read. */
        public void load(Context c, String fileName) throws IOException {
            loading = true;
            failed = false;
            try {
                InputStream in = c.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    // A cancelled load returns without setting playlist or failed; the finally
                    // block still clears loading.
                    if (isCancelled())
                        return;
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "title"), text(o, "description"), text(o, "uri"),
                            AudioItem.Source.valueOf(o.getString("source")));
                    item.album = text(o, "album");
                    item.artist = text(o, "artist");
                    item.year = text(o, "year");
                    items.add(item);
                }
                // The creation time comes from the file, not the clock.
                Playlist p = new Playlist(items, json.getLong("created"));
                p.id = text(json, "id");
                p.name = text(json, "name");
                p.ownerClassName = text(json, "ownerClassName");
                p.folder = text(json, "folder");
                String creationMode = text(json, "creationMode");
                p.creationMode = creationMode != null ? CreationMode.valueOf(creationMode) : null;
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.defaultArtist = text(json, "defaultArtist");
                p.defaultAlbum = text(json, "defaultAlbum");
                p.defaultImage = text(json, "defaultImage");
                p.defaultGenre = text(json, "defaultGenre");
                // The shuffle order is not saved, so a reloaded SHUFFLE list gets a new random
                // order, and its cursor starts at -1.
                if (p.shuffleMode == ShuffleMode.SHUFFLE)
                    p.shuffle();
                timestamp = p.created;
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("malformed playlist " + fileName, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                loading = false;
            }
        }

        /** Writes the file, keeping the list's own creation time. */
        public void save(Context c, String fileName) throws IOException {
            saving = true;
            failed = false;
            try {
                Playlist p = playlist;
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                // Needs a playlist from the constructor or from an earlier load, and every item
                // needs a source.
                for (AudioItem item : p.items) {
                    // Cancellation returns before the file is opened, so an existing file is left
                    // unchanged.
                    if (isCancelled())
                        return;
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("uri", item.uri).put("source", item.source.name()));
                }
                // org.json drops a key whose value is null, and text() on load turns a missing key
                // back into null.
                json.put("id", p.id).put("name", p.name).put("ownerClassName", p.ownerClassName)
                        .put("folder", p.folder)
                        .put("creationMode", p.creationMode != null ? p.creationMode.name() : null)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("defaultArtist", p.defaultArtist).put("defaultAlbum", p.defaultAlbum)
                        .put("defaultImage", p.defaultImage).put("defaultGenre", p.defaultGenre)
                        .put("created", p.created).put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = p.created;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("cannot write playlist " + fileName, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                saving = false;
            }
        }

        private static String text(JSONObject o, String key) {
            // isNull is true for a missing key as well as a JSON null, so both come back as Java
            // null; any other value is returned as a string by optString.
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}

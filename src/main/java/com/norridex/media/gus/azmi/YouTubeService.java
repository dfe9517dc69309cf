/*
 * Fetches a channel's Atom feed and stores its entries as feed rows, on the IntentService worker
 * thread. load turns the XML into one ContentValues per entry. onHandleIntent then updates or
 * inserts each row by channel and video id, and in the same loop builds the clause for the
 * optional delete of the channel's rows that the feed no longer lists. The two broadcasts bracket
 * this work.
 */
package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a YouTube channel feed (extras URL, CHANNEL_ID, REMOVE_ITEMS_NOT_IN_FEED) into the
 * FeedContract feed table under that channel. Broadcasts FEED_STARTING, then FEED_PROCESSED, each
 * with the URL; FEED_PROCESSED also comes when the feed can't be had, the stored items then stay.
 */
public class YouTubeService extends IntentService {
    private static final String TAG = "YouTubeService";
    // Element namespaces of the feed, each followed by a space as the parser's names are joined.
    private static final String ATOM = "http://www.w3.org/2005/Atom ";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015 ";
    private static final String MEDIA = "http://search.yahoo.com/mrss/ ";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Without a CHANNEL_ID extra the id is -1, and rows are then written and matched under -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        broadcast("com.norridex.media.gus.azmi.intent.action.FEED_STARTING", url);
        try {
            List<ContentValues> items = load(url);
            ContentResolver cr = getContentResolver();
            String now = DateUtils.now();
            // The channel's rows whose video is not in the feed: the channel id, then the feed's video ids.
            List<String> notInFeedArgs = new ArrayList<String>();
            notInFeedArgs.add(Long.toString(channelId));
            StringBuilder notInFeed = new StringBuilder("channel_id = ? AND video_id NOT IN (");
            for (ContentValues values : items) {
                values.put("channel_id", channelId);
                values.put("last_update", now);
                String videoId = values.getAsString("video_id");
                // Update first, and insert only when no row of this channel has the video id, so
                // loading a feed again refreshes its rows instead of doubling them.
                if (cr.update(FeedContract.Feed.CONTENT_URI, values, "channel_id = ? AND video_id = ?",
                        new String[] {Long.toString(channelId), videoId}) == 0) {
                    cr.insert(FeedContract.Feed.CONTENT_URI, values);
                }
                // The arguments already hold the channel id, so the first video gets a bare ? and
                // each later one gets a comma first: videos a and b give NOT IN (?, ?) with the
                // arguments channel id, a, b.
                notInFeed.append(notInFeedArgs.size() > 1 ? ", ?" : "?");
                notInFeedArgs.add(videoId);
            }
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                cr.delete(FeedContract.Feed.CONTENT_URI, notInFeed.append(")").toString(), notInFeedArgs.toArray(new String[0]));
            }
        } catch (IOException | XmlPullParserException e) {
            // A failed fetch or parse throws before any row is written or deleted, so the stored
            // items stay as they were.
            Log.w(TAG, "Feed not loaded: " + url, e);
        }
        // This sits outside the try, so it follows a logged failure as well as a success.
        broadcast("com.norridex.media.gus.azmi.intent.action.FEED_PROCESSED", url);
    }

    private void broadcast(String action, String url) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }

    /** The feed's entries: video_id, title, description, pubdate and thumb of each. */
    private static List<ContentValues> load(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status but 200 ends the load as an IOException before anything is parsed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            List<ContentValues> items = new ArrayList<ContentValues>();
            ContentValues entry = null;
            // entry is non-null only between an Atom entry start tag and its end, so the feed's
            // own title and other elements outside entries are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // The name is the namespace URI, a space and the local name, compared with the
                    // constants, which already end in a space.
                    String name = parser.getNamespace() + " " + parser.getName();
                    if (name.equals(ATOM + "entry")) {
                        entry = new ContentValues();
                    } else if (entry == null) {
                        continue;
                    } else if (name.equals(YT + "videoId")) {
                        entry.put("video_id", parser.nextText());
                    } else if (name.equals(ATOM + "title")) {
                        entry.put("title", parser.nextText());
                    } else if (name.equals(ATOM + "published")) {
                        entry.put("pubdate", parser.nextText());
                    } else if (name.equals(MEDIA + "description")) {
                        entry.put("description", parser.nextText());
                    } else if (name.equals(MEDIA + "thumbnail")) {
                        // The thumbnail's URL comes from its url attribute, not its text; with
                        // several thumbnails the last one read wins.
                        entry.put("thumb", parser.getAttributeValue(null, "url"));
                    }
                } else if (event == XmlPullParser.END_TAG && entry != null && parser.getName().equals("entry")) {
                    if (entry.getAsString("video_id") != null) {
                        items.add(entry);
                    }
                    entry = null;
                }
            }
            return items;
        } finally {
            connection.disconnect();
        }
    }
}

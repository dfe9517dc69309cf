package com.norridex.media.gus.azmi;

import android.net.Uri;

/**
 * The YouTube feed store (FeedProvider): a channel table (_id, title, link, last_update) and a
 * feed table of its videos (_id, channel_id, title, video_id, description, pubdate, thumb,
 * last_update). A URI with an id appended names one row.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.norridex.media.gus.azmi.feed";

    public static final class Channel {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channel");
    }

    public static final class Feed {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feed");
    }
}

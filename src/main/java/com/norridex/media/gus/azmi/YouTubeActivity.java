package com.norridex.media.gus.azmi;

/** The YouTube screen: the channel feed at R.string.youtube_feed_url, laid out as its resources say. */
public class YouTubeActivity extends YouTubeActivityBase {

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected int getLayoutType() {
        return getResources().getInteger(R.integer.youtube_layout_type);
    }

    @Override
    protected int getColumnCount() {
        return getResources().getInteger(R.integer.youtube_column_count);
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new FeedAdapter(this);
    }

    @Override
    protected void onFeedLoadStopped() {
        // The list follows the stored items by itself (the provider notifies the cursor loader).
    }

    @Override
    protected void clearStoredFeed() {
        getContentResolver().delete(FeedContract.Feed.CONTENT_URI,
                "channel_id IN (SELECT _id FROM channel WHERE link = ?)", new String[] {getFeedUrl()});
    }
}

/*
 * An abstract Android activity that lists a channel's cached videos in a RecyclerView and keeps
 * them fresh through a background YouTubeService, showing progress on the action bar's refresh
 * item. loadFeed registers the feed URL as a channel through the content resolver and reads its
 * last_update. It starts the service when the refresh is forced, the channel has never been
 * updated, or five minutes have passed. Broadcasts naming the same URL switch the progress view,
 * and the completion broadcast stores a new last_update. A CursorLoader with id 1 feeds that
 * channel's rows into the adapter. Subclasses supply the URL, layout type, column count, adapter
 * and two hooks.
 */
package com.norridex.media.gus.azmi;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoActivity implements LoaderManager.LoaderCallbacks {
    /** This screen's feed, set in onCreate; both receivers compare broadcasts against it. */
    private String feedUrl;
    /**
     * -1 marks the theme as not yet resolved; onCreate looks it up only while it still holds -1.
     */
    int themeId = -1;
    /**
     * Stays -1 until loadFeed finds the channel row; onCreateLoader filters by it, so it must be
     * set before the loader is created.
     */
    private long channelId = -1;
    private MenuItem refreshMenuItem;
    /**
     * Records a showProgress call made before the options menu existed, so onCreateOptionsMenu can
     * apply it later.
     */
    private boolean progressPending;

    private YouTubeStartReceiver startReceiver;
    private YouTubeResponseReceiver responseReceiver;
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                showProgress();
            }
        }
    }

    protected abstract String getFeedUrl();

    public final void loadFeed(boolean forceRefresh) {
        // A non-null responseReceiver means a refresh is already in flight. This is why onCreate
        // and then onResume both calling loadFeed(false) start the service at most once.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {

            // Trigger the Service only if more than 5 minutes passed since the last refresh for this channel (or otherwise forced).
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link",  feedUrl);
            Uri channelUri = cr.insert(FeedContract.Channel.CONTENT_URI, values);

            // Query ongoing channel.
            boolean shouldRefresh = false;
            String now = DateUtils.now();
            Cursor cursor = cr.query(channelUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The channel id comes from the URI returned by insert, not from a cursor column.
                channelId = ContentUris.parseId(channelUri);
                if (forceRefresh) {
                    shouldRefresh = true;
                } else {
                    // Refresh only if the diff between now and the last refresh date exceeds 5 minutes.
                    String strLastRefresh = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    if (strLastRefresh != null && !strLastRefresh.equals("")) {
                        Date lastRefresh = DateUtils.parse(strLastRefresh);
                        if (lastRefresh != null) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(lastRefresh);
                            // Worked example: last update 10:00 gives a threshold of 10:05. At
                            // 10:07 compareTo is negative, so the feed refreshes; at 10:03 it is
                            // positive, so it does not.
                            c.add(Calendar.MINUTE, 5);
                            Date threshold = c.getTime();
                            Date date = DateUtils.parse(now);
                            // Starts at -1 so that if either date fails to parse, the check falls
                            // through to a refresh.
                            int result = -1;
                            if (threshold != null && date != null) {
                                result = threshold.compareTo(date);
                            }
                            if (result < 0) shouldRefresh = true;
                        } else {
                            shouldRefresh = true;
                        }
                    } else {
                        shouldRefresh = true;
                    }
                }
                cursor.close();
            } else {
                // With no channel row there is no refresh, and channelId keeps its previous value
                // (-1 on first use).
                shouldRefresh = false;
            }

            if (shouldRefresh) {
                if (! forceRefresh) {
                    // Only automatic refreshes wipe the stored items; a forced refresh from the
                    // menu keeps showing them until new data arrives.
                    clearStoredFeed();
                }

                // Listen to feed loading.
                IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                // The receiver is registered before the service starts so the processed broadcast
                // for this run is not missed.
                registerReceiver(responseReceiver, filter);

                // Clear the channel's last update date until the feed has been processed.
                values = new ContentValues();
                // Blanking the date means that if the service stops before reporting completion,
                // the next loadFeed sees an empty last_update and refreshes again.
                values.put("last_update", "");
                cr.update(FeedContract.Channel.CONTENT_URI, values, "_id=?", new String[] {channelId + ""});

                // Start loading feed.
                Intent intent = new Intent(this, YouTubeService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                // Asks the service to drop stored items that are no longer in the fetched feed.
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                startService(intent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    protected abstract int getLayoutType();

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.norridex.media.gus.azmi.intent.action.FEED_STARTING")) {
                showProgress();
            } else {
                // Broadcasts for other feeds are ignored. A STARTING extra of true means the load
                // is still running.
                if (url != null && url.equals(feedUrl)) {
                    if (starting) {
                        showProgress();
                    } else {
                        hideProgress();
                        // Unregistering clears responseReceiver, which lets a later loadFeed start
                        // another refresh.
                        unregisterResponseReceiver();

                        String now = DateUtils.now();
                        ContentResolver cr = getContentResolver();
                        ContentValues values = new ContentValues();
                        // Storing the current time here is what the five-minute check in loadFeed
                        // measures against.
                        values.put("last_update", now);
                        cr.update(FeedContract.Channel.CONTENT_URI, values, "_id=?", new String[] {channelId + ""});
                    }
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter adapter;

    int availableWidth = 0;
    int minItemWidth = 0;
    int spanCount = 0;
    int columnWidth = 0;

    protected abstract int getColumnCount();

    protected abstract FeedAdapter createAdapter();

    protected abstract void onFeedLoadStopped();

    protected abstract void clearStoredFeed();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            // Setting the field to null right after unregistering keeps repeated calls harmless
            // and reopens loadFeed's guard.
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showProgress() {
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with an indeterminate progress layout.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // The menu may not be inflated yet when a start broadcast arrives, so the request is
            // deferred.
            progressPending = true;
        }
    }

    protected final void hideProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // The subclass hook runs on every call, including the one from onPause, even when no load
        // was running.
        onFeedLoadStopped();
        progressPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get feed URL from the subclass.
        feedUrl = getFeedUrl();

        // Prepare application theme.
        if (themeId == -1) {
            // AppConfig is consulted only while themeId still holds the -1 placeholder.
            themeId = AppConfig.getThemeId(this);
        }

        // Prepare the recycler view.
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; otherwise findViewById returns null and this call
        // throws.
        recyclerView.setHasFixedSize(true);

        // set the layout manager
        switch (getLayoutType()) {
            // Layout type 0 is a vertical list and 1 is a grid. Any other value falls back to a
            // list.
            case 0:
                layoutManager = new LinearLayoutManager(this);
                break;
            case 1:
                layoutManager = new GridLayoutManager(this, getColumnCount());
                break;
            default:
                layoutManager = new LinearLayoutManager(this);
                break;
        }
        recyclerView.setLayoutManager(layoutManager);

        // Initialize adapter.
        adapter = createAdapter();

        // Set recyclerView dimensions and finalize initialization.
        if (getLayoutType() == 1) {
            // In grid mode the adapter is attached only after the first layout pass, when the
            // recycler's real width is known.
            if (recyclerView != null) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        if (recyclerView != null) {
                            // The listener removes itself below, so the body runs only once.

                            final int columns = getColumnCount();

                            // Calculate margin in pixel for any screen density.
                            float scale = getResources().getDisplayMetrics().density;
                            // Worked example: 3 columns at density 2.0 gives (int)(6.5) = 6 px,
                            // doubled to 12.
                            int margin = (int) (columns * scale + 0.5f);
                            margin *= 2;
                            int horizontalMargin = margin;
                            int verticalMargin = margin;
                            int drawableWidth = recyclerView.getWidth();

                            if (columns > 1) {
                                // Calculate drawable width without margins.
                                drawableWidth -= horizontalMargin;

                                // Worked example (portrait): width 1080, margin 12 gives a
                                // drawable width of 1068 and 356 per column. spanCount is 1068/356
                                // = 3 with no round-up, and columnWidth becomes 1080/3 = 360.
                                int actualDrawableWidth = drawableWidth / columns;

                                // Detect orientation.
                                int orientation = getResources().getConfiguration().orientation;
                                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    // In landscape, the column width is also limited by the display height.
                                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                                    Display display = wm.getDefaultDisplay();
                                    // Worked example (landscape): width 1920 and height 1080 give
                                    // a drawable width of 1908 (636 per column). The height limit
                                    // is (1080-12)/3 = 356, and 1908/356 = 5.36 stays at 5 spans,
                                    // so columnWidth is 1920/5 = 384.
                                    int displayHeight = display.getHeight();
                                    displayHeight -= verticalMargin;
                                    int desiredWidthWithMargin = displayHeight / columns;
                                    actualDrawableWidth = Math.min(actualDrawableWidth, desiredWidthWithMargin);
                                }
                                else {
                                    actualDrawableWidth = Math.min(actualDrawableWidth, drawableWidth / columns);
                                }

                                columnWidth = actualDrawableWidth;

                                // Calculate span count using drawable width and column width.
                                spanCount = drawableWidth / columnWidth;
                                double exactColFactor = (double)drawableWidth / columnWidth;
                                // Rounds to the nearest integer: a factor of 5.6 becomes 6, while
                                // 5.36 stays 5.
                                if (spanCount + 0.5 < exactColFactor) {
                                    // Chop off fraction but add one if rounding up.
                                    spanCount++;
                                }

                                // Recalculate actual column width using the full width and actual column count.
                                columnWidth = recyclerView.getWidth() / spanCount;

                                if (adapter != null) {
                                }
                            }
                            else {
                                // Store available width.
                                availableWidth = drawableWidth - horizontalMargin;

                                // 120 dp converted to pixels with the same rounding as the margin.
                                minItemWidth = (int) (120 * scale + 0.5f);

                                // With one column or fewer, the span count is taken as given
                                // rather than derived from the width.
                                spanCount = getColumnCount();
                            }

                            // Remove listener.
                            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // Finish initializing recyclerView.
                            if (getLayoutType() == 1) {
                                ((GridLayoutManager)layoutManager).setSpanCount(spanCount);
                            }
                            if (adapter != null) {
                                recyclerView.setAdapter(adapter);
                            }
                        }
                    }
                });
            }
            // The spacing decoration is added right away, before the deferred layout listener
            // runs.
            recyclerView.addItemDecoration(new SpacingDecoration(this));
        }
        else {
            if (adapter != null) {
                // List mode needs no measurement, so the adapter is attached immediately.
                recyclerView.setAdapter(adapter);
            }
        }

        // Register receiver to feed start.
        registerStartReceiver();

        // Load feed, triggering the refresh if required.
        loadFeed(false);

        // Additional initialization.
        if (feedUrl != null && ! feedUrl.equals("")) {
            // loadFeed has already run by this point, so channelId is set when onCreateLoader
            // builds its selection. Id 1 matches the case handled in onLoadFinished.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        String cursorSelection;
        String[] cursorSelectionArgs;
        String[] projection = {
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb"
        };

        // Filter by channel.
        cursorSelection = "channel_id = ?";
        // channelId is still -1 if loadFeed found no channel row.
        String strChannelId = Long.toString(channelId);
        cursorSelectionArgs = new String[] {strChannelId};

        // Filter by last update.
        String lastRefresh = null;
        // Per-channel cutoff dates are stored under the channel id as the key. When one exists,
        // only rows with last_update at or after it are shown.
        SharedPreferences pref = getSharedPreferences("com.norridex.media.gus.azmi.YouTubeRefreshDates", Context.MODE_PRIVATE);
        if (pref != null) {
            lastRefresh = pref.getString(strChannelId, null);
        }
        if (lastRefresh != null) {
            cursorSelection = "channel_id = ?";
            cursorSelection += " AND last_update >= ?";
            cursorSelectionArgs = new String[] {strChannelId, lastRefresh};
        }

        // Rows come newest first by pubdate.
        return new CursorLoader(this, FeedContract.Feed.CONTENT_URI, projection, cursorSelection, cursorSelectionArgs, "pubdate DESC");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);

        // Applies a progress request that arrived before the menu existed.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressPending) {
            showProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so the loader can release the old one.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        // Only loader 1 is handled; results from any other id are ignored.
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced refresh skips the five-minute check but is still blocked while another
                // refresh is in flight.
                loadFeed(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the receivers if registered.
        if (startReceiver != null) {
            // Nulling the field lets registerStartReceiver create a fresh receiver on resume.
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();

        // Stop any running operation.
        hideProgress();
        // Stopping the service mid-load leaves last_update blank, so the loadFeed in onResume
        // refreshes again.
        stopService(new Intent(this, YouTubeService.class));
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Listen to feed start.
        registerStartReceiver();

        // Load feed, triggering the refresh if required.
        loadFeed(false);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

}

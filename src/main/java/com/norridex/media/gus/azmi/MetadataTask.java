package com.norridex.media.gus.azmi;

import android.os.AsyncTask;

/**
 * A track info lookup, run off the main thread: a live stream's status ({@link MetadataFetcher}),
 * an asset's tags ({@link LocalTrackInfoTask}) or a remote file's tags
 * ({@link RemoteTrackInfoTask}). The screens keep the one running, to cancel it.
 *
 * @param <Params> what the lookup reads: a URL or an asset's file descriptor
 * @param <Result> what it hands its listener
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

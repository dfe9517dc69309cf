package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads a URL (AudioCacheService.EXTRA_FROM_URI) over HTTP into a file (EXTRA_TO_PATH), one at
 * a time, for AudioCacheService. It sends the Accept header EXTRA_ACCEPT_HEADER, refuses a reply of
 * a type in "extra.UNACCEPTABLE_MIME_TYPES", and keeps an existing file unless EXTRA_OVERWRITE.
 * Broadcasts DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR (with
 * EXTRA_ERROR_MESSAGE), each with the URL, the path and EXTRA_AUTOPLAY as the request had it.
 * ACTION_CANCEL with the URL stops its download, running or waiting; the part written is deleted.
 * A cancel for a URL it has no download of is answered CANCELLED at once. The file is written as
 * PATH.part and takes its name when complete, so a file at the path is always a whole one.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.norridex.media.gus.azmi.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.norridex.media.gus.azmi.FileDownloader.broadcast.";

    /** URLs whose download is cancelled; each goes when its CANCEL intent's turn comes. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /** URLs with a download waiting or running, once for each. */
    private final List<String> active = Collections.synchronizedList(new ArrayList<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel can't wait behind the download it stops: it is marked at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (active.contains(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            } else {
                broadcast("CANCELLED", intent, null);
            }
        } else if (intent != null) {
            active.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        try {
            download(intent, from);
        } finally {
            active.remove(from);
        }
    }

    private void download(Intent intent, String from) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File part = new File(file.getPath() + ".part");
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norridex.media.gus.azmi.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException(type);
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; !cancelled.contains(from) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            if (cancelled.contains(from)) {
                part.delete();
                broadcast("CANCELLED", intent, null);
            } else if (part.renameTo(file)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                throw new IOException(file.getPath());
            }
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", intent, getString(R.string.unable_to_download_file, from, e.toString()));
        }
    }

    private void broadcast(String what, Intent request, String errorMessage) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}

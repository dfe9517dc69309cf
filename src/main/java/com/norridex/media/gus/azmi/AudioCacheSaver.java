/*
 * Each request runs on the IntentService's worker thread, one at a time: the parcelled map is
 * turned into JSON by toJson and replaces the named file's contents.
 */
package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map (EXTRA_AUDIO_CACHE) to the file EXTRA_FILENAME in the app's files
 * folder, for AudioCacheService. Broadcasts SAVED, or ERROR when it can't, with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String TAG = "AudioCacheSaver";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // The action suffix starts as SAVED and switches to ERROR only when opening, serializing
        // or writing fails.
        String result = "SAVED";
        try {
            OutputStream out = new FileOutputStream(new File(getFilesDir(), fileName));
            try {
                out.write(cache.toJson().getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the file even when toJson or write throws; a failing
                // close also ends in ERROR.
                out.close();
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Cache not saved: " + fileName, e);
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.norridex.media.gus.azmi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes out with either result, so each broadcast names the file it reports
        // on.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}

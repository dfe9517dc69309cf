package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map that AudioCacheSaver wrote to the file EXTRA_FILENAME, for
 * AudioCacheService. Broadcasts LOADED with the file name and the map (EXTRA_AUDIO_CACHE), an
 * empty one for a file not written yet, or ERROR with the file name when the file can't be read.
 */
public class AudioCacheLoader extends IntentService {
    private static final String TAG = "AudioCacheLoader";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = new File(getFilesDir(), fileName);
        Intent broadcast = new Intent("com.norridex.media.gus.azmi.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        json.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                cache = AudioCacheMap.fromJson(json.toString("UTF-8"));
            }
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w(TAG, "Cache not loaded: " + fileName, e);
            broadcast.setAction("com.norridex.media.gus.azmi.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}

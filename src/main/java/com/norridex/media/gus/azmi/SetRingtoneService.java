/*
 * Each intent is handled in onHandleIntent, which runs the steps in a fixed order. It opens the
 * source stream, creates the media store row and its file, copies the bytes, and only then makes
 * that row the default sound. The row is created in one of two ways, depending on the Android
 * version. No state is kept between intents; every detail comes from the intent's extras.
 */
package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound. The audio screens start it with the
 * track (EXTRA_AUDIO_ITEM), the playlist's asset folder (EXTRA_AUDIO_FOLDER) and a RingtoneManager
 * type (EXTRA_RINGTONE_TYPE). It copies the track (asset or remote file) into a file of the public
 * Ringtones, Notifications or Alarms folder registered with the media store, makes it the default
 * sound of the type, and broadcasts BROADCAST_RINGTONE_SET, or BROADCAST_ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Both broadcasts carry EXTRA_RINGTONE_TYPE back, so a receiver can tell which kind of sound
     * was set or failed.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.norridex.media.gus.azmi.SetRingtoneService.ERROR";

    /**
     * The name passed to super names IntentService's worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the extra is absent, the type falls back to ringtone. Any type other than
        // notification or alarm is written to the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri;
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The last path segment names the file and, when there is no title, the sound too; for
            // example, "sounds/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Assets are looked up under the folder when one is given; for example, folder "pl"
            // and uri "bell.mp3" open "pl/bell.mp3". Other items are opened as URLs.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
                // The MIME type is guessed from the file name's extension, so it can be null when
                // the extension is not recognised.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                File file;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the media store makes the file in the folder and names it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // Reads back the path the media store chose for the new row, so the bytes can
                    // be written straight to that file.
                    Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                    cursor.moveToFirst();
                    file = new File(cursor.getString(0));
                    cursor.close();
                } else {
                    // Before Android 10 the path is chosen here and stored in DATA, and the row
                    // goes into the content URI that matches that path.
                    file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                // Creates the folder when it does not exist yet, since FileOutputStream does not.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read reports the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The nested finally blocks close the output and then the input, even when the
                    // copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            // Only reached after the whole copy succeeds, so a failed copy leaves the current
            // default sound unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type));
        } catch (Exception e) {
            e.printStackTrace();
            sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_RINGTONE_TYPE, type));
        }
    }
}

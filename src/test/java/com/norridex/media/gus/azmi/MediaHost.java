package com.norridex.media.gus.azmi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's part for media, which Robolectric's MediaPlayer and MediaMetadataRetriever leave to
 * their host: what a phone's decoders find in a data source. Each audio file (WAV) is read for its
 * length and its tags (RIFF INFO: title, artist, album, year): the app's assets, opened as the app
 * opens them (a file descriptor, told apart by the asset's place in the app's package), and the
 * files the stand-in server serves, by their URLs on http://127.0.0.1:8765/, and their copies in
 * the app's offline audio cache (a file's path there is known from its URL). The server's live
 * stream (/stream) has no length and no end. Robolectric resets its shadows for each test, so the
 * harness and each test install this again.
 */
public final class MediaHost {
    static final String SERVER = "http://127.0.0.1:8765/";

    private MediaHost() {}

    public static void install(File assets, File www) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        addFiles(assets, "", true);
        addFiles(www, SERVER, false);
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.events.clear();
        live.scheduleInfoAtOffset(Integer.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "stream"), live);
    }

    private static void addFiles(File dir, String prefix, boolean asset) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = prefix + file.getName();
            if (file.isDirectory()) {
                addFiles(file, path + "/", asset);
            } else if (file.getName().toLowerCase().endsWith(".wav")) {
                DataSource source;
                if (asset) {
                    try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
                        source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    }
                } else {
                    source = DataSource.toDataSource(path);
                    add(DataSource.toDataSource(new AudioCacheMap().makeFilePath(path)), Files.readAllBytes(file.toPath()));
                }
                add(source, Files.readAllBytes(file.toPath()));
            }
        }
    }

    /** A WAV file's length and tags. */
    private static void add(DataSource source, byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        long dataBytes = 0;
        for (int at = 12; at + 8 <= wav.length; ) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = b.getInt(at + 4);
            if (id.equals("fmt ")) {
                byteRate = b.getInt(at + 16);
            } else if (id.equals("data")) {
                dataBytes = size;
            } else if (id.equals("LIST") && new String(wav, at + 8, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                for (int tag = at + 12; tag + 8 <= at + 8 + size; ) {
                    String key = new String(wav, tag, 4, StandardCharsets.US_ASCII);
                    int length = b.getInt(tag + 4);
                    String value = new String(wav, tag + 8, length, StandardCharsets.UTF_8).replace("\0", "");
                    int metadataKey = key.equals("INAM") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                            : key.equals("IART") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                            : key.equals("IPRD") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                            : key.equals("ICRD") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
                    if (metadataKey != -1) {
                        ShadowMediaMetadataRetriever.addMetadata(source, metadataKey, value);
                    }
                    tag += 8 + length + (length & 1);
                }
            }
            at += 8 + size + (size & 1);
        }
        int millis = byteRate > 0 ? (int) (dataBytes * 1000 / byteRate) : 0;
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
    }
}

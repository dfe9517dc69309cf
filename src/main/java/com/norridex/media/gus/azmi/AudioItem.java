package com.norridex.media.gus.azmi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. The screens keep it in bundles and intents, so it is
 * Parcelable.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** The file: an asset path relative to the playlist folder, or an http(s) URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item that stands for no track: it matches no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both are the same track, or both are null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** Whether the other item is the same track: the same uri, title and type. */
    public boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title) && trackType == other.trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Whether the uri is a web address (http or https), one that can be shared. */
    public boolean isRemote() {
        return isWebUri(uri);
    }

    /** Whether the track is a remote file, one that the audio cache can download. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE && isRemote();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

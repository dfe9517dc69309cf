package com.norridex.media.gus.azmi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norridex.media.gus.azmi.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline audio cache's map: each track (by its uri) to its {@link CacheItem}. AudioCacheService
 * keeps one in memory; it travels as a Parcelable to {@link AudioCacheSaver}, which writes it to a
 * file as JSON, and back from {@link AudioCacheLoader}. The setters make an entry for a uri the map
 * doesn't hold yet; a status change is told to the listener.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /** The map of no cache; it is never filled. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {}

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    @Override
    public boolean hasFile(String uri) {
        CacheItem item = getItem(uri);
        return item.downloaded && item.filePath.length() > 0;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setIndex(String uri, int index) {
        entry(uri).index = index;
    }

    @Override
    public void setStatusAt(String uri, int index, CacheState status) {
        setIndex(uri, index);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        CacheItem item = entry(uri);
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public void setPath(String uri, String filePath) {
        entry(uri).filePath = filePath != null ? filePath : "";
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    /** The track's uri hash, then the name its uri ends with. */
    @Override
    public String makeFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + (name != null ? "_" + getFileName(name) : "")).getPath();
    }

    /** The folder "audio" in the app's cache folder: the system may clear it, CacheSyncTask then finds the files gone. */
    @Override
    public String getCachePath() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    /** The entries as JSON: one object per track (uri, path, downloaded, state, index). */
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("uri", e.getKey()).put("path", item.filePath)
                    .put("downloaded", item.downloaded).put("state", item.state.name()).put("index", item.index));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.entry(o.getString("uri"));
            item.filePath = o.getString("path");
            item.downloaded = o.getBoolean("downloaded");
            item.state = CacheState.valueOf(o.getString("state"));
            item.index = o.getInt("index");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.index);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
                item.index = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

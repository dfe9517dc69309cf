package com.norridex.media.gus.azmi;

import android.text.Html;

/**
 * A live stream's status, as its Shoutcast server's status page (/7.html) gives it: the line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 1 while the stream's source is connected (online), 0 otherwise */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** kbit/s */
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for no status (the screens compare with it). */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The status in a status page.
     *
     * @return null when the page holds no status line
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}

package com.norridex.media.gus.azmi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The feed store's dates: UTC in one format, the one YouTube's feed gives its dates in (such as
 * 2017-05-02T12:00:00+00:00, whose offset is always +00:00). Such strings sort by time.
 */
public class DateUtils {
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String now() {
        return format().format(new Date());
    }

    /** The date a string starts with, or null when it starts with none. */
    public static Date parse(String date) {
        try {
            return format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}

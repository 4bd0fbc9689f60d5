package com.fenrorio.cloudcourse.webrtc.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {
    /**
     * Parses date with pattern into epoch milliseconds; returns 0 when date is null or does not
     * parse.
     */
    public static long stringToMillis(String date, String pattern) {
        if (date == null) return 0;
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}

/*
 * Reads a feed date by trying each pattern in order with a strict US-locale SimpleDateFormat and
 * returning the first result that consumes the whole trimmed text. Patterns with no zone letter
 * are read as UTC.
 */
package com.SoldeDex.andapps18;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads feed dates: RSS (RFC 822) pubDates, ISO 8601 dates and times, and bare years. */
public final class DateParser {

    /**
     * Tried top to bottom; patterns with Z, zzz or XXX take the zone from the text itself.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /** The date, or null when the text is null or in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        for (String pattern : PATTERNS) {
            // Locale.US keeps English day and month names readable whatever the device locale is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // A date with no zone, such as 2020-05-01, is read as midnight UTC rather than in the
            // device zone.
            if (!pattern.contains("Z") && !pattern.contains("z") && !pattern.contains("X")) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // Partial matches are rejected: for 2020-05-01T10:00 the yyyy-MM-dd pattern stops at
            // index 10 of 16, so it fails and the method returns null.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}

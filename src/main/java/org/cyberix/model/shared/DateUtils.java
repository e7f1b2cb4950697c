package org.cyberix.model.shared;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Formats a date with a SimpleDateFormat pattern, in the default time zone.
     */
    public static String formatDateWithPattern(Date date, String pattern) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. A null date
        // throws.
        return new SimpleDateFormat(pattern).format(date);
    }
}

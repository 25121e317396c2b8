/*
 * Formats epoch millis as local ISO-style time with milliseconds and a zone offset; for example, 0
 * in a UTC zone gives 1970-01-01T00:00:00.000Z.
 */
package pcloud.core.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateFormatter {

    public static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    public static String format(long millis) {
        return FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}

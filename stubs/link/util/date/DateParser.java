// Stand-in for the date utility library: parses dates in DateFormatter's pattern.
package link.util.date;

import java.time.OffsetDateTime;

import pcloud.core.util.DateFormatter;

public class DateParser {

    /**
     * @return the millis of the date, 0 for null or an empty string
     */
    public static long toMillis(String date) {
        if (date == null || date.isEmpty()) {
            return 0;
        }
        return OffsetDateTime.parse(date, DateFormatter.FORMAT).toInstant().toEpochMilli();
    }
}

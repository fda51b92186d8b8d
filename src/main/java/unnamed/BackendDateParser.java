/*
 * Converts between Date and the backend's fixed UTC text in both directions. PromotedApp and the
 * usage report both rely on the two directions matching.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The backend's date text: ISO-8601 in UTC, for example 2026-12-16T10:00:00.000Z.
 */
public class BackendDateParser {
    /**
     * A fresh formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatToBackendDate(Date date) {
        return format().format(date);
    }

    /**
     * Returns null when the text does not parse.
     */
    public static Date formatFromBackendDate(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}

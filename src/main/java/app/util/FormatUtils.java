/*
 * Formats distances and sizes with up to one or two decimals and converts a string list to an
 * array.
 */
package app.util;

import java.text.DecimalFormat;
import java.util.List;

public class FormatUtils {
    /**
     * The # pattern drops trailing zeros: 1234 m gives "1.2km" and 1000 m gives "1km".
     */
    public static String formatDistanceKm(int meters) {
        String s = new DecimalFormat("#.#").format(meters / 1000.);
        s = StringUtils.format("%skm", s);
        return s;
    }

    /**
     * Divides by 1024 twice: 1572864 bytes gives "1.5MB".
     */
    public static String formatSizeMb(long bytes) {
        String s = new DecimalFormat("#.##").format(bytes / 1024. / 1024.);
        s = StringUtils.format("%sMB", s);
        return s;
    }

    public static String[] listToArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }
}

/*
 * Thin wrappers over TextUtils and String.format. Splitting follows TextUtils.split, which returns
 * an empty array for an empty string. equalsText treats two nulls as equal. format uses the
 * default locale, so number formatting can follow the device language.
 */
package app.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

public class StringUtils {
    public static String[] split(String s, String delimiter) {
        String[] a = TextUtils.split(s, delimiter);
        return a;
    }

    public static boolean isEmpty(CharSequence s) {
        boolean r = TextUtils.isEmpty(s);
        return r;
    }

    public static boolean equalsText(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    public static String format(String formatString, Object... args) {
        return String.format(Locale.getDefault(), formatString, args);
    }

    public static String[] splitComma(String s) {
        return split(s, ",");
    }

    public static String joinWithComma(List<String> list) {
        return join(list, ",");
    }

    public static String join(List<String> list, CharSequence delimiter) {
        String s = TextUtils.join(delimiter, list);
        return s;
    }

    /**
     * Splits only on CRLF pairs, so text with bare newlines comes back as a single element.
     */
    public static String[] splitLines(String s) {
        String[] a = split(s, "\r\n");
        return a;
    }
}

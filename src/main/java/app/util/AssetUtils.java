/*
 * Reads text from either the APK's assets or the file system, choosing by path prefix, and parses
 * a comma-separated integer grid from such a text. The static context must be set through
 * setContext before any asset path is read, here or in FileUtils, which uses getContext for the
 * same purpose.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
    private static Context context;
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AssetUtils.context = context;
    }

    /**
     * Case-insensitive prefix check; any other path, relative or absolute, is treated as a
     * file-system path.
     */
    public static boolean isAssetPath(String path) {
        return path.toLowerCase().startsWith("v201901") || path.toLowerCase().startsWith("v201811");
    }

    /**
     * Returns an empty string on any failure, so callers cannot tell a missing file from an empty
     * one.
     */
    public static String readTextFile(String fname) {
        String s = "";
        try {
            InputStream fileInputStream = openStream(fname);
            s = readStreamAsString(fileInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    private static InputStream openStream(String filepath) throws IOException {
        if (isAssetPath(filepath)) {
            return context.getAssets().open(filepath);
        } else {
            return new FileInputStream(new File(filepath));
        }
    }

    /**
     * Reads available() bytes in a single read call, decodes them as UTF-8 and then closes the
     * stream.
     */
    private static String readStreamAsString(InputStream inputStream) throws IOException {
        int size = inputStream.available();
        byte[] buffer = new byte[size];
        inputStream.read(buffer);
        inputStream.close();
        return new String(buffer, "UTF-8");
    }

    /**
     * Fills an m by n int array from the file's digits. Example: "12,3\n4,56" with m=2, n=2 gives
     * [[12,3],[4,56]]. A comma stores the running value and moves right; a newline stores it and
     * starts a new row. Cells not present stay 0, and more rows or columns than m or n throw an
     * index exception.
     */
    public static int[][] parseCsvGrid(final String fname, final int m, final int n) {
        int[][] values = new int[m][n];
        String data = AssetUtils.readTextFile(fname);
        int len = data.length();
        int v = 0;
        int row = 0;
        int col = 0;
        for (int i = 0; i < len; ++i) {
            int ch = data.charAt(i);
            switch (ch) {
                case ',':
                    values[row][col] = v;
                    ++col;
                    v = 0;
                    break;
                case '\n':
                    values[row][col] = v;
                    ++row;
                    v = 0;
                    col = 0;
                    break;
                case '\r':
                    // carriage returns are skipped; '\n' ends the row
                    break;
                default:
                    // Every other character is folded in as a decimal digit, so only unsigned
                    // digits are expected between separators.
                    ch = ch - '0';
                    v = v * 10 + ch;
            }
        }
        // A trailing newline has already stored the last value and advanced row, so storing again
        // could index row m. Without a trailing newline, the final value is still pending and is
        // stored here.
        if (!data.endsWith("\n") && !data.endsWith("\r\n")) {
            values[row][col] = v;
        }
        return values;
    }
}

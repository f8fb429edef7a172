/*
 * File-system and asset helpers that share AssetUtils' path rule: paths with the asset prefixes
 * are read from the APK through AssetUtils' context and are never deleted or created. Listing and
 * existence checks print errors and fall back to an empty array or false. getCacheDirPath,
 * getFilesDirPath and asset lookups require AssetUtils.setContext to have run.
 */
package app.util;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

public class FileUtils {
    /**
     * Null, empty and asset paths are ignored, since assets cannot be deleted.
     */
    public static void deleteIfExists(String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }
        if (AssetUtils.isAssetPath(path)) {
            return;
        }
        File f = new File(path);
        if (f.exists()) {
            deleteRecursively(f);
        }
    }

    /**
     * Works depth-first so a directory is emptied before its own delete; delete results are not
     * checked.
     */
    public static void deleteRecursively(File file) {
        File[] subFiles = file.listFiles();
        // listFiles() returns null for a plain file and on an I/O error, a failure that is ignored
        // like the others
        if (subFiles != null) {
            for (File subFile : subFiles) {
                deleteRecursively(subFile);
            }
        }
        file.delete();
    }

    /**
     * Returns an empty array on an exception. For an existing plain file, File.list gives null,
     * and that null is returned.
     */
    public static String[] listEntries(String path) {
        String[] f = new String[0];
        try {
            if (AssetUtils.isAssetPath(path)) {
                f = AssetUtils.getContext().getAssets().list(path);
            } else {
                File file = new File(path);
                if (file.exists()) {
                    f = file.list();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Asset existence is tested by opening the asset, which throws when it is missing; the stream
     * is closed afterwards.
     */
    public static boolean pathExists(String path) {
        boolean ifExists = false;
        if (StringUtils.isEmpty(path)) {
            return ifExists;
        }
        try {
            if (AssetUtils.isAssetPath(path)) {
                InputStream fileInputStream = null;
                try {
                    fileInputStream = AssetUtils.getContext().getAssets().open(path);
                    ifExists = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } else {
                File file = new File(path);
                ifExists = file.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ifExists;
    }

    /**
     * Joins with the platform separator without normalising, so ("a", "b") gives "a/b" on Android.
     */
    public static String joinPath(String... paths) {
        return StringUtils.join(Arrays.asList(paths), File.separator);
    }

    /**
     * Returns true only when directories were newly made; an existing path, empty path or asset
     * path gives false.
     */
    public static boolean createDirectories(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        if (AssetUtils.isAssetPath(path)) {
            return false;
        }
        File f = new File(path);
        if (!f.exists()) {
            boolean ok = f.mkdirs();
            return ok;
        } else {
            return false;
        }
    }

    public static String getCacheDirPath() {
        File f = AssetUtils.getContext().getCacheDir();
        String path = f.getAbsolutePath();
        return path;
    }

    public static String getFilesDirPath() {
        File f = AssetUtils.getContext().getFilesDir();
        String path = f.getAbsolutePath();
        return path;
    }
}

/*
 * Finds where city map data lives on disk and builds paths to images inside it. City data sits in
 * numbered subfolders under two roots: a relative path made from the data version and the city,
 * and a city folder under the app files directory that ensureVersionDir creates on demand. A
 * subfolder counts only when it holds all thirteen required CSV files, or when AssetUtils treats
 * its path as an asset path. getBestMapPath and getLatestMapVersion pick the highest such number,
 * and refreshPaths stores the chosen paths in static fields before passing them to
 * TimetableRepository.init.
 */
package com.jalvovia.metroman.settings;

import app.timetable.TimetableRepository;
import app.util.AssetUtils;
import app.util.FileUtils;
import app.util.StringUtils;

public class MapFiles {

  public static String dataVersion;
  public static String cityDataPath;

  public static String getDataVersion() {

    return "v201901";
  }

  private static String getRouteMapPath(String cityPath, String city, String lang) {
    return FileUtils.joinPath(cityPath, StringUtils.format("routemap_%s_%s.png", city, lang));
  }

  private static boolean hasAllCsvFiles(String path) {

    // Asset paths pass without any file checks; otherwise the && chain stops at the first missing
    // file.
    return AssetUtils.isAssetPath(path) || (
            fileExists(path, "holiday.csv") &&
                    fileExists(path, "config.csv") &&
                    fileExists(path, "lang.csv") &&
                    fileExists(path, "uno.csv") &&
                    fileExists(path, "fare.csv") &&
                    fileExists(path, "station.csv") &&
                    fileExists(path, "line.csv") &&
                    fileExists(path, "way.csv") &&
                    fileExists(path, "link.csv") &&
                    fileExists(path, "transferfrom.csv") &&
                    fileExists(path, "transferto.csv") &&
                    fileExists(path, "timetable.csv") &&
                    fileExists(path, "weekday.csv")
    );
  }

  private static boolean fileExists(String path, String fileName) {
    return FileUtils.pathExists(FileUtils.joinPath(path, fileName));
  }

  /**
 * Get file path under version folder
 */
  public static String getVersionPath(String fileName) {
    // The result is relative, not under the files directory, e.g. "sh" gives the data version
    // joined with "sh".
    return FileUtils.joinPath(getDataVersion(), fileName);
  }

  public static String ensureVersionDir() {
    // Called from getCityDir, so each lookup of a city folder also creates the version folder
    // under the files directory if needed.
    String versionDir = FileUtils.joinPath(FileUtils.getFilesDirPath(), getDataVersion());
    FileUtils.createDirectories(versionDir);

    return versionDir;
  }

  /**
 * Get route map for language
 */
  public static String getRouteMapForLanguage(String city, String lang) {
    String cityPath = getBestMapPath(city);
    String mapCn = getRouteMapPath(cityPath, city, "cn");
    String mapEn = getRouteMapPath(cityPath, city, "en");
    String mapTw = getRouteMapPath(cityPath, city, "tw");
    String mapJa = getRouteMapPath(cityPath, city, "ja");

    String map;
    // Chinese and English paths are returned without an existence check, while tw and ja maps are
    // used only when present; any other language falls back to English.
    if (StringUtils.equalsText(lang, "cn")) {
      map = mapCn;
    } else if (StringUtils.equalsText(lang, "en")) {
      map = mapEn;
    } else if (StringUtils.equalsText(lang, "tw") && FileUtils.pathExists(mapTw)) {
      map = mapTw;
    } else if (StringUtils.equalsText(lang, "ja") && FileUtils.pathExists(mapJa)) {
      map = mapJa;
    } else {
      map = mapEn;
    }

    return map;
  }

  public static String getCurrentVersion() {
    return getDataVersion();
  }

  public static String getBestMapPath(String city) {
    String versionPath = getVersionPath(city);
    Integer localVersion = findMaxVersion(versionPath);
    String cityPath = getCityDir(city);
    Integer remoteVersion = findMaxVersion(cityPath);

    // When both roots have data the strictly higher number wins and a tie goes to the version
    // path, e.g. 3 and 5 pick the city folder's 5, while 4 and 4 pick the version path's 4.
    if (localVersion != null && remoteVersion != null) {
      return localVersion < remoteVersion
              ? FileUtils.joinPath(cityPath, String.valueOf(remoteVersion))
              : FileUtils.joinPath(versionPath, String.valueOf(localVersion));

    } else if (localVersion != null) {
      return FileUtils.joinPath(versionPath, String.valueOf(localVersion));
    } else if (remoteVersion != null) {
      return FileUtils.joinPath(cityPath, String.valueOf(remoteVersion));
    } else {
      return "";
    }
  }

  /**
   * Same comparison as getBestMapPath but returns only the number; null means neither root has a
   * complete folder, which loadGeneral uses to reset the city.
   */
  public static Integer getLatestMapVersion(String city) {
    Integer mapVersion = findMaxVersion(getVersionPath(city));
    Integer remoteMapVersion = findMaxVersion(getCityDir(city));
    if (mapVersion != null && remoteMapVersion != null) {
      return Math.max(mapVersion, remoteMapVersion);
    } else if (mapVersion != null) {
      return mapVersion;
    } else if (remoteMapVersion != null) {
      return remoteMapVersion;
    } else {
      return null;
    }
  }

  public static String getLocalRouteMap() {
    // Needs cityDataPath set by refreshPaths; the English fallback is returned without checking
    // that it exists.
    String routeMap = getRouteMapPath(cityDataPath, AppSettings.city, TimetableRepository.currentLanguage.name);
    if (!FileUtils.pathExists(routeMap)) {
      routeMap = getRouteMapPath(cityDataPath, AppSettings.city, "en");
    }
    return routeMap;
  }

  public static String getRailmapPath() {
    return FileUtils.joinPath(dataVersion, "railmap.png");
  }

  public static String getCityDir(String city) {
    return FileUtils.joinPath(ensureVersionDir(), city);
  }

  private static Integer findMaxVersion(String path) {

    String[] dirs = FileUtils.listEntries(path);
    Integer maxVersion = null;
    for (String dir : dirs) {
      // Names are parsed only after the CSV check passes, so a complete folder with a non-numeric
      // name makes Integer.parseInt throw NumberFormatException.
      if (hasAllCsvFiles(FileUtils.joinPath(path, dir))) {
        Integer version = Integer.parseInt(dir);
        if (maxVersion == null || version > maxVersion) {
          maxVersion = version;
        }
      }
    }

    return maxVersion;
  }

  public static String getWeixinImagePath() {
    return FileUtils.joinPath(dataVersion, "weixin.png");
  }

  public static void refreshPaths() {
    // Both fields must be set before init, because later path lookups read these fields.
    dataVersion = getCurrentVersion();
    cityDataPath = getBestMapPath(AppSettings.city);
    getLatestMapVersion(AppSettings.city);
    TimetableRepository.init(AppSettings.city, AppSettings.language, dataVersion, cityDataPath);
  }
}

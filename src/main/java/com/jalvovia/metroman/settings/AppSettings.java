/*
 * Holds app-wide settings as static fields and moves them to and from the default
 * SharedPreferences in three groups: general settings (launch count, city, language), a station
 * history list and the last search. Each load method reads its keys with defaults and then writes
 * the same group straight back with a synchronous commit, so chosen defaults become stored values.
 * loadGeneral asks MapFiles whether the stored city has usable map data, and the search group is
 * copied to and from TripState through applySearchToState and captureSearchState. The language
 * field drives the CJK predicates that other classes use for spacing and name choice.
 */
package com.jalvovia.metroman.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.timetable.Station;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;
import app.util.AndroidUtils;
import app.util.AssetUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AppSettings {

  /**
   * Read, incremented and saved again by each loadGeneral call, so the stored value includes the
   * current load.
   */
  public static int launchCount;
  public static String city;
  public static String language;
  public static boolean chinaBuild;

  /**
   * Stored search: station codes here, while TripState holds the resolved records; searchTime is
   * epoch milliseconds with 0 meaning no time, and searchType defaults to 4.
   */
  private static String searchDeparture;
  private static String searchArrival;
  private static long searchTime;
  private static int searchType;
  private static int searchOption;

  /**
   * Upper-cased station codes, oldest first and newest last, capped at 50 by addHistory and saved
   * as one comma-joined string.
   */
  private static List<String> history = new ArrayList<>();

  public static final String[] cityCodes = {
          "bj", "sh", "gz", "sz", "hk", "tb", "nj", "cq", "wh", "cd",
          "tj", "dl", "su", "hz", "zz", "xa", "km", "nb", "cs", "cc",
          "hf", "wx", "sy", "nn", "nc", "qd", "gx", "dg", "sj", "xm",
          "fz", "hb", "gy", "wl", "wz", "jn", "lz", "fs", "xz", "cz",
          "wu", "am"
  };

  public static final String[] cityCodesLegacy = {
          "bj", "sh", "gz", "sz", "hk", "tb", "nj", "cq", "wh", "cd",
          "tj", "dl", "su", "hz", "zz", "xa", "km", "nb", "cs", "cc",
          "hf", "wx", "sy", "nn", "nc", "qd", "gx", "dg", "sj", "xm",
          "fz", "hb", "gy", "wl", "wz", "jn", "lz"
  };

  /**
 * Add history.
 * Put to the bottom of history.
 */
  public static void addHistory(String station) {
    if (StringUtils.isEmpty(station)) return;
    station = station.toUpperCase();
    // Removing an existing copy first keeps each code once and moves a repeated station to the
    // end, e.g. adding "a" to [A, B] gives [B, A].
    history.remove(station);
    history.add(station);
    // Drops from index 0, the oldest entries, until at most 50 remain.
    while (history.size() > 50) {
      history.remove(0);
    }

    saveHistory(true);
  }

  /**
 * Save general settings
 */
  public static void saveGeneral(boolean now) {
    SharedPreferences.Editor e = newEditor();
    e.putInt("KEY_USE_201804", launchCount);
    e.putString("KEY_CITY_201804", city);
    e.putString("KEY_LANG_201804", language);
    commitEditor(e, now);
  }

  public static boolean isChinaBuild() {
    return StringUtils.equalsText("cn", "cn");
  }

  /**
   * Builds a lookup key by upper-casing the code and prefixing "App", e.g. "sh" becomes "AppSH".
   */
  private static String toAppKey(String city) {
    return StringUtils.format("App%s", city.toUpperCase());
  }

  /**
 * Save to disk
 */
  public static void saveHistory(boolean now) {
    SharedPreferences.Editor e = newEditor();
    e.putString("KEY_HISTORY_STATION_201803", StringUtils.joinWithComma(history));
    commitEditor(e, now);
  }

  public static boolean isShanghaiBuild() {
    return StringUtils.equalsText("cn", "sh");
  }

  public static String localize(String key) {
    return TimetableRepository.getLocalizedName(toAppKey(key));
  }

  public static void saveSearch(boolean now) {
    SharedPreferences.Editor e = newEditor();
    e.putString("KEY_SEARCH_DEP_201804", searchDeparture);
    e.putString("KEY_SEARCH_ARR_201804", searchArrival);
    e.putLong("KEY_SEARCH_TIME_201804", searchTime);
    e.putInt("KEY_SEARCH_TYPE_201804", searchType);
    e.putInt("KEY_SEARCH_OPTION_201804", searchOption);
    commitEditor(e, now);
  }

  /**
   * commit writes synchronously before returning; apply updates memory at once and writes in the
   * background.
   */
  private static void commitEditor(SharedPreferences.Editor e, boolean now) {
    if (now) e.commit();
    else e.apply();
  }

  public static boolean isChineseLanguage() {
    return StringUtils.equalsText("cn", language);
  }

  /**
 * Look up the display name for a language code
 */
  public static String getLanguageName(String langCode) {
    // langCodes and langNames are matched by index, so the name at the first matching code is
    // returned; an unknown code gives the empty string.
    for (int i = 0; i < TimetableRepository.langCodes.size(); i++) {
      if (StringUtils.equalsText(langCode, TimetableRepository.langCodes.get(i))) {
        return TimetableRepository.langNames.get(i);
      }
    }

    return "";
  }

  public static boolean isChineseLike() {
    return isChineseLanguage() || isTaiwanese();
  }

  public static boolean isCjk() {
    return isChineseLanguage() || isTaiwanese() || isJapanese() || isKorean();
  }

  public static boolean isJapanese() {
    return StringUtils.equalsText("ja", language);
  }

  public static boolean isKorean() {
    return StringUtils.equalsText("ko", language);
  }

  public static boolean isTaiwanese() {
    return StringUtils.equalsText("tw", language);
  }

  /**
 * Reset search settings
 */
  public static void resetSearch() {
    searchDeparture = "";
    searchArrival = "";
    searchTime = 0;
    // 4 is the same default that loadSearch uses when no search type is stored.
    searchType = 4;
    searchOption = 0;
    saveSearch(true);
  }

  /**
 * Get default city info
 */
  public static Station getDefaultCityInfo() {
    return TimetableRepository.findCity("cn");
  }

  public static String getCityTitle() {
    return TimetableRepository.getLangLabel(toAppKey(city));
  }

  public static String getLocalizedCityName() {
    return localize(city);
  }

  /**
 * Get history
 */
  public static List<StopRecord> getHistoryMatches() {
    List<StopRecord> res = new ArrayList<>();
    String cityCode = city.toUpperCase();
    // Walks from the end so the newest entries come first, keeps only codes that start with the
    // upper-cased city code, skips codes the repository cannot resolve, and stops after 10
    // matches.
    for (int i = history.size() - 1; i >= 0; i--) {
      // Iterate from latest item
      String uno = history.get(i);
      if (uno.startsWith(cityCode)) {
        StopRecord s = TimetableRepository.findStationByName(uno);
        if (s != null) {
          res.add(s);
          if (res.size() >= 10) {
            break;
          }
        }
      }
    }

    return res;
  }

  public static String getLanguageName() {
    return getLanguageName(language);
  }

  private static SharedPreferences defaultPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(AssetUtils.getContext());
  }

  private static SharedPreferences.Editor newEditor() {
    return defaultPrefs().edit();
  }

  /**
 * Load general settings
 */
  public static void loadGeneral() {
    SharedPreferences pref = defaultPrefs();
    launchCount = pref.getInt("KEY_USE_201804", 0);
    city = pref.getString("KEY_CITY_201804", "");
    language = pref.getString("KEY_LANG_201804", "");
    
    launchCount++;

    // An empty stored city gets a default, and so does a stored city for which MapFiles finds no
    // version folder holding all required CSV files.
    if (StringUtils.equalsText(city, "")) {
      chinaBuild = isChinaBuild();
      city = isChinaBuild() ? "sh" : "cn";
    } else {
      if (MapFiles.getLatestMapVersion(city) == null) {
        city = isChinaBuild() ? "sh" : "cn";
      }
    }

    // An empty language falls back to the device language code from AndroidUtils.
    if (StringUtils.equalsText(language, "")) {
      language = AndroidUtils.getLanguageCode();
    }

    saveGeneral(true);
  }

  /**
 * Load from disk
 */
  public static void loadHistory() {
    SharedPreferences pref = defaultPrefs();
    String histText = pref.getString("KEY_HISTORY_STATION_201803", "");
    // Clearing first means repeated loads replace the list rather than append to it.
    history.clear();
    history.addAll(Arrays.asList(StringUtils.splitComma(histText)));

    saveHistory(true);
  }

  public static void loadSearch() {
    SharedPreferences pref = defaultPrefs();
    searchDeparture = pref.getString("KEY_SEARCH_DEP_201804", "");
    searchArrival = pref.getString("KEY_SEARCH_ARR_201804", "");
    searchTime = pref.getLong("KEY_SEARCH_TIME_201804", 0);
    searchType = pref.getInt("KEY_SEARCH_TYPE_201804", 4);
    searchOption = pref.getInt("KEY_SEARCH_OPTION_201804", 0);
    saveSearch(true);
  }

  public static void applySearchToState() {
    // Codes are resolved to records through the repository, and a stored time of 0 becomes a null
    // Date, which captureSearchState maps back to 0.
    TripState.departure = TimetableRepository.findUnoByName(searchDeparture);
    TripState.arrival = TimetableRepository.findUnoByName(searchArrival);
    TripState.searchTime = searchTime == 0 ? null : new Date(searchTime);
    TripState.searchType = searchType;
    TripState.searchOption = searchOption;
  }

  public static void captureSearchState() {
    // Reads the code field of both records, so TripState.departure and arrival must be non-null
    // before this call.
    searchDeparture = TripState.departure.code;
    searchArrival = TripState.arrival.code;
    searchTime = TripState.searchTime == null ? 0 : TripState.searchTime.getTime();
    searchType = TripState.searchType;
    searchOption = TripState.searchOption;
    saveSearch(true);
  }
}

/*
 * Holds the shared static state of the current trip search: departure and arrival records, time,
 * type and option, results with a cursor, and route tables. reload refills it in order: stored
 * search into these fields via AppSettings, results emptied, history reloaded, then routes rebuilt
 * from TimetableRepository. It also supplies CJK-aware spacing, name sorting and matching via
 * StationNames.getSearchKey, and an app restart.
 */
package com.jalvovia.metroman.settings;

import android.app.Activity;
import android.content.Intent;

import app.timetable.FeedRecord;
import app.timetable.Item;
import app.timetable.LineRecord;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TripState {

  public static FeedRecord departure;
  public static FeedRecord arrival;
  public static Date searchTime;
  public static int searchType;
  public static int searchOption;

  public static List<Item> results = new ArrayList<>();
  /**
   * Integer.MIN_VALUE marks that no result is selected; clearResults restores it.
   */
  public static int cursor = Integer.MIN_VALUE;
  public static List<LineRecord> filteredRoutes = new ArrayList<>();
  public static List<String> routeCityNames = new ArrayList<>();
  public static List<List<StopRecord>> routeStationLists = new ArrayList<>();

  public static String getSpacing() {
    return AppSettings.isCjk() ? "" : " ";
  }

  /**
   * e.g. "Line" with both flags gives " Line " in English and stays "Line" in a CJK language; the
   * Boolean flags are unboxed, so null throws NullPointerException.
   */
  public static String padWithSpacing(String s, Boolean front, Boolean withEnd) {
    return StringUtils.format("%s%s%s", front ? getSpacing() : "", s, withEnd ? getSpacing() : "");
  }

  /**
 * Restart the app
 */
  public static void restartApp(Activity a) {
    // Get the package name
    String packageName = a.getBaseContext().getPackageName();
    // Get relative intent
    Intent restartIntent = a.getBaseContext().getPackageManager().getLaunchIntentForPackage(packageName);
    if (restartIntent != null) {
      // NEW_TASK with CLEAR_TASK launches the main activity in a fresh task before System.exit
      // ends this process.
      restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
    // Restart
    a.startActivity(restartIntent);
    // Terminate process
    System.exit(0);
  }

  public static void sortByName(List<StopRecord> list) {
    // Sort station list
    Collections.sort(
        list,
        (s1, s2) -> StationNames.getSearchKey(s1.label).compareToIgnoreCase(StationNames.getSearchKey(s2.label)));
  }

  public static boolean matchesQuery(String s, String search) {
    // search is used as given, so callers must lower-case it for a case-insensitive match.
    return StationNames.getSearchKey(s).toLowerCase().contains(search);
  }

  /**
 * Reload data
 */
  public static void reload() {

    AppSettings.loadSearch();
    AppSettings.applySearchToState();

    // Clear search results
    clearResults();

    // Refresh history
    AppSettings.loadHistory();

    // Refresh routes
    rebuildRoutes();
  }

  private static void clearResults() {
    results.clear();
    cursor = Integer.MIN_VALUE;
  }

  private static void rebuildRoutes() {
    // Refresh routes
    filteredRoutes.clear();
    routeCityNames.clear();
    // Lines whose record has an empty endTime are skipped; filteredRoutes, routeCityNames and
    // routeStationLists share indices.
    for (LineRecord line : TimetableRepository.lines) {
      FeedRecord route = TimetableRepository.findUnoByName(line.name);
      if (StringUtils.isEmpty(route.endTime)) continue;
      filteredRoutes.add(line);
      routeCityNames.add(route.endTime);
    }

    // Add stations that belong to each route
    routeStationLists.clear();
    for (LineRecord route : filteredRoutes) {
      List<StopRecord> stations = new ArrayList<>();
      for (int i : route.stationIds) {
        StopRecord s = TimetableRepository.getStation(i);
        // Keeps first-seen order and drops repeats by equals, so a station visited twice on a
        // route appears once.
        if (!stations.contains(s)) {
          stations.add(s);
        }
      }
      routeStationLists.add(stations);
    }
  }
}

/*
 * Turns station and line codes into display names by resolving them to FeedRecord entries in
 * TimetableRepository and choosing one of eleven record fields by language. pickByLanguage is the
 * shared switch, and three wrappers feed it a different language: the default city's sub-language,
 * the current main language for route names, and the current sub-language for aliases.
 * getSearchKey joins these choices into one pipe-separated string that TripState uses for sorting
 * and matching.
 */
package com.jalvovia.metroman.settings;

import app.timetable.FeedRecord;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;
import app.util.StringUtils;

public class StationNames {

  /**
   * The line's name is treated as a station code, so lines are named through the same FeedRecord
   * entries as stations.
   */
  public static String getLineName(int id) {
    return getNameByCode(TimetableRepository.getLine(id).name);
  }

  /**
 * Get station name based on uno and language
 */
  private static String pickName(FeedRecord s) {
    if (s == null) return "";
    return pickByCurrentLanguage(
            s.agency,
            s.stopId,
            s.stopName,
            s.arrival,
            s.departure,
            s.headsign,
            s.serviceId,
            s.tripId,
            s.blockId,
            s.shapeId,
            s.direction);
  }

  /**
 * By station code
 */
  public static String getNameByCode(String code) {
    // The name comes from the route-language choice of getRouteName; if the lookup gives null, the
    // result is the empty string.
    FeedRecord s = TimetableRepository.findUnoByName(code);
    return getRouteName(s);
  }

  /**
 * Get station name based on uno and language
 */
  private static String pickByCurrentLanguage(
          String en, String cn, String tw, String ja, String ko, String ru,
          String fr, String es, String de, String pt, String it) {

    return pickByLanguage(
            TimetableRepository.defaultCity.subLanguage,
            en, cn, tw, ja, ko, ru, fr, es, de, pt, it);
  }

  private static String pickByLanguage(
          String lang,
          String en, String cn, String tw, String ja, String ko, String ru,
          String fr, String es, String de, String pt, String it) {

    String name;

    // A switch on a null String throws NullPointerException; any code not listed, including "en",
    // selects the first argument.
    switch (lang) {
      case "cn":
        name = cn;
        break;

      case "tw":
        name = tw;
        break;

      case "ja":
        name = ja;
        break;

      case "ko":
        name = ko;
        break;

      case "ru":
        name = ru;
        break;

      case "fr":
        name = fr;
        break;

      case "es":
        name = es;
        break;

      case "de":
        name = de;
        break;

      case "pt":
        name = pt;
        break;

      case "it":
        name = it;
        break;

      default:
      case "en":
        name = en;
        break;
    }

    return name;
  }

  /**
 * By station index
 */
  public static String getNameAt(int index) {
    // Maps the index to a station label and then treats that label as a code.
    StopRecord s = TimetableRepository.getStation(index);
    return getNameByCode(s.label);
  }

  /**
 * Get station name
 */
  private static String pickRouteName(FeedRecord s) {
    if (s == null) return "";
    return pickByRouteLanguage(
            s.agency,
            s.stopId,
            s.stopName,
            s.arrival,
            s.departure,
            s.headsign,
            s.serviceId,
            s.tripId,
            s.blockId,
            s.shapeId,
            s.direction);
  }

  /**
 * Get station name for search
 */
  public static String getSearchKey(String uno) {
    FeedRecord unoEx = TimetableRepository.findUnoByName(uno);
    // Order is route-language name, alias, default-city sub-language name, then the record's first
    // field, e.g. "A|B|C|D"; a null record gives "|||".
    String key = StringUtils.format(
            "%s|%s|%s|%s",
            pickRouteName(unoEx),
            pickAlias(unoEx),
            pickName(unoEx),
            unoEx == null ? "" : unoEx.agency);

    // For Chinese, append two more fields
    if ("cn".equals(AppSettings.language) && unoEx != null) {
      // Chinese keys gain startTime and endTime; a code without a record keeps the four fields.
      key = StringUtils.format("%s|%s|%s", key, unoEx.startTime, unoEx.endTime);
    }

    return key;
  }

  /**
 * Get language-specific station name
 */
  private static String pickByRouteLanguage(
          String en, String cn, String tw, String ja, String ko, String ru,
          String fr, String es, String de, String pt, String it) {

    return pickByLanguage(
            TimetableRepository.currentLanguage.mainLanguage,
            en, cn, tw, ja, ko, ru, fr, es, de, pt, it);
  }

  /**
 * Get station name
 */
  public static String getRouteName(FeedRecord s) {
    return pickRouteName(s);
  }

  /**
 * Get station alias
 */
  public static String getAliasAt(int index) {
    StopRecord s = TimetableRepository.getStation(index);
    return getAliasByCode(s.label);
  }

  /**
 * Get station alias
 */
  private static String pickAlias(FeedRecord s) {
    if (s == null) return "";
    return pickByAliasLanguage(
            s.agency,
            s.stopId,
            s.stopName,
            s.arrival,
            s.departure,
            s.headsign,
            s.serviceId,
            s.tripId,
            s.blockId,
            s.shapeId,
            s.direction);
  }

  /**
 * Get station alias
 */
  public static String getAliasByCode(String code) {
    FeedRecord s = TimetableRepository.findUnoByName(code);
    return getAlias(s);
  }

  /**
 * Get language-specific station alias
 */
  private static String pickByAliasLanguage(
          String en, String cn, String tw, String ja, String ko, String ru,
          String fr, String es, String de, String pt, String it) {

    // Without the empty check the switch would reach its default branch and return the first
    // field, so the alias would repeat a name instead of being blank.
    return StringUtils.isEmpty(TimetableRepository.currentLanguage.subLanguage)
            ? ""
            : pickByLanguage(
                    TimetableRepository.currentLanguage.subLanguage,
                    en, cn, tw, ja, ko, ru, fr, es, de, pt, it);
  }

  public static String getWayName(int id) {
    return getNameByCode(TimetableRepository.getRailLine(id).name);
  }

  public static String getAlias(FeedRecord s) {
    return pickAlias(s);
  }
}

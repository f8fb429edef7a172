/*
 * Holds the search state for the whole program in static fields, so only one search setup is
 * current at a time. loadRecord parses a fixed-width key and, with the first config whose modeCode
 * matches, fills the region, times, station codes, limits and modes. It may move the service time
 * to the earliest or latest timetable time, and it computes a three-day holiday window that
 * isHoliday reads. It also saves baseDate and baseMode, so setServiceDate and setMode can override
 * the date and mode temporarily and restoreDate and restoreMode can return to the loaded values.
 * forwardSearch, set from dayType, steers the key order in Comparators.
 */
package app.timetable;

import java.util.Date;

public class ServiceState {
  public static String recordKey;
  public static String region;
  public static String dateCode;
  public static String timeCode;
  public static Date serviceDate;
  public static int origin = -1;
  public static int destination = -1;
  public static int journeyLimit = -1;
  public static int sourceMode = -1;
  public static int dayType = -1;
  public static boolean forwardSearch;
  private static Date baseDate;
  private static int baseMode = -1;
  private static Date windowStart;
  private static Date windowEnd;
  private static boolean prevActive;
  private static boolean currActive;
  private static boolean nextActive;
  public static Date referenceDate;

  /**
   * Linear scan over TimetableRepository.stations; returns the code of the first label match, or
   * -1 if none matches.
   */
  public static int lookupIndex(String label) {
    int result = -1;
    for (StopRecord record : TimetableRepository.stations) {
      if (record.label.equals(label)) {
        result = record.code;
        break;
      }
    }
    return result;
  }

  public static void restoreDate() {
    serviceDate = baseDate;
  }

  public static void setMode(int mode) {
    sourceMode = mode;
  }

  public static void setServiceDate(Date date) {
    serviceDate = date;
  }

  public static void restoreMode() {
    sourceMode = baseMode;
  }

  /**
   * The key must be at least 32 characters after trimming, e.g. 2 region, 8 date, 4 time, 7 and 7
   * station labels and 4 mode characters. With no matching config, state fields keep their previous
   * values.
   */
  public static void loadRecord(String keyText) {
    // Fixed-width key: region, date, time, two station keys and the mode code
    recordKey = keyText.trim().toUpperCase();
    String regionSegment = recordKey.substring(0, 2);
    String dateSegment = recordKey.substring(2, 10);
    String timeSegment = recordKey.substring(10, 14);
    String originKey = recordKey.substring(14, 21);
    String destinationKey = recordKey.substring(21, 28);
    String modeKey = recordKey.substring(28, 32);
    // The break at the end of the body means only the first config with a matching modeCode is
    // applied.
    for (Config config : TimetableRepository.configs) {
      if (!config.modeCode.equals(modeKey)) continue;
      region = regionSegment;
      dateCode = dateSegment;
      timeCode = timeSegment;
      serviceDate = DateUtils.parseDateTime(dateCode + timeCode);
      origin = lookupIndex(originKey);
      destination = lookupIndex(destinationKey);
      String key = config.modeCode;
      int dayBase = config.baseDay;
      int weekBase = config.baseWeek;
      int yearBase = config.baseYear;
      journeyLimit = config.journeyLimit;
      sourceMode = config.sourceModeValue;
      dayType = config.dayTypeValue;
      // dayType 3 resets the time to midnight and adds the earliest time found at the origin on
      // that date, in minutes: an offset of 330 gives 05:30. dateCode and timeCode are then
      // rewritten so they agree with the shifted serviceDate.
      if (dayType == 3) {
        serviceDate = DateUtils.parseDateTime(dateCode + "0000");
        int offset = TimetableRepository.findEarliestTime(origin, dateCode);
        serviceDate = DateUtils.addMinutes(serviceDate, offset);
        String combined = DateUtils.formatDateTime(serviceDate);
        dateCode = combined.substring(0, 8);
        timeCode = combined.substring(8, 12);
      } else if (dayType == 4) {
        // dayType 4 does the same with the latest time at the destination instead.
        serviceDate = DateUtils.parseDateTime(dateCode + "0000");
        int offset = TimetableRepository.findLatestTime(destination, dateCode);
        serviceDate = DateUtils.addMinutes(serviceDate, offset);
        String combined = DateUtils.formatDateTime(serviceDate);
        dateCode = combined.substring(0, 8);
        timeCode = combined.substring(8, 12);
      }
      // Saved after any shift, so restoreDate and restoreMode return to the adjusted values rather
      // than the raw key.
      baseDate = serviceDate;
      baseMode = sourceMode;
      referenceDate = DateUtils.parseDateTime("201801010000");
      String currentDate;
      String prevDate;
      String nextDate;
      // Before 02:00 the service day is still the previous calendar day
      if (DateUtils.minutesBetween(serviceDate, referenceDate) % 1440 < 120) {
        // For a key time of 01:30 the remainder is 90, so the key date becomes the next day and
        // the current service day is the one before it.
        nextDate = dateCode;
        currentDate = DateUtils.formatDate(DateUtils.addMinutes(serviceDate, -1440));
        prevDate = DateUtils.formatDate(DateUtils.addMinutes(serviceDate, -2880));
      } else {
        currentDate = dateCode;
        prevDate = DateUtils.formatDate(DateUtils.addMinutes(serviceDate, -1440));
        nextDate = DateUtils.formatDate(DateUtils.addMinutes(serviceDate, 1440));
      }
      // The window runs from 02:00 on the current service day to 02:00 on the next, matching the
      // day boundary used above.
      windowStart = DateUtils.parseDateTime(currentDate + "0200");
      windowEnd = DateUtils.parseDateTime(nextDate + "0200");
      currActive = TimetableRepository.holidays.contains(currentDate);
      prevActive = TimetableRepository.holidays.contains(prevDate);
      nextActive = TimetableRepository.holidays.contains(nextDate);
      break;
    }
    // Runs even when no config matched, using whatever dayType was left from before; any value
    // other than 1 to 4 leaves forwardSearch unchanged.
    if (dayType == 1 || dayType == 3) {
      forwardSearch = true;
    } else if (dayType == 2 || dayType == 4) {
      forwardSearch = false;
    }
  }

  public static boolean isHoliday(Date date) {
    // Needs a prior loadRecord that matched a config, since the window is set there. Times after
    // windowEnd use the next day's flag and times before windowStart use the previous day's; the
    // exact boundaries count as the current day.
    if (date.getTime() > windowEnd.getTime()) return nextActive;
    if (date.getTime() < windowStart.getTime()) return prevActive;
    return currActive;
  }
}

/*
 * Keeps one city's transit network in static lists read from CSV files and answers timetable
 * questions over it. init clears everything, stores the city, language, region and data-folder
 * codes, then loads the city list, language labels and core network tables; the timetable, path
 * and station-info tables load separately through loadTimetable, loadPaths and loadInfoFiles. Each
 * loader does nothing when its list is already filled, so a clear must come before any reload.
 * Stations, links, ways and transfer rows are addressed by list position, and links carry row
 * indices into the weekday and weekend time tables and into both transfer tables. findNextTrain
 * and findPreviousTrain move a caller's date to a train, while findEarliestTime and findLatestTime
 * give the first and last times at a station.
 */
package app.timetable;

import app.util.AssetUtils;
import app.util.FileUtils;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * All state is static, so one data set is live per process and every caller shares it.
 */
public class TimetableRepository {
    /**
     * Set by init; dataPath is the folder readCsvLines reads from, and regionCode is the folder
     * readTextLines reads from.
     */
    public static String cityCode = "";
    public static String langCode = "";
    public static String regionCode = "";
    public static String dataPath = "";
    /**
     * Filled from mmcity.csv by loadCities; defaultCity is the entry whose code equals cityCode,
     * or null.
     */
    public static List<Station> cities = new ArrayList<>();
    public static Station defaultCity = null;
    /**
     * Filled by loadLangLabels: codes and names come from the LangCD and LangName rows, and the
     * three maps hold, per row key, the column chosen by langCode, column 1 and column 2.
     */
    public static List<String> langCodes = new ArrayList<>();
    public static List<String> langNames = new ArrayList<>();
    public static HashMap<String, String> langLabels = new HashMap<>();
    public static HashMap<String, String> langLabelsSecondary = new HashMap<>();
    public static HashMap<String, String> langLabelsTertiary = new HashMap<>();
    /**
     * Raw lines of holiday.csv; a dateCode counts as a holiday only when it equals one of them.
     */
    public static List<String> holidays = new ArrayList<>();
    /**
     * Tables filled by loadAll. Stations, lines, ways, links and both transfer tables are built
     * with each row's index passed to its record, so their ids are list positions that the get
     * methods read directly.
     */
    public static List<Config> configs = new ArrayList<>();
    public static List<CodeRecord> languages = new ArrayList<>();
    public static List<FeedRecord> unoEntries = new ArrayList<>();
    public static List<RouteTable> fares = new ArrayList<>();
    public static List<StopRecord> stations = new ArrayList<>();
    public static List<LineRecord> lines = new ArrayList<>();
    public static List<RouteRecord> ways = new ArrayList<>();
    public static List<Link> links = new ArrayList<>();
    public static List<TripRecord> transferFrom = new ArrayList<>();
    public static List<TripRecord> transferTo = new ArrayList<>();
    /**
     * The languages entry whose code matches langCode; localize reads it and cannot run while it
     * is null.
     */
    public static CodeRecord currentLanguage = null;
    /**
     * Row counts from the timetable.csv header; a weekdayCount of zero makes loadTimetableHeader
     * read the header again.
     */
    public static int weekdayCount = 0;
    public static int weekendCount = 0;
    /**
     * Rows of weekday.csv and weekend.csv in file order; weekendTimes is the same list as
     * weekdayTimes when weekendCount is zero.
     */
    public static List<Interval> weekdayTimes = new ArrayList<>();
    public static List<Interval> weekendTimes = new ArrayList<>();
    /**
     * Path records and the point list that their firstPoint and lastPoint index into, both filled
     * by loadPaths.
     */
    public static List<StationRecord> railPaths = new ArrayList<>();
    public static List<GeoPoint> latLngPaths = new ArrayList<>();
    /**
     * Station info rows per language, looked up by station label in getStationInfo.
     */
    public static List<FareRecord> infoCn = new ArrayList<>();
    public static List<FareRecord> infoTw = new ArrayList<>();
    public static List<FareRecord> infoEn = new ArrayList<>();

    /**
     * Each clear method empties one group so that the matching loader, which only reads into an
     * empty list, reads its files again.
     */
    public static void clearInfo() {
        infoCn.clear();
        infoTw.clear();
        infoEn.clear();
    }

    public static void clearPaths() {
        railPaths.clear();
        latLngPaths.clear();
    }

    /**
     * Resetting the counts matters because loadTimetableHeader only reads when weekdayCount is
     * zero.
     */
    public static void clearTimetable() {
        weekdayCount = 0;
        weekendCount = 0;
        weekdayTimes.clear();
        weekendTimes.clear();
    }

    public static void clearCities() {
        defaultCity = null;
        cities.clear();
    }

    public static void clearLangLabels() {
        langCodes.clear();
        langNames.clear();
        langLabels.clear();
        langLabelsSecondary.clear();
        langLabelsTertiary.clear();
    }

    /**
     * Returns the earliest first departure over all links leaving the station, or -1 if none has
     * one. A dateCode listed in holidays selects the weekend table.
     */
    public static int findEarliestTime(int stationIndex, String dateCode) {
        boolean containsHoliday = holidays.contains(dateCode);
        int bestTime = -1;
        for (Link link : links) {
            if (link.fromStop == stationIndex) {
                int currentDepTime = computeEarliestTime(link, containsHoliday);
                // A link without a first train gives -1 and is skipped; bestTime stays -1 until a
                // real time arrives, so a station whose links all lack trains returns -1.
                if (currentDepTime == -1) {
                    continue;
                } else if (bestTime == -1 || bestTime > currentDepTime) {
                    bestTime = currentDepTime;
                }
            }
        }
        return bestTime;
    }

    /**
     * Earliest departure for one link in the chosen table, or -1. When the link's way has duration
     * zero, the time is instead backed off from the first train of each connecting link: that
     * train's start, less the transfer delay, less this link's duration.
     */
    private static int computeEarliestTime(Link link, boolean is_holiday) {
        RouteRecord route = getRailLine(link.railLineId);
        int departureTime = -1;
        if (route.duration == 0) {
            // earliest departure over the first trains of the connecting links
            for (IntPair outLinks : getOutgoingTransfers(link.id)) {
                Link fromLink = getLink(outLinks.second);
                TripRecord arrTimeIdx = getWayFrom(outLinks.first);
                // a connecting link without trains of its own has no first train to offer
                if ((is_holiday ? fromLink.weekendFirst : fromLink.weekdayFirst) == -1)
                    continue;
                Interval interval = is_holiday ? getWeekendTime(fromLink.weekendFirst) : getWeekdayTime(fromLink.weekdayFirst);
                // Example: a connecting first train at 360 with a delay of 5 over a link of
                // duration 3 gives 360 - 5 - 3 = 352.
                int actualDepTime = (interval.start - arrTimeIdx.delay) - link.duration;
                if (departureTime == -1 || departureTime > actualDepTime) {
                    departureTime = actualDepTime;
                }
            }
            return departureTime;
        }
        // Otherwise the answer is the start of the link's own first train in the weekend or
        // weekday table, or -1 when the link has no first train there.
        if (is_holiday) {
            int weekendFirst = link.weekendFirst;
            if (weekendFirst == -1) {
                return departureTime;
            }
            departureTime = getWeekendTime(weekendFirst).start;
            return departureTime;
        }
        int weekdayFirst = link.weekdayFirst;
        if (weekdayFirst == -1) {
            return departureTime;
        }
        departureTime = getWeekdayTime(weekdayFirst).start;
        return departureTime;
    }

    /**
     * Binary search over weekday rows st..end for the last train whose end is at or before
     * actualTime; findPreviousTrain calls it only when actualTime lies between the first and last
     * train's end. st only moves to rows ending before actualTime, end only to rows ending after
     * it, and an exact match stops the loop.
     */
    private static Interval searchWeekdayByEnd(int actualTime, int st, int end) {
        Interval interval;
        if (st != end) {
            int mid = (st + end) / 2;
            do {
                int endTime = getWeekdayTime(mid).end;
                if (actualTime > endTime) {
                    st = mid;
                } else {
                    if (actualTime >= endTime) {
                        break;
                    }
                    end = mid;
                }
                mid = (st + end) / 2;
            } while (end - st > 1);
            // Example: ends 300, 360, 420, 480 in rows 0 to 3 with actualTime 400: row 1 ends at
            // 360, so st becomes 1; row 2 ends at 420, so end becomes 2; the loop stops and row 1
            // is returned.
            interval = getWeekdayTime(mid);
            if (actualTime == interval.end) {
                return interval;
            }
        }
        // With no exact match, or when st equals end, row st is the latest train ending before
        // actualTime.
        interval = getWeekdayTime(st);
        return interval;
    }

    /**
     * Finds the train to board on targetLink at or after dates[0]. dates is a one-element in-out
     * slot: on success dates[0] moves forward to the chosen train's start, and the returned row
     * holds its times. transfers is a transferFrom row index, or -1 for a first leg as in the
     * pairs from getLinksFrom. Returns null when no train fits within a day of the service date.
     */
    public static Interval findNextTrain(int transfers, int targetLink, Date[] dates) {
        Link lk = getLink(targetLink);
        // The transfer's delay is added before searching only when its flag is nonzero, so the
        // search starts delay minutes later.
        if (transfers != -1) {
            TripRecord tt = getWayFrom(transfers);
            if (tt.flag != 0) {
                dates[0] = DateUtils.addMinutes(dates[0], tt.delay);
            }
        }
        // Gives up once dates[0] lies more than 1440 minutes from serviceDate as measured by
        // minutesBetween.
        if (DateUtils.minutesBetween(dates[0], ServiceState.serviceDate) > 1440) {
            return null;
        }
        // Minute of the day counted from referenceDate. Minutes below 120 are lifted by 1440, so a
        // day runs from 120 to 1559 and an hour just after midnight compares after evening trains:
        // minute 30 becomes 1470.
        int actualTime = DateUtils.minutesBetween(dates[0], ServiceState.referenceDate) % 1440;
        if (actualTime < 120) {
            actualTime += 1440;
        }
        // A link with no table at all is treated as leaving at once and arriving duration minutes
        // later, with -1 in place of a row index and dates[0] unchanged.
        if (lk.weekdayFirst == -1 && lk.weekdayLast == -1 && lk.weekendFirst == -1 && lk.weekendLast == -1) {
            return new Interval(-1, targetLink, actualTime, lk.duration + actualTime);
        }
        // When only some tables exist, a day whose own table is missing has no train.
        if (lk.weekdayFirst == -1 || lk.weekdayLast == -1 || lk.weekendFirst == -1 || lk.weekendLast == -1) {
            if (!ServiceState.isHoliday(dates[0]) && lk.weekdayFirst == -1) {
                return null;
            }
            if (ServiceState.isHoliday(dates[0]) && lk.weekendFirst == -1) {
                return null;
            }
        }
        Interval interval;
        // isHoliday selects the weekend table when true and the weekday table when false.
        if (!ServiceState.isHoliday(dates[0])) {
            // Before the first train, that train is taken and dates[0] moves forward by the wait.
            if (actualTime < getWeekdayTime(lk.weekdayFirst).start) {
                interval = getWeekdayTime(lk.weekdayFirst);
                dates[0] = DateUtils.addMinutes(dates[0], interval.start - actualTime);
            } else if (actualTime <= getWeekdayTime(lk.weekdayLast).start) {
                // Between the first and last start, searchWeekdayByStart picks the first train
                // starting at or after actualTime.
                interval = searchWeekdayByStart(actualTime, lk.weekdayFirst, lk.weekdayLast);
                dates[0] = DateUtils.addMinutes(dates[0], interval.start - actualTime);
            } else {
                // After the last train, the next day's first train is used, from the weekend table
                // when that day is a holiday. The shift is start + 1440 - actualTime: with
                // actualTime 1500 and a first train at 330 that is 330 + 1440 - 1500 = 270
                // minutes.
                if (ServiceState.isHoliday(DateUtils.addMinutes(dates[0], 1440))) {
                    int i = lk.weekendFirst;
                    if (i == -1) {
                        return null;
                    }
                    interval = getWeekendTime(i);
                } else {
                    interval = getWeekdayTime(lk.weekdayFirst);
                }
                dates[0] = DateUtils.addMinutes(dates[0], (interval.start + 1440) - actualTime);
            }
            // Moving to the next day can push dates[0] past the one-day window, which also gives
            // null.
            if (DateUtils.minutesBetween(dates[0], ServiceState.serviceDate) > 1440) {
                return null;
            }
        } else {
            // Same steps over the weekend table; after the last train the next day uses the
            // weekday table unless it is also a holiday.
            if (actualTime < getWeekendTime(lk.weekendFirst).start) {
                interval = getWeekendTime(lk.weekendFirst);
                dates[0] = DateUtils.addMinutes(dates[0], interval.start - actualTime);
            } else if (actualTime <= getWeekendTime(lk.weekendLast).start) {
                interval = searchWeekendByStart(actualTime, lk.weekendFirst, lk.weekendLast);
                dates[0] = DateUtils.addMinutes(dates[0], interval.start - actualTime);
            } else {
                if (ServiceState.isHoliday(DateUtils.addMinutes(dates[0], 1440))) {
                    interval = getWeekendTime(lk.weekendFirst);
                } else {
                    int i2 = lk.weekdayFirst;
                    if (i2 == -1) {
                        return null;
                    }
                    interval = getWeekdayTime(i2);
                }
                dates[0] = DateUtils.addMinutes(dates[0], (interval.start + 1440) - actualTime);
            }
            if (DateUtils.minutesBetween(dates[0], ServiceState.serviceDate) > 1440) {
                return null;
            }
        }
        return interval;
    }

    /**
     * Linear search by name that returns the first match, or a new empty FareRecord instead of
     * null, so getStationInfo can read fields without checks.
     */
    public static FareRecord findInfo(List<FareRecord> list, String name) {
        FareRecord info = new FareRecord();
        for (FareRecord item : list) {
            if (StringUtils.equalsText(name, item.name)) {
                info = item;
                break;
            }
        }
        return info;
    }

    /**
     * Pairs hold a transfer row index first and a link index second; a null pair or a second of -1
     * gives null.
     */
    public static Link getLinkOf(IntPair pair) {
        if (pair == null || pair.second == -1) {
            return null;
        }
        return getLink(pair.second);
    }

    /**
     * Returns column 2 of the mmlang.csv row for key, whatever langCode is.
     */
    public static String getLangLabel(String key) {
        return langLabelsTertiary.get(key);
    }

    /**
     * Picks one of three texts by currentLanguage. Main language "cn" tries c, tw, en in turn, and
     * "tw" tries tw, c, en. Any other language takes en first, then tw before c when the
     * sub-language is "tw" or c before tw otherwise, ending in "" instead of en. A candidate is
     * passed over whenever StringUtils.isEmpty accepts it.
     */
    public static String localize(String c, String tw, String en) {
        String s = currentLanguage.mainLanguage;
        String e = currentLanguage.subLanguage;
        if (StringUtils.equalsText(s, "cn")) {
            if (!StringUtils.isEmpty(c)) {
                return c;
            }
            if (!StringUtils.isEmpty(tw)) {
                return tw;
            }
            return en;
        }
        if (StringUtils.equalsText(s, "tw")) {
            if (!StringUtils.isEmpty(tw)) {
                return tw;
            }
            if (!StringUtils.isEmpty(c)) {
                return c;
            }
            return en;
        }
        if (!StringUtils.isEmpty(en)) {
            return en;
        }
        if (StringUtils.equalsText(e, "tw")) {
            if (!StringUtils.isEmpty(tw)) {
                return tw;
            }
            if (!StringUtils.isEmpty(c)) {
                return c;
            }
            return "";
        }
        if (!StringUtils.isEmpty(c)) {
            return c;
        }
        if (StringUtils.isEmpty(tw)) {
            return "";
        }
        return tw;
    }

    /**
     * Every link ending at station i, paired with -1 as the transfer index because none is used to
     * reach it.
     */
    public static List<IntPair> getLinksTo(int i) {
        List<IntPair> transfers = new ArrayList<>();
        for (Link lk : links) {
            if (lk.toStop == i) transfers.add(new IntPair(-1, lk.id));
        }
        return transfers;
    }

    /**
     * Reads count rows of two columns through parseMatrix and wraps each with its row number, so
     * list position equals the row index that links store in weekdayFirst and the other time
     * fields.
     */
    private static List<Interval> parseTimes(String fileName, int count) {
        List<Interval> times = new ArrayList<>(count);
        int[][] ds = parseMatrix(fileName, count);
        for (int i = 0; i < count; i++) {
            times.add(new Interval(i, ds[i]));
        }
        return times;
    }

    /**
     * findLanguage searches languages, so currentLanguage can only be set after loadLanguages has
     * run. Each loader returns at once when its list is already filled.
     */
    public static void loadAll() {
        loadLanguageHolidays();
        loadConfigs();
        loadLanguages();
        loadUnos();
        loadFares();
        loadStations();
        loadLines();
        loadWays();
        loadLinks();
        loadTransferFrom();
        loadTransferTo();
        currentLanguage = findLanguage(langCode);
    }

    /**
     * Clears every group, including timetable, paths and info, before storing the new codes,
     * because the loaders skip filled lists. The fields must be set before loading: loadCities
     * reads under regionCode and matches cityCode, and loadLangLabels picks columns by langCode.
     * Timetable, paths and info stay empty until their own load methods run.
     */
    public static void init(String cityCode, String langCode, String regionCode, String dataPath) {
        clearInfo();
        clearPaths();
        clearTimetable();
        clearAll();
        clearLangLabels();
        clearCities();
        TimetableRepository.cityCode = cityCode;
        TimetableRepository.langCode = langCode;
        TimetableRepository.regionCode = regionCode;
        TimetableRepository.dataPath = dataPath;
        loadCities();
        loadLangLabels();
        loadAll();
    }

    /**
     * Mirror of findEarliestTime over links arriving at the station: the latest last arrival, or
     * -1 when no arriving link has one. A dateCode listed in holidays selects the weekend table.
     */
    public static int findLatestTime(int stationIdx, String dateCode) {
        boolean containsHoliday = holidays.contains(dateCode);
        int currentArrTime, latestArrTime = -1;
        for (Link lk : links) {
            if (lk.toStop == stationIdx) {
                currentArrTime = computeLatestTime(lk, containsHoliday);
                if (currentArrTime == -1) {
                    continue;
                } else if (latestArrTime == -1 || latestArrTime < currentArrTime) {
                    latestArrTime = currentArrTime;
                }
            }
        }
        return latestArrTime;
    }

    /**
     * Latest arrival over one link, or -1. When the link's way has duration zero, the time is
     * built from each feeding link's last train: its end, plus the transfer delay, plus this
     * link's duration, so 1450 + 4 + 2 = 1456. Otherwise it is the end of the link's own last
     * train.
     */
    private static int computeLatestTime(Link link, boolean is_holiday) {
        int totalTime, latestArrTime = -1;

        RouteRecord line = getRailLine(link.railLineId);
        if (line.duration == 0) {
            // latest arrival over the last trains of the feeding links
            for (IntPair itr : getIncomingTransfers(link.id)) {
                Link fromLink = getLink(itr.second);
                TripRecord trip = getWayTo(itr.first);
                // a feeding link without trains of its own has no last train to offer
                if ((is_holiday ? fromLink.weekendLast : fromLink.weekdayLast) == -1)
                    continue;
                Interval timeDur = is_holiday ? getWeekendTime(fromLink.weekendLast) : getWeekdayTime(fromLink.weekdayLast);
                totalTime = timeDur.end + trip.delay + link.duration;
                if (latestArrTime == -1 || latestArrTime < totalTime) {
                    latestArrTime = totalTime;
                }
            }
        } else {
            if (is_holiday) {
                if (link.weekendLast == -1) {
                    return latestArrTime;
                }
                latestArrTime = getWeekendTime(link.weekendLast).end;
            } else {
                if (link.weekdayLast == -1) {
                    return latestArrTime;
                }
                latestArrTime = getWeekdayTime(link.weekdayLast).end;
            }
        }
        return latestArrTime;
    }

    /**
     * Linear search by code; null when no city matches.
     */
    public static Station findCity(String cityCode) {
        for (Station city : cities) {
            if (StringUtils.equalsText(cityCode, city.code)) {
                return city;
            }
        }
        return null;
    }

    /**
     * Same search as searchWeekdayByEnd, but it reads the weekend table.
     */
    private static Interval searchWeekendByEnd(int actualTime, int st, int end) {
        Interval interval;
        if (st != end) {
            int mid = (st + end) / 2;
            do {
                int endTime = getWeekendTime(mid).end;
                if (actualTime > endTime) {
                    st = mid;
                } else {
                    if (actualTime >= endTime) {
                        break;
                    }
                    end = mid;
                }
                mid = (st + end) / 2;
            } while (end - st > 1);
            interval = getWeekendTime(mid);
            if (actualTime == interval.end) {
                return interval;
            }
        }
        interval = getWeekendTime(st);
        return interval;
    }

    /**
     * Mirror of findNextTrain going backwards: finds the last train on targetLink arriving at or
     * before dates[0], moves dates[0] back to that train's end and returns its row. transfers
     * indexes transferTo, and its delay is subtracted when the flag is nonzero. Returns null when
     * nothing fits within a day of serviceDate.
     */
    public static Interval findPreviousTrain(int transfers, int targetLink, Date[] dates) {
        Link lk = getLink(targetLink);
        if (transfers != -1) {
            TripRecord tt = getWayTo(transfers);
            if (tt.flag != 0) {
                dates[0] = DateUtils.addMinutes(dates[0], -tt.delay);
            }
        }
        // The window check passes serviceDate first to minutesBetween, the reverse of
        // findNextTrain.
        if (DateUtils.minutesBetween(ServiceState.serviceDate, dates[0]) > 1440) {
            return null;
        }
        int actualTime = DateUtils.minutesBetween(dates[0], ServiceState.referenceDate) % 1440;
        if (actualTime < 120) {
            actualTime += 1440;
        }
        if (lk.weekdayFirst == -1 && lk.weekdayLast == -1 && lk.weekendFirst == -1 && lk.weekendLast == -1) {
            // Without any table the link is taken to arrive now, having left duration minutes
            // earlier.
            return new Interval(-1, targetLink, actualTime - lk.duration, actualTime);
        }
        if (lk.weekdayFirst == -1 || lk.weekdayLast == -1 || lk.weekendFirst == -1 || lk.weekendLast == -1) {
            if (!ServiceState.isHoliday(dates[0]) && lk.weekdayFirst == -1) {
                return null;
            }
            if (ServiceState.isHoliday(dates[0]) && lk.weekendFirst == -1) {
                return null;
            }
        }
        Interval interval;
        if (!ServiceState.isHoliday(dates[0])) {
            // At or after the last arrival that train is the answer; between the first and last
            // arrival the search picks the latest end not after actualTime.
            if (actualTime >= getWeekdayTime(lk.weekdayLast).end) {
                interval = getWeekdayTime(lk.weekdayLast);
                dates[0] = DateUtils.addMinutes(dates[0], interval.end - actualTime);
            } else if (actualTime >= getWeekdayTime(lk.weekdayFirst).end) {
                interval = searchWeekdayByEnd(actualTime, lk.weekdayFirst, lk.weekdayLast);
                dates[0] = DateUtils.addMinutes(dates[0], interval.end - actualTime);
            } else {
                // Before the first arrival, the previous day's last train is used, from the
                // weekend table when that day is a holiday. The shift is end - 1440 - actualTime:
                // with actualTime 400 and a last end of 1500 that is 1500 - 1440 - 400 = -340
                // minutes.
                if (ServiceState.isHoliday(DateUtils.addMinutes(dates[0], -1440))) {
                    int i = lk.weekendLast;
                    if (i == -1) {
                        return null;
                    }
                    interval = getWeekendTime(i);
                } else {
                    interval = getWeekdayTime(lk.weekdayLast);
                }
                dates[0] = DateUtils.addMinutes(dates[0], (interval.end - 1440) - actualTime);
            }
            if (DateUtils.minutesBetween(ServiceState.serviceDate, dates[0]) > 1440) {
                return null;
            }
        } else {
            // Weekend version; the previous day uses the weekday table unless it is a holiday too.
            if (actualTime >= getWeekendTime(lk.weekendLast).end) {
                interval = getWeekendTime(lk.weekendLast);
                dates[0] = DateUtils.addMinutes(dates[0], interval.end - actualTime);
            } else if (actualTime >= getWeekendTime(lk.weekendFirst).end) {
                interval = searchWeekendByEnd(actualTime, lk.weekendFirst, lk.weekendLast);
                dates[0] = DateUtils.addMinutes(dates[0], interval.end - actualTime);
            } else {
                if (ServiceState.isHoliday(DateUtils.addMinutes(dates[0], -1440))) {
                    interval = getWeekendTime(lk.weekendLast);
                } else {
                    int i2 = lk.weekdayLast;
                    if (i2 == -1) {
                        return null;
                    }
                    interval = getWeekdayTime(i2);
                }
                dates[0] = DateUtils.addMinutes(dates[0], (interval.end - 1440) - actualTime);
            }
            if (DateUtils.minutesBetween(ServiceState.serviceDate, dates[0]) > 1440) {
                return null;
            }
        }
        return interval;
    }

    /**
     * Lists the links reachable after linksIdx through its inclusive range
     * transferFromStart..transferFromEnd of transferFrom rows; -1 at either bound means none.
     * Links leading back to this link's starting stop are left out, and each pair holds the
     * transfer row id and the next link id.
     */
    public static List<IntPair> getOutgoingTransfers(int linksIdx) {
        List<IntPair> result = new ArrayList<>();
        Link lk = getLink(linksIdx);
        TripRecord trip;
        if (lk.transferFromStart != -1 && lk.transferFromEnd != -1) {
            for (int i = lk.transferFromStart; i <= lk.transferFromEnd; i++) {
                trip = getWayFrom(i);
                Link nxt = getLink(trip.toLink);
                if (lk.fromStop != nxt.toStop) {
                    result.add(new IntPair(trip.id, nxt.id));
                }
            }
        }
        return result;
    }

    /**
     * Needs loadPaths first. A record matches one direction or the reverse. Its point range is an
     * inclusive index range into latLngPaths, walked backwards for the reverse, so points always
     * run from departure.
     */
    public static List<GeoPoint> getPathsBetween(String line, String departure, String arrival) {
        List<GeoPoint> result = new ArrayList<>();
        for (StationRecord r : railPaths) {
            if (StringUtils.equalsText(r.name, line)) {
                if (StringUtils.equalsText(r.fromStation, departure) && StringUtils.equalsText(r.toStation, arrival)) {
                    for (int x = r.firstPoint; x <= r.lastPoint; x++) {
                        result.add(latLngPaths.get(x));
                    }
                } else if (StringUtils.equalsText(r.fromStation, arrival) && StringUtils.equalsText(r.toStation, departure)) {
                    for (int x = r.lastPoint; x >= r.firstPoint; x--) {
                        result.add(latLngPaths.get(x));
                    }
                }
            }
        }
        return result;
    }

    /**
     * init does not call this; it must run before getStationInfo so the info lists hold rows.
     */
    public static void loadInfoFiles() {
        loadInfoCn();
        loadInfoTw();
        loadInfoEn();
    }

    /**
     * Reads the file under dataPath as a grid of count rows and 2 columns.
     */
    public static int[][] parseMatrix(String fileName, int count) {
        return AssetUtils.parseCsvGrid(FileUtils.joinPath(dataPath, fileName), count, 2);
    }

    /**
     * Binary search over weekday rows st..end for the first train starting at or after actualTime;
     * the caller keeps actualTime between the first and last start. When no row starts exactly at
     * actualTime, the upper bound end is returned.
     */
    private static Interval searchWeekdayByStart(int actualTime, int st, int end) {
        if (st != end) {
            int mid = (st + end) / 2;
            do {
                int startTime = getWeekdayTime(mid).start;
                if (actualTime > startTime) {
                    st = mid;
                } else {
                    if (actualTime >= startTime) {
                        break;
                    }
                    end = mid;
                }
                mid = (st + end) / 2;
            } while (end - st > 1);
            Interval interval = getWeekdayTime(mid);
            // Example: starts 300, 360, 420, 480 with actualTime 400 leave st at 1 and end at 2,
            // so row 2, starting at 420, is the next train.
            return actualTime == interval.start ? interval : getWeekdayTime(end);
        }
        return getWeekdayTime(st);
    }

    /**
     * Uses the langCode column and falls back to column 1 when that entry is empty.
     */
    public static String getLocalizedName(String key) {
        String test = langLabels.get(key);
        if (StringUtils.isEmpty(test)) {
            return langLabelsSecondary.get(key);
        }
        return test;
    }

    /**
     * Mirror of getOutgoingTransfers over transferTo rows: links feeding into linksIdx, leaving
     * out those that start at this link's end stop; pairs hold the transfer row id and the feeding
     * link id.
     */
    public static List<IntPair> getIncomingTransfers(int linksIdx) {
        List<IntPair> result = new ArrayList<>();
        Link link = getLink(linksIdx);
        TripRecord trip;
        int i = link.transferToStart;
        if (i != -1 && link.transferToEnd != -1) {
            for (; i <= link.transferToEnd; i++) {
                trip = getWayTo(i);
                Link fromLink = getLink(trip.fromLink);
                if (link.toStop != fromLink.fromStop) {
                    result.add(new IntPair(trip.id, fromLink.id));
                }
            }
        }
        return result;
    }

    /**
     * init does not call this; getPathsBetween needs it first.
     */
    public static void loadPaths() {
        loadRailPaths();
        loadLatLngPaths();
    }

    /**
     * Linear search by code; null when no language matches, which leaves currentLanguage null
     * after loadAll.
     */
    public static CodeRecord findLanguage(String langCode) {
        for (CodeRecord item : languages) {
            if (StringUtils.equalsText(langCode, item.code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same search as searchWeekdayByStart, over the weekend table.
     */
    private static Interval searchWeekendByStart(int actualTime, int st, int end) {
        if (st != end) {
            int mid = (st + end) / 2;
            do {
                int startTime = getWeekendTime(mid).start;
                if (actualTime > startTime) {
                    st = mid;
                } else {
                    if (actualTime >= startTime) {
                        break;
                    }
                    end = mid;
                }
                mid = (st + end) / 2;
            } while (end - st > 1);
            Interval interval = getWeekendTime(mid);
            return actualTime == interval.start ? interval : getWeekendTime(end);
        }
        return getWeekendTime(st);
    }

    /**
     * Every link starting at the station, paired with -1 as the transfer index, the form
     * findNextTrain expects for a first leg.
     */
    public static List<IntPair> getLinksFrom(int stationID) {
        List<IntPair> result = new ArrayList<>();
        for (Link lk : links) {
            if (lk.fromStop == stationID) {
                result.add(new IntPair(-1, lk.id));
            }
        }
        return result;
    }

    /**
     * init does not call this. The header must come first because its counts size both tables, and
     * a zero weekendCount makes the weekend table reuse the weekday one.
     */
    public static void loadTimetable() {
        loadTimetableHeader();
        loadWeekdayTimes();
        loadWeekendTimes();
    }

    /**
     * The name is upper-cased before matching, so codes must be stored in upper case. An
     * empty name gives null.
     */
    public static FeedRecord findUnoByName(String stationName) {
        if (!StringUtils.isEmpty(stationName)) {
            String name = stationName.toUpperCase();
            for (FeedRecord x : unoEntries) {
                if (StringUtils.equalsText(name, x.code)) {
                    return x;
                }
            }
        }
        return null;
    }

    /**
     * Builds one record from the three language tables matched by station label; a missing row
     * gives an empty record, so localize falls through to the other languages.
     */
    public static FareRecord getStationInfo(int stationID) {
        FareRecord r = new FareRecord();
        StopRecord s = getStation(stationID);
        String name = s.label;
        FareRecord c = findInfo(infoCn, name);
        FareRecord tw = findInfo(infoTw, name);
        FareRecord en = findInfo(infoEn, name);
        r.exitText = localize(c.exitText, tw.exitText, en.exitText);
        r.facilityText = localize(c.facilityText, tw.facilityText, en.facilityText);
        r.exitUrl = localize(c.exitUrl, tw.exitUrl, en.exitUrl);
        r.facilityUrl = localize(c.facilityUrl, tw.facilityUrl, en.facilityUrl);
        r.floorMapUrl = localize(c.floorMapUrl, tw.floorMapUrl, en.floorMapUrl);
        return r;
    }

    /**
     * This and the other table loaders read only into an empty list and build one record per line;
     * a missing file leaves the list empty.
     */
    private static void loadConfigs() {
        if (configs.isEmpty()) {
            for (String line : readCsvLines("config.csv")) {
                configs.add(new Config(line));
            }
        }
    }

    /**
     * The name is upper-cased before matching station labels, and an empty name gives null.
     */
    public static StopRecord findStationByName(String stationName) {
        if (!StringUtils.isEmpty(stationName)) {
            String name = stationName.toUpperCase();
            for (StopRecord rec : stations) {
                if (StringUtils.equalsText(name, rec.label)) {
                    return rec;
                }
            }
        }
        return null;
    }

    public static LineRecord getLine(int lineId) {
        return lines.get(lineId);
    }

    private static void loadFares() {
        if (fares.isEmpty()) {
            for (String line : readCsvLines("fare.csv")) {
                fares.add(new RouteTable(line));
            }
        }
    }

    /**
     * Looks up the uno entry by the line's name, through findUnoByName's upper-casing.
     */
    public static FeedRecord getUnoOfLine(int lineId) {
        return findUnoByName(getLine(lineId).name);
    }

    /**
     * Lines are kept as raw strings; findEarliestTime and findLatestTime compare date codes
     * against them.
     */
    private static void loadLanguageHolidays() {
        if (holidays.isEmpty()) {
            String[] mm = readCsvLines("holiday.csv");
            holidays.addAll(Arrays.asList(mm));
        }
    }

    /**
     * A missing file gives an empty array instead of failing, and the text is trimmed first so a
     * trailing newline adds no empty line.
     */
    public static String[] readCsvLines(String fileName) {
        String[] empty = {};
        String path = FileUtils.joinPath(dataPath, fileName);
        return FileUtils.pathExists(path) ? StringUtils.splitLines(AssetUtils.readTextFile(path).trim()) : empty;
    }

    public static Link getLink(int linksIdx) {
        return links.get(linksIdx);
    }

    private static void loadInfoCn() {
        if (infoCn.isEmpty()) {
            for (String line : readCsvLines("info_cn.csv")) {
                infoCn.add(new FareRecord(line));
            }
        }
    }

    /**
     * Reads under regionCode, not dataPath, and does not check that the file exists.
     */
    public static String[] readTextLines(String fileName) {
        String path = FileUtils.joinPath(regionCode, fileName);
        return StringUtils.splitLines(AssetUtils.readTextFile(path).trim());
    }

    public static StopRecord getStation(int stationIdx) {
        return stations.get(stationIdx);
    }

    private static void loadInfoEn() {
        if (infoEn.isEmpty()) {
            String[] mm = readCsvLines("info_en.csv");
            for (String line : mm) {
                infoEn.add(new FareRecord(line));
            }
        }
    }

    public static FeedRecord getUnoOfStation(int stationID) {
        return findUnoByName(getStation(stationID).label);
    }

    private static void loadInfoTw() {
        if (infoTw.isEmpty()) {
            String[] mm = readCsvLines("info_tw.csv");
            for (String line : mm) {
                infoTw.add(new FareRecord(line));
            }
        }
    }

    public static TripRecord getWayFrom(int i) {
        return transferFrom.get(i);
    }

    private static void loadLanguages() {
        if (languages.isEmpty()) {
            for (String line : readCsvLines("lang.csv")) {
                languages.add(new CodeRecord(line));
            }
        }
    }

    public static TripRecord getWayTo(int i) {
        return transferTo.get(i);
    }

    /**
     * Replaces the list with one sized to the row count and passes each row's index, so
     * getLine(id) is a direct position lookup.
     */
    private static void loadLines() {
        if (lines.isEmpty()) {
            String[] vs = readCsvLines("line.csv");
            int routes = vs.length;
            lines = new ArrayList<>(routes);
            for (int i = 0; i < routes; i++) {
                lines.add(new LineRecord(i, vs[i]));
            }
        }
    }

    public static RouteRecord getRailLine(int i) {
        return ways.get(i);
    }

    private static void loadLinks() {
        if (links.isEmpty()) {
            String[] st = readCsvLines("link.csv");
            int stations = st.length;
            links = new ArrayList<>(stations);
            for (int i = 0; i < stations; i++) {
                links.add(new Link(i, st[i]));
            }
        }
    }

    public static Interval getWeekdayTime(int i) {
        return weekdayTimes.get(i);
    }

    /**
     * Blank lines are skipped. defaultCity is looked up only while the list loads, so cityCode
     * must be set beforehand.
     */
    public static void loadCities() {
        if (cities.isEmpty()) {
            String[] mm = readTextLines("mmcity.csv");
            for (String line : mm) {
                if (!StringUtils.isEmpty(line)) {
                    cities.add(new Station(line));
                }
            }
            defaultCity = findCity(cityCode);
        }
    }

    public static Interval getWeekendTime(int i) {
        return weekendTimes.get(i);
    }

    /**
     * Rows split on "<,>", with column 0 as the key. langIdx is one past langCode's position in
     * the LangCD row, matching the columns; if langCode is absent, indexOf gives -1 and langIdx 0,
     * so langLabels maps each key to itself. Rows before LangCD also use column 0.
     */
    public static void loadLangLabels() {
        if (langCodes.isEmpty()) {
            String[] mm = readTextLines("mmlang.csv");
            int langIdx = 0;
            for (String line : mm) {
                if (!StringUtils.isEmpty(line)) {
                    String[] values = StringUtils.split(line, "<,>");
                    String name = values[0];
                    if (StringUtils.equalsText(name, "LangCD")) {
                        langCodes.addAll(Arrays.asList(values));
                        langCodes.remove(0);
                        // Example: a row "LangCD<,>a<,>b" with langCode "b" gives codes [a, b] and
                        // langIdx 2.
                        langIdx = langCodes.indexOf(langCode) + 1;
                    } else if (StringUtils.equalsText(name, "LangName")) {
                        langNames.addAll(Arrays.asList(values));
                        langNames.remove(0);
                    }
                    HashMap<String, String> hashMap = langLabels;
                    // Every row is stored, the LangCD and LangName rows too, and each needs at
                    // least three columns.
                    hashMap.put(name, values[langIdx]);
                    HashMap<String, String> hashMap2 = langLabelsSecondary;
                    hashMap2.put(name, values[1]);
                    HashMap<String, String> hashMap3 = langLabelsTertiary;
                    hashMap3.put(name, values[2]);
                }
            }
        }
    }

    private static void loadLatLngPaths() {
        if (latLngPaths.isEmpty()) {
            for (String line : readCsvLines("path_latlng.csv")) {
                latLngPaths.add(new GeoPoint(line));
            }
        }
    }

    private static void loadRailPaths() {
        if (railPaths.isEmpty()) {
            for (String line : readCsvLines("path_rail.csv")) {
                railPaths.add(new StationRecord(line));
            }
        }
    }

    private static void loadStations() {
        if (stations.isEmpty()) {
            String[] st = readCsvLines("station.csv");
            int length = st.length;
            stations = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                stations.add(new StopRecord(i, st[i]));
            }
        }
    }

    /**
     * Only the first line is read: its fields 1 and 2 give the weekday and weekend row counts.
     */
    private static void loadTimetableHeader() {
        if (weekdayCount == 0) {
            String[] head = readCsvLines("timetable.csv");
            String[] v = StringUtils.splitComma(head[0]);
            weekdayCount = Integer.parseInt(v[1]);
            weekendCount = Integer.parseInt(v[2]);
        }
    }

    /**
     * The row index goes to each TripRecord, so getWayFrom(i) and getWayTo(i) read row i.
     */
    private static void loadTransferFrom() {
        if (transferFrom.isEmpty()) {
            String[] tf = readCsvLines("transferfrom.csv");
            int length = tf.length;
            transferFrom = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                transferFrom.add(new TripRecord(i, tf[i]));
            }
        }
    }

    private static void loadTransferTo() {
        if (transferTo.isEmpty()) {
            String[] tt = readCsvLines("transferto.csv");
            int length = tt.length;
            transferTo = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                transferTo.add(new TripRecord(i, tt[i]));
            }
        }
    }

    private static void loadUnos() {
        if (unoEntries.isEmpty()) {
            String[] uno = readCsvLines("uno.csv");
            for (String line : uno) {
                unoEntries.add(new FeedRecord(line));
            }
        }
    }

    private static void loadWays() {
        if (ways.isEmpty()) {
            String[] vs = readCsvLines("way.csv");
            int line = vs.length;
            ways = new ArrayList<>(line);
            for (int i = 0; i < line; i++) {
                ways.add(new RouteRecord(i, vs[i]));
            }
        }
    }

    private static void loadWeekdayTimes() {
        if (weekdayTimes.isEmpty()) {
            weekdayTimes = parseTimes("weekday.csv", weekdayCount);
        }
    }

    private static void loadWeekendTimes() {
        if (weekendTimes.isEmpty()) {
            // without a separate weekend table the weekday table is shared
            if (weekendCount == 0) {
                // The weekday table is loaded before being shared, and a later clear of either
                // table then empties both.
                loadWeekdayTimes();
                weekendTimes = weekdayTimes;
            } else {
                weekendTimes = parseTimes("weekend.csv", weekendCount);
            }
        }
    }

    /**
     * Resets exactly what loadAll fills; cities, labels, timetable, paths and info have their own
     * clear methods.
     */
    public static void clearAll() {
        currentLanguage = null;
        holidays.clear();
        configs.clear();
        languages.clear();
        unoEntries.clear();
        fares.clear();
        stations.clear();
        lines.clear();
        ways.clear();
        links.clear();
        transferFrom.clear();
        transferTo.clear();
    }
}

/*
 * Static helpers that turn timetable data from TimetableRepository, StationNames and TripState
 * into display pieces: styled note and header text, a sectioned station list, schedule summaries
 * and departure times grouped by hour. Lines and their stops travel as two parallel lists, where
 * entry i of the stop list belongs to line i. buildGroupedList, filterStations, findLinesFor and
 * getEntryAt all keep or rely on that pairing. A stop's times come from the first link that leaves
 * it with the given id, and that link holds first and last indices into the weekday or weekend
 * time table.
 */
package com.jalvovia.metroman.route2;

import android.text.SpannableStringBuilder;

import app.timetable.Interval;
import app.timetable.LineRecord;
import app.timetable.Link;
import app.timetable.RouteRecord;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;
import app.util.AndroidUtils;
import app.util.StringUtils;

import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.timetable.TextSectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class RouteTimetable {

    /**
     * Splits the text into pieces on "<;>" and each piece into lines on "<n>". Every line after
     * the first in a piece gets a newline before it, and each piece ends with two newlines, so
     * pieces are set apart by a blank line.
     */
    public static SpannableStringBuilder formatNotes(String s) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String[] lines = StringUtils.split(s, "<;>");
        for (String line : lines) {
            String[] parts = StringUtils.split(line, "<n>");
            for (int j = 0; j < parts.length; j++) {
                if (j == 0)
                    AndroidUtils.appendStyledText(builder, parts[j], 16, null);
                else {
                    AndroidUtils.appendStyledText(builder, "\n", 16, null);
                    AndroidUtils.appendStyledText(builder, parts[j], 16, null);
                }
            }
            AndroidUtils.appendStyledText(builder, "\n\n", 16, null);
        }
        return builder;
    }

    public static TextSectionAdapter buildGroupedList(List<LineRecord> view, List<List<StopRecord>> stopsView) {
        boolean skipAlias = StringUtils.isEmpty(TimetableRepository.currentLanguage.subLanguage);
        // One column when the current language has no sub-language, otherwise two, the second
        // holding each station's alias.
        TextSectionAdapter stations = new TextSectionAdapter(skipAlias ? 1 : 2);
        // view and stopsView must be in step, since stopsView.get(i) fills the section headed by
        // view.get(i).
        for (int i = 0; i < view.size(); i++) {
            LineRecord lineLinkView = view.get(i);
            // A line id of Integer.MIN_VALUE gets the localized "History" heading instead of a
            // line name.
            String lineName = lineLinkView.id == Integer.MIN_VALUE
                    ? TimetableRepository.getLocalizedName("History")
                    : StationNames.getLineName(lineLinkView.id);
            stations.addSection(lineName);
            for (StopRecord stop : stopsView.get(i)) {
                String name = StationNames.getNameAt(stop.code);
                if (skipAlias)
                    stations.addItem(name);
                else
                    stations.addItem(name, StationNames.getAliasAt(stop.code));
            }
        }
        return stations;
    }

    /**
     * Turns a flat adapter position into a section and an index within it, then reads the stop
     * from dest, which must have the section layout the adapter was built from. A negative section
     * or index gives null.
     */
    public static StopRecord getEntryAt(TextSectionAdapter src, List<List<StopRecord>> dest, int position) {
        int section = src.getSectionOf(position);
        int index = src.resolvePosition(position);
        if (section < 0 || index < 0)
            return null;
        return dest.get(section).get(index);
    }

    /**
     * Linear scan over all links that returns the first whose fromStop and railLineId both match,
     * or null.
     */
    private static Link findSegment(int stationId, int lineId) {
        for (Link segment : TimetableRepository.links)
            if (segment.fromStop == stationId && segment.railLineId == lineId)
                return segment;

        return null;
    }

    /**
     * 545 gives "09:05". Hours are not wrapped, so 1500 gives "25:00".
     */
    private static String formatMinutes(int minutesFromMidnight) {
        int hours = minutesFromMidnight / 60;
        int minutes = minutesFromMidnight % 60;
        return StringUtils.format("%02d:%02d", hours, minutes);
    }

    /**
     * Day 0 reads the weekday table and day 1 the weekend table. Any other day, a missing link, or
     * a -1 first or last index gives an empty string. The range shows the start of the first and
     * of the last interval.
     */
    private static String describeRange(int day, StopRecord stopView, RouteRecord nextRoute) {
        // The route's id, not its lineId, is matched against the link's railLineId.
        Link linkView = findSegment(stopView.code, nextRoute.id);
        if (linkView != null) {
            if (day == 0 && linkView.weekdayFirst != -1 && linkView.weekdayLast != -1) {
                Interval first = TimetableRepository.getWeekdayTime(linkView.weekdayFirst);
                Interval last = TimetableRepository.getWeekdayTime(linkView.weekdayLast);
                return StringUtils.format("%s - %s", formatMinutes(first.start), formatMinutes(last.start));
            } else if (day == 1 && linkView.weekendFirst != -1 && linkView.weekendLast != -1) {
                Interval first = TimetableRepository.getWeekendTime(linkView.weekendFirst);
                Interval last = TimetableRepository.getWeekendTime(linkView.weekendLast);
                return StringUtils.format("%s - %s", formatMinutes(first.start), formatMinutes(last.start));
            }
        }
        return "";
    }

    public static String describeSchedule(StopRecord stopView, RouteRecord nextRoute) {
        String weekdays = describeRange(0, stopView, nextRoute);
        String weekend = describeRange(1, stopView, nextRoute);
        // With only one range present it is labelled "Weekdays" or "Holidays". Identical text on
        // both days drops the labels and returns the range once. Different ranges are joined as
        // "Weekdays a / Holidays b".
        if (StringUtils.isEmpty(weekdays) && StringUtils.isEmpty(weekend))
            return "";
        else if (StringUtils.isEmpty(weekend))
            return StringUtils.format("%s %s", TimetableRepository.getLocalizedName("Weekdays"), weekdays);
        else if (StringUtils.isEmpty(weekdays))
            return StringUtils.format("%s %s", TimetableRepository.getLocalizedName("Holidays"), weekend);
        else if (StringUtils.equalsText(weekdays, weekend))
            return weekdays;
        else
            return StringUtils.format("%s %s / %s %s",
                    TimetableRepository.getLocalizedName("Weekdays"), weekdays,
                    TimetableRepository.getLocalizedName("Holidays"), weekend);
    }

    /**
     * Returns the start minute of each interval from the first to the last index, both inclusive.
     * The list is empty in the same cases where describeRange returns an empty string.
     */
    private static List<Integer> collectTimes(Link linkView, int day) {
        List<Integer> minutes = new ArrayList<>();
        if (linkView != null) {
            if (day == 0 && linkView.weekdayFirst != -1 && linkView.weekdayLast != -1) {
                for (int i = linkView.weekdayFirst; i <= linkView.weekdayLast; i++)
                    minutes.add(TimetableRepository.getWeekdayTime(i).start);
            } else if (day == 1 && linkView.weekendFirst != -1 && linkView.weekendLast != -1) {
                for (int i = linkView.weekendFirst; i <= linkView.weekendLast; i++)
                    minutes.add(TimetableRepository.getWeekendTime(i).start);
            }
        }
        return minutes;
    }

    /**
     * hours and minutes are output lists kept parallel and cleared first. Hours are unpadded and
     * minutes are two digits, so 545 adds "05" under "9", and times past midnight (from 1440) fall
     * under hours 0 and 1. Hours keep the order in which they first appear in the times.
     */
    public static void groupByHour(int day, int stationId, int lineId, List<String> hours, List<List<String>> minutes) {
        hours.clear();
        minutes.clear();

        Link linkView = findSegment(stationId, lineId);
        List<Integer> times = collectTimes(linkView, day);
        List<String> keys = new ArrayList<>();
        List<List<String>> groups = new ArrayList<>();

        for (int value : times) {
            // The hour wraps at 24, so 1500 becomes hour "1" with minute "00".
            String hour = StringUtils.format("%d", value / 60 % 24);
            String minute = StringUtils.format("%02d", value % 60);
            // keys and groups grow in step, so an hour's place in keys is the place of its minute
            // list in groups.
            if (!keys.contains(hour)) {
                keys.add(hour);
                groups.add(new ArrayList<>());
            }
            int index = keys.indexOf(hour);
            groups.get(index).add(minute);
        }

        // Hours from 2 on come first, hours 0 and 1 go last
        for (int i = 0; i < keys.size(); i++) {
            if (Integer.parseInt(keys.get(i)) >= 2) {
                hours.add(keys.get(i));
                minutes.add(groups.get(i));
            }
        }

        for (int i = 0; i < keys.size(); i++) {
            if (Integer.parseInt(keys.get(i)) < 2) {
                hours.add(keys.get(i));
                minutes.add(groups.get(i));
            }
        }
    }

    /**
     * Clears both outputs, then walks TripState.filteredRoutes in order, collecting the routes of
     * each line that serve the station. Lines with no such route are left out, so view and
     * routesView stay the same length and in step.
     */
    public static void findLinesFor(StopRecord station, List<LineRecord> view, List<List<RouteRecord>> routesView) {
        view.clear();
        routesView.clear();
        for (LineRecord line : TripState.filteredRoutes) {
            List<RouteRecord> routeViews = new ArrayList<>();
            for (RouteRecord route : TimetableRepository.ways) {
                if (route.lineId == line.id) {
                    if (servesStation(route, station.code))
                        routeViews.add(route);
                }
            }
            if (routeViews.size() > 0) {
                view.add(line);
                routesView.add(routeViews);
            }
        }
    }

    /**
     * An empty query copies every line unchanged. Otherwise names are lowercased before the
     * contains test but the query is not, so callers pass it lowercased. Matching uses the
     * station's code, and lines left with no match are dropped.
     */
    public static void filterStations(String query,
                                      List<LineRecord> src, List<List<StopRecord>> stops,
                                      List<LineRecord> dest, List<List<StopRecord>> result) {
        dest.clear();
        result.clear();
        if (StringUtils.isEmpty(query)) {
            // Only references are copied, so dest and result share the stop lists held in stops.
            dest.addAll(src);
            result.addAll(stops);
            return;
        }

        for (int i = 0; i < src.size(); i++) {
            LineRecord lineLinkView = src.get(i);
            List<StopRecord> entries = stops.get(i);
            List<StopRecord> tmp = new ArrayList<>();
            for (StopRecord one : entries) {
                String key = StationNames.getNameAt(one.code);
                // The station name from getNameAt is tested; aliases are not searched.
                if (key.toLowerCase().contains(query))
                    tmp.add(one);
            }
            if (tmp.size() > 0) {
                dest.add(lineLinkView);
                result.add(tmp);
            }
        }
    }

    /**
     * A station counts only if it is in the route's stop list and some link leaves it with
     * railLineId equal to the route's id. A stop with no outgoing link on that route is not
     * counted.
     */
    private static boolean servesStation(RouteRecord route, int stationId) {
        if (route.stops.contains(stationId)) {
            for (Link segment : TimetableRepository.links) {
                if (segment.railLineId == route.id && segment.fromStop == stationId)
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds two lines: the station name at size 16, then "line name(way name)" at size 14, where
     * the line is taken from the rail line that routeId refers to.
     */
    public static SpannableStringBuilder buildHeader(int stopId, int routeId) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        AndroidUtils.appendStyledText(builder, StationNames.getNameAt(stopId), 16, null);
        AndroidUtils.appendStyledText(builder, "\n", 16, null);
        int lineId = TimetableRepository.getRailLine(routeId).lineId;
        AndroidUtils.appendStyledText(builder,
                StringUtils.format("%s(%s)",
                        StationNames.getLineName(lineId),
                        StationNames.getWayName(routeId)),
                14, null);
        return builder;
    }
}

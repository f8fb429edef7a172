package com.jalvovia.metroman.route2;

import static org.junit.Assert.assertEquals;

import app.timetable.Comparators;
import app.timetable.IntPair;
import app.timetable.Item;
import app.timetable.JourneyLeg;
import app.timetable.ServiceState;
import app.timetable.Tally;
import app.timetable.TimetableRepository;
import app.util.AssetUtils;
import app.util.DateUtils;

import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.MapFiles;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.metroman.settings.TripState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Route search on the sample city "sh" (src/main/assets/v201901/sh/20190101), loaded as the app
 * loads it and searched as ResultFragment searches. Expected values come from the data files:
 * Line 1 SHS0001-0005 (SHS0001 -> SHS0002 3 min, -> SHS0003 2, -> SHS0004 4, -> SHS0005 3; weekday
 * trains from SHS0001 05:30, every 30 min, every 15 min 07:00-09:00 and 17:00-19:00, last 00:00 and
 * 00:20; weekend 06:00 to 00:20, every 30 min), Line 2 SHS0006-0007-0003-0008-0009 (southbound
 * from SHS0003 at :17 and :47, in the weekday peaks also :02 and :32, last 00:37; on to SHS0008
 * 2 min, SHS0009 3 min), a 3-minute change at SHS0003, fares: Line 1 flat 3, Line 2 by stop
 * (fare_line2.csv).
 * 2025-01-06 is a Monday, 2021-12-25 and 2025-01-04 are Saturdays, 2025-01-01 a holiday (holiday.csv).
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchTest {
    private static final String DEP = "SHS0001", ARR = "SHS0009";

    @Before
    public void load() {
        AssetUtils.setContext(RuntimeEnvironment.getApplication());
        AppSettings.loadGeneral();
        MapFiles.refreshPaths();
        TripState.reload();
    }

    /** Sets the trip as the search screens do and runs the search as ResultFragment does. */
    private static List<Item> search(String dep, String arr, String time, int type, int option) {
        TripState.departure = TimetableRepository.findUnoByName(dep);
        TripState.arrival = TimetableRepository.findUnoByName(arr);
        // Times are "yyyyMMddHHmm", e.g. "202501060800" for 08:00.
        TripState.searchTime = DateUtils.parseMinute(time);
        TripState.searchType = type;
        TripState.searchOption = option;
        // Also stored in TripState, where ResultFragment keeps its results.
        return TripState.results = RouteFormatter.loadRoutes();
    }

    /** "ddHHmm-ddHHmm" per journey: departure and arrival day and time. */
    private static String times(List<Item> routes, int count) {
        List<String> out = new ArrayList<>();
        for (Item r : routes.subList(0, Math.min(count, routes.size()))) {
            // substring(6) drops year and month: "202501060822" becomes "060822".
            out.add(r.departureTime.substring(6) + "-" + r.arrivalTime.substring(6));
        }
        return String.join(" ", out);
    }

    /** Each leg as "from HHmm via HHmm ... to HHmm line/way fare", legs joined by " | ". */
    private static String legs(Item route) {
        List<String> out = new ArrayList<>();
        for (JourneyLeg l : route.legs) {
            // substring(8) leaves HHmm.
            StringBuilder b = new StringBuilder(l.departureCode + " " + l.departureTime.substring(8));
            for (int i = 0; i < l.intermediateCodes.size(); i++) {
                // stopTimes runs parallel to intermediateCodes: index i is the time at
                // intermediate stop i.
                b.append(" ").append(l.intermediateCodes.get(i)).append(" ").append(l.stopTimes.get(i).substring(8));
            }
            out.add(b + " " + l.arrivalCode + " " + l.arrivalTime.substring(8) + " " + l.lineCode + "/" + l.directionCode + " " + l.fare);
        }
        return String.join(" | ", out);
    }

    private static void assertTransferTrip(Item r, String legs) {
        assertEquals(legs, legs(r));
        assertEquals("1", r.transferCount);
        assertEquals("6", r.fare);           // Line 1 flat 3 + Line 2 SHS0003 -> SHS0009 3
        assertEquals("22", r.totalMinutes);
        assertEquals("10", r.rideMinutes);   // 3 + 2 + 2 + 3
        assertEquals("12", r.waitMinutes);   // 08:05 -> 08:17 at SHS0003
        assertEquals("7200", r.distance);    // 2100 + 1400 + 1500 + 2200 m
    }

    @Test
    public void departureAndNowTakeTheTrainsAtOrAfterTheTimeWithOneTransfer() {
        // Departure (0) and now (4) at the same time give the same journeys under both options.
        for (int type : new int[] {0, 4}) {
            for (int option = 0; option <= 1; option++) {
                List<Item> r = search(DEP, ARR, "202501060800", type, option);
                // 08:05 at SHS0003 misses Line 2's 08:02, so the 08:17 is taken
                assertEquals(type + "/" + option, "060800-060822 060815-060837 060830-060852 060845-060907 060900-060922", times(r, 9));
                assertTransferTrip(r.get(0), "SHS0001 0800 SHS0002 0803 SHS0003 0805 SHL0001/SHW0011 3"
                        + " | SHS0003 0817 SHS0008 0819 SHS0009 0822 SHL0002/SHW0021 3");
            }
        }
    }

    @Test
    public void arrivalTakesTheLatestJourneysArrivingAtOrBeforeTheTime() {
        for (int option = 0; option <= 1; option++) {
            List<Item> r = search(DEP, ARR, "202501060800", 1, option);
            // Arrival results come latest first, starting from the last arrival at or before 08:00
            // (07:52).
            assertEquals("060730-060752 060715-060737 060700-060722 060630-060652 060600-060622", times(r, 9));
            assertEquals("SHS0001 0730 SHS0002 0733 SHS0003 0735 SHL0001/SHW0011 3"
                    + " | SHS0003 0747 SHS0008 0749 SHS0009 0752 SHL0002/SHW0021 3", legs(r.get(0)));
        }
    }

    @Test
    public void firstTrainIgnoresTheTimeAndStartsAtTheDaysFirstService() {
        for (int option = 0; option <= 1; option++) {
            List<Item> r = search(DEP, ARR, "202501061200", 2, option);
            // First-train searches return only 3 journeys.
            assertEquals("060530-060552 060600-060622 060630-060652", times(r, 9));
            assertEquals("SHS0001 0530 SHS0002 0533 SHS0003 0535 SHL0001/SHW0011 3"
                    + " | SHS0003 0547 SHS0008 0549 SHS0009 0552 SHL0002/SHW0021 3", legs(r.get(0)));
        }
    }

    @Test
    public void lastTrainEndsWithTheDaysLastServiceAfterMidnight() {
        for (int option = 0; option <= 1; option++) {
            List<Item> r = search(DEP, ARR, "202501061200", 3, option);
            // Trains after midnight belong to the Monday's service but carry the next day's date;
            // they come latest first.
            assertEquals("070020-070042 070000-070022 062330-062352", times(r, 9));
            assertEquals("SHS0001 0020 SHS0002 0023 SHS0003 0025 SHL0001/SHW0011 3"
                    + " | SHS0003 0037 SHS0008 0039 SHS0009 0042 SHL0002/SHW0021 3", legs(r.get(0)));
        }
    }

    /**
     * A walk, a way whose expected wait is 0, has no trains of its own: its first and last times come
     * from the trains it connects with, and a connecting hop without weekday trains offers none.
     * Line 2 northbound (way 3) is made such a walk at SHS0003 (link 14 leaves it, link 13 enters it),
     * with no weekday trains on the hop after link 14 and on the hop before link 13.
     */
    @Test
    public void firstAndLastTrainPassOverAWalksConnectionsThatHaveNoTrains() {
        // An expected wait of 0 makes way 3 a walk; -1 as first and last marks a link without
        // weekday trains.
        TimetableRepository.getRailLine(3).duration = 0;
        List<IntPair> hops = TimetableRepository.getOutgoingTransfers(14);
        hops.addAll(TimetableRepository.getIncomingTransfers(13));
        for (IntPair hop : hops)
            TimetableRepository.getLink(hop.second).weekdayFirst = TimetableRepository.getLink(hop.second).weekdayLast = -1;
        assertEquals("060535-060539", times(search("SHS0003", "SHS0004", "202501061200", 2, 0), 1));
        assertEquals("070020-070025", times(search(DEP, "SHS0003", "202501061200", 3, 0), 1));
    }

    @Test
    public void weekendsAndHolidaysRunTheWeekendTable() {
        // Saturday 2021-12-25, a day the time screen offers: every 30 minutes, first train 06:00
        assertEquals("250800-250822 250830-250852 250900-250922", times(search(DEP, ARR, "202112250800", 0, 0), 3));
        // First train ignores the 12:00 and gives the weekend table's 06:00.
        assertEquals("250600-250622 250630-250652 250700-250722", times(search(DEP, ARR, "202112251200", 2, 0), 3));
        // New Year's Day, a Wednesday: no 07:15 train; the fifth is the previous night's last
        assertEquals("010730-010752 010700-010722 010630-010652 010600-010622 010020-010042",
                times(search(DEP, ARR, "202501010800", 1, 0), 9));
    }

    @Test
    public void nextTrainRunsPastMidnightAndOnToTheNextDaysTable() {
        // Monday 23:50: the 00:00 and 00:20 belong to Monday's service, then Tuesday's first
        assertEquals("070000-070012 070020-070032 070530-070542 070600-070612",
                times(search("SHS0001", "SHS0005", "202501062350", 0, 0), 4));
        // Friday's service ends at 00:20; the next train is Saturday's weekend first at 06:00
        assertEquals("040600-040603 040630-040633", times(search("SHS0001", "SHS0002", "202501040025", 0, 0), 2));
        // Monday 03:00, between two service days: Monday's first train
        assertEquals("060530-060542", times(search("SHS0001", "SHS0005", "202501060300", 0, 0), 1));
    }

    @Test
    public void previousTrainRunsBackPastMidnightAndToThePreviousDaysTable() {
        // By 00:10 Tuesday: the 00:00 arrives 00:12, too late
        assertEquals("062330-062342", times(search("SHS0001", "SHS0005", "202501070010", 1, 0), 1));
        // By 03:00 Monday: Sunday's last trains, dated Monday
        assertEquals("060020-060032 060000-060012 052330-052342",
                times(search("SHS0001", "SHS0005", "202501060300", 1, 0), 3));
        // By 06:02 Sunday the weekend table has no train yet (first arrives 06:03); on Monday the 05:33 does
        assertEquals("050020-050023", times(search("SHS0001", "SHS0002", "202501050602", 1, 0), 1));
        assertEquals("060530-060533", times(search("SHS0001", "SHS0002", "202501060602", 1, 0), 1));
    }

    @Test
    public void faresComeFromTheFlatAndTheByStopTables() {
        assertEquals("3", search("SHS0001", "SHS0005", "202501061000", 0, 0).get(0).fare);
        assertEquals("5", search("SHS0006", "SHS0009", "202501061000", 0, 0).get(0).fare);
        assertEquals("4", search("SHS0007", "SHS0009", "202501061000", 0, 0).get(0).fare);
    }

    @Test
    public void theOptionOrdersByTimeOrByTransfersAndTheTypeSetsTheCount() {
        // a: 08:00-08:22 with a transfer; b: 08:00-08:30 direct
        Tally a = new Tally(), b = new Tally();
        // a arrives 8 minutes earlier but has a transfer, so the sign shows the order: -1 by time
        // puts a first, 1 by transfers puts b first.
        a.startTime = b.startTime = DateUtils.parseMinute("202501060800");
        a.endTime = DateUtils.parseMinute("202501060822");
        b.endTime = DateUtils.parseMinute("202501060830");
        a.transfers = 1;
        int[][] typeOptionOrderCount = {{0, 0, -1, 5}, {0, 1, 1, 5}, {4, 0, -1, 5}, {4, 1, 1, 5},
                {1, 0, -1, 5}, {1, 1, 1, 5}, {2, 0, -1, 3}, {2, 1, 1, 3}, {3, 0, -1, 3}, {3, 1, 1, 3}};
        for (int[] c : typeOptionOrderCount) {
            // The search sets the comparator and the journey limit, so the pair is compared after
            // each search.
            search(DEP, ARR, "202501060800", c[0], c[1]);
            assertEquals(c[2], Comparators.compareSpans(a, b));
            // The limit is 5 for departure, now and arrival, and 3 for first and last train.
            assertEquals(c[3], ServiceState.journeyLimit);
        }
    }

    @Test
    public void aLanguageWithEmptyColumnsFallsBackToEnglish() {
        AppSettings.language = "ko";
        MapFiles.refreshPaths();
        assertEquals("No route found", TimetableRepository.getLocalizedName("MsgNoneResult"));
        assertEquals("Shanghai", AppSettings.getLocalizedCityName());
        assertEquals("Central Square", StationNames.getNameByCode("SHS0003"));
        // Station info is reloaded after the language change; the "<n>" stays in the text as
        // stored.
        TimetableRepository.loadInfoFiles();
        assertEquals("Lifts at exits 1 and 3<n>Toilets by the Line 2 platform", TimetableRepository.getStationInfo(2).facilityText);
        AppSettings.language = "ja";
        MapFiles.refreshPaths();
        assertEquals("経路が見つかりません", TimetableRepository.getLocalizedName("MsgNoneResult"));
        assertEquals("中央広場", StationNames.getNameByCode("SHS0003"));
    }
}

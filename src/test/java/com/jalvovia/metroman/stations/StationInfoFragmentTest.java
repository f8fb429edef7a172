/*
 * These tests reach the station info screen the way a user does: a route search, its first
 * journey, then the SHS0003 row of that journey. openInfoFromRoute sets the static TripState
 * fields, clicks search, chooses the result and clicks the station row whose tag is SHS0003. It
 * returns the info screen's list. The tests compare that list's rows joined with "|", the colour
 * of each line row, a way's timetable flattened to "hour:minutes" text, and the text of an info
 * note. Each test starts a fresh activity and calls openInfoFromRoute again instead of sharing one
 * screen.
 */
package com.jalvovia.metroman.stations;

import static com.jalvovia.metroman.AppTestHost.rows;
import static com.jalvovia.metroman.AppTestHost.tapRow;
import static com.jalvovia.metroman.AppTestHost.top;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.timetable.TimetableRepository;

import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.route.ResultFragment;
import com.jalvovia.metroman.route.RouteFragment;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.sitongbada.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The station screens on the sample city "sh" (facts in RouteSearchTest's header): SHS0003 Central
 * Square is where Line 1 and Line 2 cross; its info rows come from info_en.csv. A tall screen lays
 * out every row of the station list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StationInfoFragmentTest {

    /** Searches SHS0001 -> SHS0009 as the pickers set them, opens the first journey and taps its SHS0003 station row. */
    static RecyclerView openInfoFromRoute(MainActivity activity) {
        // TripState fields are static and outlive a test, so all four are set here before
        // searching.
        TripState.departure = TimetableRepository.findUnoByName("SHS0001");
        TripState.arrival = TimetableRepository.findUnoByName("SHS0009");
        TripState.searchType = 2; // today's first train, whatever search other tests left set
        TripState.searchTime = new Date();
        activity.findViewById(R.id.search_search).performClick();
        ((ResultFragment) top(activity)).onItemClick(null, 1);
        RouteFragment route = (RouteFragment) top(activity);
        RecyclerView legs = route.getView().findViewById(R.id.route_recycler_view);
        // Only laid-out children are scanned, which is why the tall screen qualifier is needed.
        for (int i = 0; i < legs.getChildCount(); i++) {
            View row = legs.getChildAt(i).findViewById(R.id.route_station_layout_info);
            // Putting the literal first handles rows with no tag, which give null.
            if (row != null && "SHS0003".equals(row.getTag())) {
                row.performClick();
            }
        }
        // The cast throws ClassCastException if the click did not open a station info screen.
        return ((StationInfoFragment) top(activity)).getView().findViewById(R.id.station_info_recycler_view);
    }

    @Test
    public void aTransferStationsInfoListsBothLinesWithTheirWaysFirstAndLastTrains() {
        RecyclerView list = openInfoFromRoute(AppTestHost.start(true));
        // The trailing "|" comes from a last row with empty text after Sights.
        assertEquals("Central Square 中央广场 Metro Map|Station info|Exits|Facilities|Floor map|Timetable"
                + "|Line 1|To East Harbor Weekdays 05:35 - 24:25 / Holidays 06:05 - 24:25"
                + "|To West Lake Park Weekdays 05:37 - 24:27 / Holidays 06:07 - 24:27"
                + "|Line 2|To South Gate Weekdays 05:47 - 24:37 / Holidays 06:17 - 24:37"
                + "|To North Station Weekdays 05:45 - 24:35 / Holidays 06:15 - 24:35"
                + "|Nearby|Dining|Hotels|Cinemas|Sights|", String.join("|", rows(list)));
        // Each line row in its line's colour (uno.csv)
        assertEquals(0xFFE3002B, ((ColorDrawable) list.getLayoutManager().findViewByPosition(6)
                .findViewById(R.id.info_line_color).getBackground()).getColor());
        assertEquals(0xFF8CC220, ((ColorDrawable) list.getLayoutManager().findViewByPosition(9)
                .findViewById(R.id.info_line_color).getBackground()).getColor());
    }


    /** Each hour as "hour: minutes", from the timetable's rows. */
    private static String hours(TimetableFragment timetable) {
        // Hour rows end in "h"; appending ":" and then removing the space after it gives, for
        // example, rows "5h", "37" → "5h: 37" → "5h:37".
        List<String> out = new ArrayList<>();
        for (String row : rows(timetable.getView().findViewById(R.id.timetable_recycler_view))) {
            out.add(row.endsWith("h") ? row + ":" : row);
        }
        return String.join(" ", out).replace(": ", ":");
    }

    @Test
    public void aWaysTimetableListsItsDeparturesByHourOnWeekdaysAndHolidays() {
        MainActivity activity = AppTestHost.start(true);
        tapRow(openInfoFromRoute(activity), 8); // To West Lake Park
        TimetableFragment timetable = (TimetableFragment) top(activity);
        assertEquals("Central Square\nLine 1(To West Lake Park)",
                ((TextView) timetable.getView().findViewById(R.id.timetable_header)).getText().toString());
        // Hours past 23 continue as 0h, so the last trains appear after 23h.
        assertEquals("5h:37 6h:07 37 7h:07 22 37 52 8h:07 22 37 52 9h:07 37 10h:07 37 11h:07 37 12h:07 37"
                + " 13h:07 37 14h:07 37 15h:07 37 16h:07 37 17h:07 22 37 52 18h:07 22 37 52 19h:07 37"
                + " 20h:07 37 21h:07 37 22h:07 37 23h:07 37 0h:07 27", hours(timetable));

        // The radio button switches the same fragment's list to holidays in place, so hours()
        // reads the new rows.
        timetable.getView().findViewById(R.id.timetable_holiday_radio).performClick();
        assertEquals("6h:07 37 7h:07 37 8h:07 37 9h:07 37 10h:07 37 11h:07 37 12h:07 37 13h:07 37"
                + " 14h:07 37 15h:07 37 16h:07 37 17h:07 37 18h:07 37 19h:07 37 20h:07 37 21h:07 37"
                + " 22h:07 37 23h:07 37 0h:07 27", hours(timetable));
    }

    @Test
    public void anInfoNoteShowsItsLinesAndParagraphsUnderTheStationsName() {
        MainActivity activity = AppTestHost.start(true);
        // Position 2 is the Exits row.
        tapRow(openInfoFromRoute(activity), 2); // Exits
        InfoTextFragment note = (InfoTextFragment) top(activity);
        assertEquals("Central Square", ((TextView) note.getView().findViewById(R.id.toolbar_title)).getText().toString());
        // Lines inside a note end in "\n", and a blank line separates paragraphs.
        assertEquals("Exit 1: Central Square, City Hall\nExit 2: People's Road\n\nExit 3: City Library\n\n",
                ((TextView) note.getView().findViewById(R.id.info_text)).getText().toString());
    }
}

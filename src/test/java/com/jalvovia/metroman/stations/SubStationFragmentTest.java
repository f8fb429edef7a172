/*
 * This test checks the station picker opened from the search screen's arrival field. The picker
 * lists each line followed by its stations as "name alias", and a History section of picked
 * stations goes on top once searches have been made. pickerRows opens the picker, reads its rows
 * and backs out, so it can be called before and after searching. The two searches pick stations in
 * the order west, south, maple, west, and the picker then shows them newest first with the repeat
 * dropped.
 */
package com.jalvovia.metroman.stations;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.sitongbada.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jalvovia.metroman.route.SearchScreensTest.click;
import static com.jalvovia.metroman.route.SearchScreensTest.pick;
import static com.jalvovia.metroman.route.SearchScreensTest.view;

@RunWith(RobolectricTestRunner.class)
public class SubStationFragmentTest {

    private static List<String> pickerRows(MainActivity a) {
        // The picker is opened from the arrival field; back then returns to the search screen.
        click(a, R.id.search_arr);
        List<String> rows = AppTestHost.rows((RecyclerView) view(a, R.id.sub_station_recycler_view));
        a.onBackPressed();
        // Idling lets the back press finish before the next click.
        AppTestHost.idle();
        return rows;
    }

    @Test
    public void theLinesListTheirStationsAndTheHistoryComesFirstNewestFirst() {
        MainActivity a = AppTestHost.start(true);
        List<String> lines = Arrays.asList("Line 1", "West Lake Park 西湖公园", "Maple Road 枫林路", "Central Square 中央广场",
                "Museum 博物馆", "East Harbor 东港", "Line 2", "North Station 北站", "University 大学城",
                "Central Square 中央广场", "Riverside 滨江", "South Gate 南门");   // name and alias
        assertEquals(lines, pickerRows(a));
        // A code missing from uno.csv still gives a key, made of empty fields.
        assertEquals("|||", StationNames.getSearchKey("SHS0010"));   // a code that uno.csv lacks

        // The picks come in the order west, south, maple, west. Newest first is west, maple,
        // south, with the second west dropped as a repeat, which gives the History rows below.
        for (String[] trip : new String[][] {{"west", "south"}, {"maple", "west"}}) {
            pick(a, R.id.search_dep, trip[0]);
            pick(a, R.id.search_arr, trip[1]);
            click(a, R.id.search_search);
            // Back leaves the result screen so the next picks happen on the search screen.
            a.onBackPressed();
            AppTestHost.idle();
        }
        List<String> rows = pickerRows(a);
        assertEquals(Arrays.asList("History", "West Lake Park 西湖公园", "Maple Road 枫林路", "South Gate 南门"), rows.subList(0, 4));
        // After the History rows the line lists are unchanged.
        assertEquals(lines, rows.subList(4, rows.size()));
    }
}

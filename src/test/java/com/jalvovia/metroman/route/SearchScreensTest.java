/*
 * Drives the route search screens through MainActivity under Robolectric, and every step goes the
 * same way: find a view in the top fragment, click it, then let AppTestHost.idle run the queued
 * work before asserting. pick and setTime work the station picker and the time wheels as a user
 * would. Their choices land in the static TripState, which later assertions read, and
 * searchMorningTrip chains them to reach ResultFragment. The tests cover picking and swapping
 * stations, the search's validation toasts, the time row, result marks, the time/transfer toggle,
 * and the route screen's stops, sharing and paging. AppSettingsTest reuses the public helpers.
 */
package com.jalvovia.metroman.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.timetable.Item;
import app.timetable.ServiceState;

import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.stations.SubStationFragment;
import com.jalvovia.sitongbada.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The route search screens worked as a user works them, from MainActivity on the sample city
 * (Line 1 West Lake Park - Maple Road - Central Square - Museum - East Harbor, Line 2 North
 * Station - University - Central Square - Riverside - South Gate). 2021-12-27 is a Monday: from
 * West Lake Park at 08:00 the weekday peak trains run every 15 minutes, 22 minutes to South Gate
 * with one change at Central Square, fare 6.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

    /**
     * Searches only the top fragment's view, so an id that lives on a fragment lower on the back
     * stack is not found; requireView throws if the top fragment has no view yet.
     */
    public static View view(MainActivity a, int id) {
        return AppTestHost.top(a).requireView().findViewById(id);
    }

    /**
     * The id must name a TextView or a subclass, or the cast throws ClassCastException.
     */
    public static String text(MainActivity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    /**
     * performClick runs the listener at once, but fragment transactions and posted work take
     * effect only after idle, so the next lookup sees the new top screen.
     */
    public static void click(MainActivity a, int id) {
        view(a, id).performClick();
        AppTestHost.idle();
    }

    /** Opens the station picker of the row, types the name and taps the first station found. */
    public static void pick(MainActivity a, int row, String typed) {
        // Tapping the row must push SubStationFragment; the assert stops the test if the row
        // opened anything else.
        click(a, row);
        assertTrue(AppTestHost.top(a) instanceof SubStationFragment);
        ((SearchView) view(a, R.id.toolbar_search)).setQuery(typed, false);
        // Idle lets the filtered list lay out before it is tapped; the tests type "west" and
        // "SOUTH" alike, so the filter ignores case.
        AppTestHost.idle();
        // Position 1 is tapped as the first station found, so the typed text must match at least
        // one station.
        AppTestHost.tapRow((RecyclerView) view(a, R.id.sub_station_recycler_view), 1);
        AppTestHost.idle();
    }

    /** Opens the time screen, checks the type and turns the wheels to day, hour and minute. */
    public static void setTime(MainActivity a, int radio, String day, int hour, int minute) {
        click(a, R.id.search_time);
        click(a, radio);
        // The wheels are taken by child index: 0 is the day, 1 the hour, 2 the minute.
        ViewGroup picker = (ViewGroup) view(a, R.id.time_picker);
        NumberPicker days = (NumberPicker) picker.getChildAt(0);
        // The day wheel is set by the index of its displayed label, so day must equal one of the
        // shown labels exactly; the third label, for example, gives value 2.
        days.setValue(Arrays.asList(days.getDisplayedValues()).indexOf(day));
        ((NumberPicker) picker.getChildAt(1)).setValue(hour);
        ((NumberPicker) picker.getChildAt(2)).setValue(minute);
        // Confirming is what returns to the search screen with the chosen type and time shown in
        // the time row.
        click(a, R.id.time_done);
    }

    /** West Lake Park to South Gate, departing 2021-12-27 08:00, on the result screen. */
    static MainActivity searchMorningTrip() {
        MainActivity a = AppTestHost.start(true);
        pick(a, R.id.search_dep, "west");
        pick(a, R.id.search_arr, "south");
        setTime(a, R.id.time_dep_radio, "2021-12-27", 8, 0);
        click(a, R.id.search_search);
        // Each caller goes on from the result screen, so the search must have passed validation
        // here.
        assertTrue(AppTestHost.top(a) instanceof ResultFragment);
        return a;
    }

    /**
     * Counts the colour marks on one text of a result row: 0 when nothing is highlighted, 1 for
     * the marked arrival time, 4 for the cost text. The cast to Spanned fails if the row holds
     * plain text.
     */
    static int marks(View row, int id) {
        CharSequence t = ((TextView) row.findViewById(id)).getText();
        return ((Spanned) t).getSpans(0, t.length(), ForegroundColorSpan.class).length;
    }

    @Test
    public void stationsArePickedByTypedNameAndSwapped() {
        MainActivity a = AppTestHost.start(true);
        assertEquals("Shanghai", text(a, R.id.search_city_label));
        assertNotNull(((ImageView) view(a, R.id.search_city_logo)).getDrawable());
        // The departure row starts empty before any pick.
        assertEquals("", text(a, R.id.search_dep_text));
        pick(a, R.id.search_dep, "west");
        pick(a, R.id.search_arr, "SOUTH");
        assertTrue(AppTestHost.top(a) instanceof SearchFragment);
        assertEquals("West Lake Park", text(a, R.id.search_dep_text));
        assertEquals("South Gate", text(a, R.id.search_arr_text));

        click(a, R.id.search_switch);
        assertEquals("South Gate", text(a, R.id.search_dep_text));
        assertEquals("West Lake Park", text(a, R.id.search_arr_text));
        // The swap exchanges the stations in TripState as well, so South Gate's code SHS0009 is
        // now the departure and West Lake Park's SHS0001 the arrival.
        assertEquals("SHS0009", TripState.departure.code);
        assertEquals("SHS0001", TripState.arrival.code);
    }

    @Test
    public void searchAsksForTheDepartureThenTheArrivalThenTwoStations() {
        MainActivity a = AppTestHost.start(true);
        String[] messages = {"Please choose a departure station", "Please choose an arrival station",
                "Departure and arrival are the same station"};
        // Validation runs in order: departure missing, then arrival missing, then both the same.
        // Departure is null only before the first pick, so the first pass sets it to Central
        // Square and the later passes set the arrival to Central Square, which triggers the
        // same-station toast.
        for (String message : messages) {
            click(a, R.id.search_search);
            assertEquals(message, ShadowToast.getTextOfLatestToast());
            assertTrue(AppTestHost.top(a) instanceof SearchFragment);
            pick(a, TripState.departure == null ? R.id.search_dep : R.id.search_arr, "central");
        }
        // Replacing the arrival with a different station is enough for the search to go through.
        pick(a, R.id.search_arr, "museum");
        click(a, R.id.search_search);
        assertTrue(AppTestHost.top(a) instanceof ResultFragment);
    }

    @Test
    public void theTimeRowFollowsTheSearchTypeAndADepartureNowStaysNow() {
        MainActivity a = AppTestHost.start(true);
        assertEquals("Now", text(a, R.id.search_time_text));
        Object[][] types = {{R.id.time_dep_radio, 0, "Dec 27 08:05 Departure"},
                {R.id.time_arr_radio, 1, "Dec 27 08:05 Arrival"},
                {R.id.time_first_radio, 2, "Dec 27 First train"},
                {R.id.time_last_radio, 3, "Dec 27 Last train"}};
        // The four radios map to searchType 0 to 3 in order, and the time row shows the type's
        // label: first and last train drop the clock time.
        for (Object[] type : types) {
            setTime(a, (Integer) type[0], "2021-12-27", 8, 5);
            assertTrue(AppTestHost.top(a) instanceof SearchFragment);
            assertEquals(type[1], TripState.searchType);
            assertEquals(type[2], text(a, R.id.search_time_text));
        }

        // The toolbar button on the time screen sets type 4 with a null time, which the row shows
        // as "Now".
        click(a, R.id.search_time);       // the toolbar's "now"
        click(a, R.id.toolbar_button);
        assertEquals(4, TripState.searchType);
        assertNull(TripState.searchTime);
        assertEquals("Now", text(a, R.id.search_time_text));

        // The wheels open on the departure radio with nothing changed, and confirming them
        // unchanged keeps type 4 and a null time, so the row stays "Now".
        click(a, R.id.search_time);       // a departure in the current minute, as the wheels open
        assertTrue(((RadioButton) view(a, R.id.time_dep_radio)).isChecked());
        click(a, R.id.time_done);
        assertEquals(4, TripState.searchType);
        assertNull(TripState.searchTime);
        assertEquals("Now", text(a, R.id.search_time_text));
    }

    @Test
    public void theResultsShowTheJourneysWithTheFastestFewestAndCheapestMarked() {
        MainActivity a = searchMorningTrip();
        assertEquals("West Lake Park→South Gate\nDec 27, 2021 08:00 Departure", text(a, R.id.toolbar_title));
        RecyclerView list = (RecyclerView) view(a, R.id.result_recycler_view);
        List<String> rows = AppTestHost.rows(list);
        // Journeys run every 15 minutes: 08:00, 08:15, 08:30, 08:45 and 09:00, so the fifth row
        // starts at 09:00.
        assertEquals(7, rows.size());      // header, 5 journeys, footer
        assertEquals("1 08:00 → 08:22  (22 min) Transfers: 1 time(s)  Fare: RMB6  7.2km Dep→Central Square→Arr",
                rows.get(1));
        assertTrue(rows.get(5).startsWith("5 09:00 → 09:22"));
        // the earliest arrival is marked on its row only; all share the fewest transfers and fare
        for (int i = 1; i <= 5; i++) {
            // Positions 1 to 5 skip the header at 0 and the footer at 6; bound returns the holder
            // after binding, so the spans are in place.
            View row = AppTestHost.bound(list, i).itemView;
            assertEquals(i == 1 ? 1 : 0, marks(row, R.id.result_time));
            assertEquals(4, marks(row, R.id.result_cost));   // count and label, symbol and fare
        }
    }

    @Test
    public void theTimeTransferToggleSearchesAgainWithTheOption() {
        MainActivity a = searchMorningTrip();
        // Keeps the old list so the check below can prove the toggle ran a new search rather than
        // re-sorting in place.
        List<Item> byTime = TripState.results;
        assertEquals(1, ServiceState.sourceMode);
        click(a, R.id.result_transfer_radio);
        assertEquals(1, TripState.searchOption);
        // The transfer option switches ServiceState.sourceMode from 1 to 2, and switching back
        // restores 1.
        assertEquals(2, ServiceState.sourceMode);
        assertNotSame(byTime, TripState.results);
        assertEquals(7, ((RecyclerView) view(a, R.id.result_recycler_view)).getAdapter().getItemCount());
        click(a, R.id.result_time_radio);
        assertEquals(0, TripState.searchOption);
        assertEquals(1, ServiceState.sourceMode);
    }

    @Test
    public void aRouteShowsItsLegsExpandsAStepsToTheNextAndIsShared() {
        MainActivity a = searchMorningTrip();
        // Tapping result position 1 opens that journey as route 1.
        AppTestHost.tapRow((RecyclerView) view(a, R.id.result_recycler_view), 1);
        assertTrue(AppTestHost.top(a) instanceof RouteFragment);
        assertEquals("Route 1 - Dec 27", text(a, R.id.toolbar_title));
        RecyclerView list = (RecyclerView) view(a, R.id.route_recycler_view);
        assertEquals(Arrays.asList("08:00 → 08:22  (22 min) Transfers: 1 time(s)  Fare: RMB6  7.2km",
                "08:00 West Lake Park", "2 stops ¥3 Line 1\nTo East Harbor\n5 min  |  3.5km",
                "08:05 08:17 Central Square", "2 stops ¥3 Line 2\nTo South Gate\n5 min  |  3.7km",
                "08:22 South Gate", ""), AppTestHost.rows(list));

        // expand and collapse the first leg's stops
        list.getLayoutManager().findViewByPosition(2).findViewById(R.id.route_line_time_open).performClick();
        // Expanding the first leg (position 2) inserts its intermediate stop, Maple Road at 08:03,
        // as row 3, raising the count from 7 to 8.
        AppTestHost.idle();
        assertEquals("08:03 Maple Road", AppTestHost.rows(list).get(3));
        assertEquals(8, list.getAdapter().getItemCount());
        list.getLayoutManager().findViewByPosition(2).findViewById(R.id.route_line_time_close).performClick();
        // No idle is needed here because getItemCount reads the adapter directly.
        assertEquals(7, list.getAdapter().getItemCount());

        // share by SMS and by mail
        for (int choice = 0; choice < 2; choice++) {
            click(a, R.id.toolbar_button);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Choice 0 is SMS, choice 1 is mail, by their index in the dialog's list.
            dialog.getListView().performItemClick(null, choice, choice);
            Intent sent = shadowOf(a).getNextStartedActivity();
            // The mail intent is started wrapped in another under EXTRA_INTENT, as a chooser does,
            // so it is unwrapped before its text is read.
            if (choice == 1) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(RouteFormatter.shareText(),
                    sent.getStringExtra(choice == 0 ? "sms_body" : Intent.EXTRA_TEXT));
        }
        assertTrue(RouteFormatter.shareText().startsWith("MetroMan\nDec 27, 2021\n■West Lake Park\n↓ 08:00--08:05\n"));

        // the next route, then back to the list
        assertEquals(View.INVISIBLE, list.getLayoutManager().findViewByPosition(0).findViewById(R.id.route_header_prev).getVisibility());
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.route_header_next).performClick();
        assertEquals("Route 2 - Dec 27", text(a, R.id.toolbar_title));
        assertTrue(AppTestHost.rows((RecyclerView) view(a, R.id.route_recycler_view)).get(0).startsWith("08:15 → 08:37"));
        // Back from the route screen returns to the result list, not the search screen.
        a.onBackPressed();
        assertTrue(AppTestHost.top(a) instanceof ResultFragment);
    }
}

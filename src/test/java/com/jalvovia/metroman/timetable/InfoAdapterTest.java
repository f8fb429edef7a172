/*
 * These tests check each row of InfoAdapter, through its view type and what a tap on it opens.
 * rowsAndTaps pushes a Recorder for one station and taps every row in turn. A tapped row is logged
 * as the trimmed URL of the activity it started, or as the screen it pushed with its sorted
 * arguments, or as "-" when nothing happened. Finally the header's metro and map buttons are
 * clicked, and back pops the Recorder so the next station starts from the same screen. One call
 * per station covers a station with info rows, one whose info rows are links, and one with none.
 */
package com.jalvovia.metroman.timetable;

import static com.jalvovia.metroman.AppTestHost.tapRow;
import static com.jalvovia.metroman.AppTestHost.top;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.stations.StationInfoFragment;
import com.jalvovia.sitongbada.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * InfoAdapter's rows on the sample city "sh": SHS0003 (index 2) has three info rows (two notes and
 * a floor-map URL) and two lines of two ways, SHS0001 (index 0) two URL rows and one way, SHS0002
 * (index 1) no info rows and two ways.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class InfoAdapterTest {

    /** The real station screen, which keeps the screens it would open instead of opening them. */
    public static class Recorder extends StationInfoFragment {
        /**
         * The screens pushed by the current tap; cleared after each row so one row's screen is not
         * logged for the next.
         */
        final List<Fragment> opened = new ArrayList<>();

        @Override
        public void pushFragment(Fragment fragment) {
            // Not calling super means no fragment transaction happens, so taps don't change the
            // top screen.
            opened.add(fragment);
        }
    }

    private static String describe(Bundle args) {
        List<String> out = new ArrayList<>();
        // A TreeSet sorts the keys so the text doesn't depend on Bundle order; for example
        // "ARG_STATION" with 2 becomes "station=2".
        for (String key : new TreeSet<>(args.keySet())) {
            out.add(key.replace("ARG_", "").toLowerCase() + "=" + args.get(key));
        }
        return String.join(",", out);
    }

    /** Each row as "view type:what a tap on it opens" ("-" nothing), rows joined by spaces. */
    private static String rowsAndTaps(MainActivity activity, int station) {
        Recorder screen = new Recorder();
        // Copying the factory's arguments gives the Recorder exactly what a real station screen
        // receives.
        screen.setArguments(StationInfoFragment.newInstanceForStation(station).getArguments());
        ((BaseFragment) top(activity)).pushFragment(screen);
        AppTestHost.idle();
        RecyclerView list = screen.getView().findViewById(R.id.station_info_recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            tapRow(list, i);
            // getNextStartedActivity consumes the intent, so each tap sees only the activity it
            // started itself.
            Intent started = shadowOf(activity).getNextStartedActivity();
            // A started URL loses its common prefix, leaving for example "floor/SHS0003". A pushed
            // screen loses "Fragment" from its class name, giving for example
            // "Timetable(day=0,station=2,way=0)".
            String tap = started != null ? started.getDataString().replace("https://example.com/sh/", "")
                    : screen.opened.isEmpty() ? "-"
                    : screen.opened.get(0).getClass().getSimpleName().replace("Fragment", "")
                      + "(" + describe(screen.opened.get(0).getArguments()) + ")";
            out.add(list.getAdapter().getItemViewType(i) + ":" + tap);
            screen.opened.clear();
        }
        // The header buttons are clicked after the loop, so their screens are logged with full
        // class names and no view type.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.info_header_metro).performClick();
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.info_header_map).performClick();
        for (Fragment opened : screen.opened) {
            out.add(opened.getClass().getSimpleName() + "(" + describe(opened.getArguments()) + ")");
        }
        // Popping the Recorder returns to the screen the next call pushes from.
        activity.onBackPressed();
        return String.join(" ", out);
    }

    @Test
    public void rowsFollowTheInfoSectionOnlyWhereTheStationHasInfoRowsAndTapsOpenTheirScreens() {
        MainActivity activity = AppTestHost.start(true);
        // The section of type-2 and type-3 rows appears only when a station has info rows. Station
        // 1 has none, so its list goes straight from type 1 to the type-4 line row. Way numbers
        // run across lines, 0 to 3 for the two lines at station 2.
        assertEquals("1:- 2:- 3:InfoText(station=2,text=Exit 1: Central Square, City Hall<n>Exit 2: People's Road<;>Exit 3: City Library)"
                + " 3:InfoText(station=2,text=Lifts at exits 1 and 3<n>Toilets by the Line 2 platform) 3:floor/SHS0003"
                + " 2:- 4:- 5:Timetable(day=0,station=2,way=0) 5:Timetable(day=0,station=2,way=1)"
                + " 4:- 5:Timetable(day=0,station=2,way=2) 5:Timetable(day=0,station=2,way=3)"
                + " 2:- 6:StationMap(nearby=0,station=2) 6:StationMap(nearby=1,station=2) 6:StationMap(nearby=2,station=2)"
                + " 6:StationMap(nearby=3,station=2) 7:-"
                + " MetroSubFragment(metro_type=2,station=2) StationMapFragment(nearby=-1,station=2)",
                rowsAndTaps(activity, 2));
        assertEquals("1:- 2:- 3:exits/SHS0001 3:facilities/SHS0001 2:- 4:- 5:Timetable(day=0,station=0,way=0)"
                + " 2:- 6:StationMap(nearby=0,station=0) 6:StationMap(nearby=1,station=0) 6:StationMap(nearby=2,station=0)"
                + " 6:StationMap(nearby=3,station=0) 7:-"
                + " MetroSubFragment(metro_type=2,station=0) StationMapFragment(nearby=-1,station=0)",
                rowsAndTaps(activity, 0));
        assertEquals("1:- 2:- 4:- 5:Timetable(day=0,station=1,way=0) 5:Timetable(day=0,station=1,way=1)"
                + " 2:- 6:StationMap(nearby=0,station=1) 6:StationMap(nearby=1,station=1) 6:StationMap(nearby=2,station=1)"
                + " 6:StationMap(nearby=3,station=1) 7:-"
                + " MetroSubFragment(metro_type=2,station=1) StationMapFragment(nearby=-1,station=1)",
                rowsAndTaps(activity, 1));
    }
}

/*
 * Drives the metro map tab inside MainActivity. The @Before opens tab 1, and readyMap draws the
 * MetroView until its tiles are ready. tap and pick send a single tap at route map coordinates and
 * choose a menu item, and selection reads the screen's private start, end and via fields by
 * reflection. The tests cover search results and clearing, the menu's Map and Station items, how
 * Dep and Arr move a station between roles and ask to search, and the 28 pixel bounds of
 * MapUtils.nearestStation.
 */
package com.jalvovia.metroman.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import app.timetable.StopRecord;
import app.timetable.TimetableRepository;

import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.map.StationMapFragment;
import com.jalvovia.metroman.route.ResultFragment;
import com.jalvovia.metroman.route2.MapUtils;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.stations.StationInfoFragment;
import com.jalvovia.metroman.view.BottomBar;
import com.jalvovia.metroman.view.MetroView;
import com.jalvovia.sitongbada.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The metro map tab on the sample city's route map (800x600; map x/y from uno.csv: SHS0001-0005
 * at y 300, x 100/250/400/550/700; SHS0006/0007/0003/0008/0009 at x 400, y 60/180/300/420/540).
 */
@RunWith(RobolectricTestRunner.class)
public class MetroSearchFragmentTest {
    private MainActivity activity;
    private MetroSearchFragment screen;

    @Before
    public void openMetroTab() {
        // The city is saved before start, as on a device that has already picked one.
        activity = AppTestHost.start(true);
        ((BottomBar) activity.findViewById(R.id.main_bottom_bar)).setCurrentItem(1);
        screen = (MetroSearchFragment) AppTestHost.top(activity);
    }

    /** Draws the map as the device's frames would, until its tiles are loaded. */
    private MetroView readyMap() throws InterruptedException {
        MetroView map = screen.metroView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        // Up to 100 frames 50 ms apart, about 5 seconds, before the assertion fails. The sleep
        // gives time between frames, and idle runs whatever was posted to the main looper.
        for (int i = 0; i < 100 && !map.isReady(); i++) {
            map.draw(canvas);
            Thread.sleep(50);
            AppTestHost.idle();
        }
        assertTrue(map.isReady());
        return map;
    }

    /** A single tap on the map at a point of the route map image; the station menu, if one opened. */
    private AlertDialog tap(MetroView map, float x, float y) {
        // Reset first so getLatestDialog gives null when the tap opens no menu, rather than a
        // dialog left from an earlier tap.
        ShadowDialog.reset();
        // x and y are route map image coordinates. Converting them to view pixels depends on the
        // map's current scale and offset.
        PointF p = map.sourceToViewCoord(x, y);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // The clock is moved past the double-tap timeout so a handler that waits to rule out a
        // second tap can fire.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 10, TimeUnit.MILLISECONDS);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the map and picks the menu item (0 Dep, 1 Arr, 2 Map, 3 Station); the dialog shown next. */
    private AlertDialog pick(MetroView map, float x, float y, int item) {
        AlertDialog menu = tap(map, x, y);
        // Position and id are both the item index, and no row view is passed.
        menu.getListView().performItemClick(null, item, item);
        AppTestHost.idle();
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        // When the pick opens nothing new, the latest dialog is still the menu, so null is
        // returned. One case is Dep on a station while no arrival is set.
        return next == menu ? null : next;
    }

    private static String label(StopRecord s) {
        return s == null ? null : s.label;
    }

    private String selection() {
        // Gives "start end via" labels, e.g. "SHS0002 null null" after Dep at (250, 300). Any
        // selected line gives just "line".
        return ReflectionHelpers.getField(screen, "selectedLine") == null ? label(ReflectionHelpers.getField(screen, "startStation"))
                + " " + label(ReflectionHelpers.getField(screen, "endStation")) + " " + label(ReflectionHelpers.getField(screen, "viaStation"))
                : "line";
    }

    @Test
    public void typedNamesListLinesThenStationsAndThePickShowsOnTheMapUntilCleared() {
        SearchView search = screen.getView().findViewById(R.id.toolbar_search);
        search.setQuery("line", false);
        AppTestHost.idle();
        // "line" gives two rows, one per sample line, and the clear button stays hidden while
        // nothing is picked.
        assertEquals(2, screen.recyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.clearFab.getVisibility());

        AppTestHost.tapRow(screen.recyclerView, 1);  // Line 2: its five stations pinned
        assertEquals(View.INVISIBLE, screen.recyclerView.getVisibility());
        // stops is fetched once here and checked again after the station pick, so that check shows
        // this same list emptied, not a new one.
        List<PointF> stops = ReflectionHelpers.getField(screen.metroView, "stops");
        assertEquals(5, stops.size());
        assertEquals(new PointF(400, 60), stops.get(0));
        assertEquals(View.VISIBLE, screen.clearFab.getVisibility());

        search.setQuery("riv", false);
        AppTestHost.idle();  // typing shows the list again
        assertEquals(View.VISIBLE, screen.recyclerView.getVisibility());
        assertEquals(1, screen.recyclerView.getAdapter().getItemCount());
        AppTestHost.tapRow(screen.recyclerView, 0);
        // A station picked from the list fills only the via slot. SHS0008 sits at (400, 420).
        assertEquals("null null SHS0008", selection());
        assertEquals(new PointF(400, 420), ReflectionHelpers.getField(screen.metroView, "viaPoint"));
        assertEquals(0, stops.size());

        screen.clearFab.performClick();
        // The clear button hides only after its animation runs, so the looper is advanced a second
        // before checking GONE.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);  // the button's hide animation
        assertEquals("null null null", selection());
        assertNull(ReflectionHelpers.getField(screen.metroView, "viaPoint"));
        assertEquals(View.GONE, screen.clearFab.getVisibility());
    }

    @Test
    public void aTapOpensTheNearestStationsMenuWhoseMapAndStationItemsOpenThoseScreens() throws Exception {
        MetroView map = readyMap();
        // (325, 300) is 75 px from both SHS0002 at x 250 and SHS0003 at x 400, beyond 28, so no
        // menu opens.
        assertNull(tap(map, 325, 300));  // no station within 28 px
        // (410, 290) is 10 px off SHS0003 on each axis, so the menu opens titled with that
        // station's name.
        AlertDialog menu = tap(map, 410, 290);
        assertEquals("Central Square", ((TextView) menu.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(4, menu.getListView().getCount());
        assertEquals("Dep", menu.getListView().getItemAtPosition(0).toString());

        pick(map, 410, 290, 2);
        StationMapFragment stationMap = (StationMapFragment) AppTestHost.top(activity);
        assertEquals(TimetableRepository.findStationByName("SHS0003").code, stationMap.getArguments().getInt("ARG_STATION"));
        // The Map item opens the station map with -1 as ARG_NEARBY.
        assertEquals(-1, stationMap.getArguments().getInt("ARG_NEARBY"));
        activity.onBackPressed();
        assertTrue(AppTestHost.top(activity) instanceof MetroSearchFragment);

        pick(map, 410, 290, 3);
        StationInfoFragment info = (StationInfoFragment) AppTestHost.top(activity);
        View root = info.getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        root.findViewById(R.id.info_header_metro).performClick();  // type 2: the one station
        MetroSubFragment sub = (MetroSubFragment) AppTestHost.top(activity);
        // Opened from one station, the sub map marks it as the via point at (400, 300) and sets no
        // start point.
        assertEquals(new PointF(400, 300), ReflectionHelpers.getField(sub.subMetroView, "viaPoint"));
        assertNull(ReflectionHelpers.getField(sub.subMetroView, "startPoint"));
    }

    @Test
    public void depAndArrTakeTheOtherRoleFromTheStationAndAskToSearchOnlyForTwoEnds() throws Exception {
        MetroView map = readyMap();
        assertEquals(4, TripState.searchType);       // the first start searches from now
        assertNull(pick(map, 250, 300, 0));           // Dep alone: no question
        assertEquals("SHS0002 null null", selection());
        // Arr on the station already set as departure moves it to arrival and clears the
        // departure.
        assertNull(pick(map, 250, 300, 1));           // Arr on the departure: the departure is dropped
        assertEquals("null SHS0002 null", selection());
        ((SearchView) screen.getView().findViewById(R.id.toolbar_search)).setQuery("south", false);
        AppTestHost.idle();
        AppTestHost.tapRow(screen.recyclerView, 0);                  // a listed station is the via point
        assertEquals("null SHS0002 SHS0009", selection());

        // Dep on SHS0009, the current via, makes it the departure and empties via. With both ends
        // set, the returned dialog asks about departure→arrival.
        AlertDialog ask = pick(map, 400, 540, 0);     // Dep on the via station: no longer via
        assertEquals("SHS0009 SHS0002 null", selection());
        assertEquals("South Gate→Maple Road", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the question and stays on the metro tab without searching.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestHost.idle();
        assertTrue(AppTestHost.top(activity) instanceof MetroSearchFragment);

        assertNull(pick(map, 400, 540, 1));           // Arr on the departure again
        assertEquals("null SHS0009 null", selection());
        ask = pick(map, 250, 300, 0);
        assertEquals("SHS0002 SHS0009 null", selection());
        // The positive button opens ResultFragment with both ends copied into TripState, and
        // searchTime is set to within a minute of now.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestHost.top(activity) instanceof ResultFragment);
        assertEquals("SHS0002", TripState.departure.code);
        assertEquals("SHS0009", TripState.arrival.code);
        assertTrue(System.currentTimeMillis() - TripState.searchTime.getTime() < 60000);
    }

    @Test
    public void theNearestStationIsWithin28PixelsEachWayAndClosestWins() {
        // (278, 272) is 28 px off SHS0002 at (250, 300) on both axes, the largest offset still
        // matched. At 278.5 it is half a pixel too far.
        assertEquals("SHS0002", label(MapUtils.nearestStation(new PointF(278, 272))));  // corner of the square
        assertNull(MapUtils.nearestStation(new PointF(278.5f, 300)));
        // 27 px below SHS0003 at (400, 300).
        assertEquals("SHS0003", label(MapUtils.nearestStation(new PointF(400, 327))));
        assertNull(MapUtils.nearestStation(new PointF(5, 5)));                         // lines sit at (0,0)
        // Even exactly at (0,0) no station is returned, so whatever sits there is never matched.
        assertNull(MapUtils.nearestStation(new PointF(0, 0)));
    }
}

package com.jalvovia.metroman.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.PointF;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.timetable.TimetableRepository;
import app.util.DateUtils;

import com.amap.api.maps.model.BaseOverlay;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.Polyline;
import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.map2.MetroSubFragment;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.view.BottomBar;
import com.jalvovia.sitongbada.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The AMap screens on the sample city: Line 1 (#E3002B) SHS0001-0005 and Line 2 (#8CC220)
 * SHS0006-0007-0003-0008-0009, one path_rail.csv row of two points per hop.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * The overlays the screen put on its AMap object, in the order they were added: "P colour
     * points" per polyline, "name icon" per marker (the title is the station's search key, name
     * first; icon: dep, arr, stop, transfer or none),
     * "MP count" per multipoint overlay. AMap 3dmap 8.0.0 keeps them by id ("POLYLINE3") in its GL
     * overlay layer (obfuscated names E and h); its own location layer (a circle and an untitled
     * marker) is left out.
     */
    private static List<String> overlays(BaseMapFragment screen) {
        // Throws a reflection error if the map SDK's field names differ from these.
        Map<String, BaseOverlay> byId = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(screen.aMap, "mapDelegate"), "E"), "h");
        // Matched with equals. A marker whose icon is none of these gets index -1 and is listed as
        // "none".
        List<Object> icons = Arrays.asList(screen.depIcon, screen.arrIcon, screen.stopIcon, screen.transferIcon);
        String[] iconNames = {"dep", "arr", "stop", "transfer", "none"};
        TreeMap<Integer, String> out = new TreeMap<>();
        for (Map.Entry<String, BaseOverlay> e : byId.entrySet()) {
            // "POLYLINE3" gives 3. The TreeMap sorts numerically, so 10 follows 9. Two ids with
            // the same digits would keep only the later overlay.
            int order = Integer.parseInt(e.getKey().replaceAll("\\D", ""));
            if (e.getValue() instanceof Polyline) {
                Polyline p = (Polyline) e.getValue();
                // The mask drops alpha and %06X keeps leading zeros: 0xFFE3002B gives "E3002B",
                // and 0x0000A0FF gives "00A0FF".
                out.put(order, String.format("P %06X %d", p.getColor() & 0xFFFFFF, p.getPoints().size()));
            } else if (e.getValue() instanceof Marker && ((Marker) e.getValue()).getTitle() != null) {
                Marker m = (Marker) e.getValue();
                int icon = icons.indexOf(m.getOptions().getIcon());
                // split takes a regex, hence the escaped bar. "Maple Road|…" gives "Maple Road".
                out.put(order, m.getTitle().split("\\|")[0] + " " + iconNames[icon < 0 ? 4 : icon]);
            } else if (e.getValue() instanceof MultiPointOverlay) {
                out.put(order, "MP " + ((MultiPointOverlay) e.getValue()).getItems().size());
            }
        }
        // Overlays of other kinds, such as circles, are not listed.
        return new ArrayList<>(out.values());
    }

    @Test
    public void theRouteMapDrawsOnePolylinePerHopAndMarksDepartureStopTransferAndArrival() {
        MainActivity activity = AppTestHost.start(true);
        // The ends and time as the station pickers and TimeFragment set them: Monday 2025-01-06 08:00.
        TripState.departure = TimetableRepository.findUnoByName("SHS0002");
        TripState.arrival = TimetableRepository.findUnoByName("SHS0009");
        TripState.searchType = 0;
        TripState.searchTime = DateUtils.parseMinute("202501060800");
        AppTestHost.top(activity).getView().findViewById(R.id.search_search).performClick();
        // Opens the route screen for the result at row 1.
        AppTestHost.tapRow(AppTestHost.top(activity).getView().findViewById(R.id.result_recycler_view), 1);
        View route = AppTestHost.top(activity).getView();
        route.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        route.layout(0, 0, 480, 1600);

        route.findViewById(R.id.route_header_map).performClick();
        RouteMapFragment map = (RouteMapFragment) AppTestHost.top(activity);
        List<String> drawn = Arrays.asList("P E3002B 2", "P 8CC220 2", "P 8CC220 2", "Maple Road dep",
                "Central Square transfer", "Riverside stop", "South Gate arr");
        assertEquals(drawn, overlays(map));
        // A view made again, as on a detach and attach, draws the route on its new map once.
        activity.getSupportFragmentManager().beginTransaction().detach(map).commitNow();
        // Without removing the old overlays or skipping a second draw, this list would come out
        // doubled.
        activity.getSupportFragmentManager().beginTransaction().attach(map).commitNow();
        assertEquals(drawn, overlays(map));

        // Back on the route screen; route still holds its view.
        activity.onBackPressed();
        route.findViewById(R.id.route_header_metro).performClick();  // the route on the route map
        View sub = ((MetroSubFragment) AppTestHost.top(activity)).getView().findViewById(R.id.sub_metro_view);
        // Map points from uno.csv: SHS0002 (250,300), SHS0003 (400,300), SHS0008 (400,420),
        // SHS0009 (400,540).
        assertEquals(Arrays.asList(new PointF(250, 300), new PointF(400, 300), new PointF(400, 420), new PointF(400, 540)),
                ReflectionHelpers.getField(sub, "routePoints"));
        assertEquals(Arrays.asList(new PointF(400, 300)), ReflectionHelpers.getField(sub, "transferPoints"));
    }

    @Test
    public void theNetworkMapDrawsEachRailPathInItsLinesColourAndEveryStationAsAPoint() {
        MainActivity activity = AppTestHost.start(true);
        ((BottomBar) activity.findViewById(R.id.main_bottom_bar)).setCurrentItem(3);
        MetroLinesFragment lines = (MetroLinesFragment) AppTestHost.top(activity);
        // Five stations per line give four hops of two points each. There are 9 points because
        // SHS0003 is on both lines: 5 + 5 - 1.
        assertEquals(Arrays.asList("P E3002B 2", "P E3002B 2", "P E3002B 2", "P E3002B 2",
                "P 8CC220 2", "P 8CC220 2", "P 8CC220 2", "P 8CC220 2", "MP 9"), overlays(lines));
    }

    @Test
    public void theNearbyMenuOffersStationsAndFourPlaceKindsAroundTheCameraTarget() {
        MainActivity activity = AppTestHost.start(true);
        ((BottomBar) activity.findViewById(R.id.main_bottom_bar)).setCurrentItem(2);
        TipSearchFragment tips = (TipSearchFragment) AppTestHost.top(activity);
        tips.nearbyButton.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            items.add(menu.getListView().getItemAtPosition(i).toString());
        assertEquals(Arrays.asList("Station", "Dining", "Hotels", "Cinemas", "Sights"), items);

        // AMap's native engine, which moves the camera, does nothing here: the target stays at
        // AMap's default in Beijing, where the sample city has no station.
        menu.getListView().performItemClick(null, 0, 0);
        AppTestHost.idle();
        assertEquals("Location not available", ShadowToast.getTextOfLatestToast());
        // No station is near, so nothing is added to the map.
        assertEquals(new ArrayList<String>(), overlays(tips));
        // Picking an item closes the menu even when no location is found.
        assertFalse(menu.isShowing());
    }
}

package com.jalvovia.metroman.route2;

import static org.junit.Assert.assertEquals;

import app.timetable.StopRecord;
import app.util.AssetUtils;

import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.MapFiles;
import com.jalvovia.metroman.settings.TripState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first item of the map screens' nearby menu: the stations of the app's own data within 2 km.
 * From Central Square (31.230000, 121.470000): Maple Road 1.40 km west, Riverside 1.50 km south,
 * University 2.00 km north (2002 m), North Station 5.0 km; the lines' rows carry 0 for both.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyPlacesTest {
    /**
     * For stations the label holds the station code, so the result reads as codes.
     */
    private static List<String> near(double latitude, double longitude) {
        List<String> codes = new ArrayList<>();
        for (StopRecord s : NearbyPlaces.nearbyStations(latitude, longitude))
            codes.add(s.label);
        return codes;
    }

    @Test
    public void stationsWithin2KmOfThePointInDataOrder() {
        AssetUtils.setContext(RuntimeEnvironment.getApplication());
        AppSettings.loadGeneral();
        MapFiles.refreshPaths();
        TripState.reload();
        // From Central Square, Maple Road (1.40 km) and Riverside (1.50 km) are in, while
        // University at 2002 m is just outside the 2 km.
        assertEquals(Arrays.asList("SHS0002", "SHS0003", "SHS0008"), near(31.23, 121.47));
        // About 0.95 km north, University comes within 2 km and Riverside drops out.
        assertEquals(Arrays.asList("SHS0002", "SHS0003", "SHS0007"), near(31.2385, 121.47));
        assertEquals(Arrays.asList("SHS0009"), near(31.196727, 121.47));
        // The lines' rows carry 0, 0 yet are not returned, so only stations are counted.
        assertEquals(new ArrayList<String>(), near(0, 0));
        assertEquals(new ArrayList<String>(), near(39.9042, 116.4074));
    }
}

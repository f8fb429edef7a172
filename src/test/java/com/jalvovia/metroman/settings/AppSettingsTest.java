/*
 * Checks what AppSettings keeps in the default SharedPreferences and restores on a later start,
 * driving the screens with SearchScreensTest's helpers. One test adds 61 station codes to the
 * history and reads the stored comma-separated string. The other searches, switches the language
 * and saves, then clears TripState's stations and starts MainActivity again to see the city,
 * language, stations, search type and history come back.
 */
package com.jalvovia.metroman.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.route.ResultFragment;
import com.jalvovia.metroman.route.SearchFragment;
import com.jalvovia.metroman.settings2.CityFragment;
import com.jalvovia.sitongbada.R;

import app.util.AssetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jalvovia.metroman.route.SearchScreensTest.click;
import static com.jalvovia.metroman.route.SearchScreensTest.pick;
import static com.jalvovia.metroman.route.SearchScreensTest.setTime;
import static com.jalvovia.metroman.route.SearchScreensTest.text;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void theHistoryKeepsOneCopyOfEachNewestLastAndAtMost50() {
        AppTestHost.start(true);
        // Codes go in lowercase and are stored uppercase; the last 50 of the 60 added, SHS0011 to
        // SHS0060, are kept.
        for (int i = 1; i <= 60; i++) {
            AppSettings.addHistory(String.format("shs%04d", i));
        }
        // Re-adding an existing code moves it to the end instead of duplicating it, so SHS0060
        // slides to index 48 and the count stays 50.
        AppSettings.addHistory("SHS0055");
        String saved = PreferenceManager.getDefaultSharedPreferences(AssetUtils.getContext())
                .getString("KEY_HISTORY_STATION_201803", "");
        String[] entries = saved.split(",");
        assertEquals(50, entries.length);
        assertEquals("SHS0011", entries[0]);
        assertEquals("SHS0060", entries[48]);
        assertEquals("SHS0055", entries[49]);
    }

    @Test
    public void theCityLanguageHistoryAndLastSearchAreKeptForTheNextStart() {
        String url = CityDownloader.baseUrl;
        CityDownloader.baseUrl = "http://127.0.0.1:9/";   // nothing listens: the city list fetch fails at once
        try {
            // the first start in the China build shows the city list over the search screen
            MainActivity first = AppTestHost.start(false);
            assertTrue(AppTestHost.top(first) instanceof CityFragment);
            // Back from the city list reveals the search screen underneath.
            first.onBackPressed();
            assertTrue(AppTestHost.top(first) instanceof SearchFragment);
            pick(first, R.id.search_dep, "maple");
            pick(first, R.id.search_arr, "river");
            // The arrival radio gives searchType 1 after the restart.
            setTime(first, R.id.time_arr_radio, "2021-12-27", 9, 30);
            click(first, R.id.search_search);
            assertTrue(AppTestHost.top(first) instanceof ResultFragment);
            AppSettings.language = "tw";
            // The language is set directly and then persisted by saveGeneral.
            AppSettings.saveGeneral(true);
        } finally {
            CityDownloader.baseUrl = url;
        }
        // Clearing the statics makes the restored stations come from saved settings, not from the
        // previous run's memory.
        TripState.departure = TripState.arrival = null;

        MainActivity next = AppTestHost.start(false);
        assertTrue(AppTestHost.top(next) instanceof SearchFragment);
        assertEquals("sh", AppSettings.city);
        assertEquals("tw", AppSettings.language);
        // The Traditional Chinese label shows the saved language was applied on start.
        assertEquals("出發", text(next, R.id.search_dep_label));
        assertEquals("楓林路", text(next, R.id.search_dep_text));
        assertEquals("濱江", text(next, R.id.search_arr_text));
        assertEquals(1, TripState.searchType);
        assertEquals("12月27日 09:30 到達", text(next, R.id.search_time_text));
        // The two stations picked before the restart make up the history.
        assertEquals(2, AppSettings.getHistoryMatches().size());
    }
}

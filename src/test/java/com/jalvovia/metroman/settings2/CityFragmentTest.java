/*
 * These tests drive the app's city screen under Robolectric against a local HTTP server process
 * that each test starts itself. Each test first clears the static cached city list through
 * reflection. It then calls serve, which copies the sample files, starts the server and points
 * CityDownloader.baseUrl at it. Next it opens the city screen and uses waitFor to poll until the
 * network callbacks have posted their toast. Rows are read back as "name|info|visible buttons"
 * strings, and @After kills the server process.
 */
package com.jalvovia.metroman.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.CityDownloader;
import com.jalvovia.metroman.settings.MapFiles;
import com.jalvovia.metroman.timetable.CityAdapter;
import com.jalvovia.metroman.view.BottomBar;
import com.jalvovia.sitongbada.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The city screens against stubs/city_server.py, started on a free loopback port from a temp
 * folder holding copies of the sample city "sh" 20190101 (installed in the app's assets) under the
 * code and version each test names.
 */
@RunWith(RobolectricTestRunner.class)
public class CityFragmentTest {
    /**
     * Stays null in a test that never calls serve, which is why stopServer checks it before
     * destroying.
     */
    private Process server;
    /**
     * A new temp folder for each test, holding one "code/version" subfolder per served city;
     * nothing here deletes it afterwards.
     */
    private Path root;

    @Before
    public void newProcess() throws Exception {
        // Statics live as long as the process: a new one has fetched no list.
        Field list = CityFragment.class.getDeclaredField("cityListJson");
        // getDeclaredField plus setAccessible lets the test write the field whatever its access
        // modifier.
        list.setAccessible(true);
        // The null target works only because the field is static.
        list.set(null, null);
        root = Files.createTempDirectory("cities");
    }

    @After
    public void stopServer() {
        if (server != null) server.destroy();
    }

    /** Serves the sample city as each "code/version". */
    private void serve(String... cities) throws Exception {
        // A relative path, so it resolves against the working directory; the tests must run from
        // the module folder that holds src/main/assets.
        Path sample = Paths.get("src/main/assets/v201901/sh/20190101");
        for (String city : cities) {
            // createDirectories makes both levels at once, so "bj/20190101" gives
            // root/bj/20190101.
            Files.createDirectories(root.resolve(city));
            // try-with-resources closes the directory stream that Files.list opens.
            try (Stream<Path> files = Files.list(sample)) {
                // The cast turns the method reference into an Iterable so the stream can drive a
                // for-each. Files.copy throws if the target exists, so serving the same
                // "code/version" twice in one test fails.
                for (Path file : (Iterable<Path>) files::iterator)
                    Files.copy(file, root.resolve(city).resolve(file.getFileName()));
            }
        }
        // Port 0 lets the server take any free port. It starts only after every city folder is
        // filled, so its first request already sees them.
        server = new ProcessBuilder("python3", "stubs/city_server.py", "--port", "0", "--root", root.toString()).start();
        // readLine blocks until the server prints its first line, so this also waits for startup.
        // The port is that line's second space-separated word.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[1];
        // A static field, so every test that needs the network sets it again; a later test never
        // sees the previous server.
        CityDownloader.baseUrl = "http://127.0.0.1:" + port + "/";
    }

    /** Idles the main looper until the OkHttp callbacks' posts have made done true. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 20 ms sleep give roughly ten seconds, plus idle time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Idling runs the tasks that background callbacks posted to the main looper, so the
            // check after it can see their effects.
            AppTestHost.idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // fail throws AssertionError, so a timeout ends the test instead of returning.
        fail("timed out");
    }

    private static RecyclerView cityList(MainActivity activity) {
        // The list belongs to whichever fragment is on top, and requireView throws if that
        // fragment has no view yet.
        return AppTestHost.top(activity).requireView().findViewById(R.id.city_recycler_view);
    }

    private static CityAdapter rows(MainActivity activity) {
        return (CityAdapter) cityList(activity).getAdapter();
    }

    /** The row's name, info and the buttons it shows. */
    private static String row(MainActivity activity, int position) {
        AppTestHost.idle();
        // Idling first lets layout happen. findViewByPosition gives null for a row that is not
        // laid out, and the next line would then throw.
        View row = cityList(activity).getLayoutManager().findViewByPosition(position);
        // For example, "Beijing" and "2019-01-01\n0.01MB" give "Beijing|2019-01-01\n0.01MB" before
        // any button text.
        StringBuilder text = new StringBuilder(((TextView) row.findViewById(R.id.city_name)).getText() + "|"
                + ((TextView) row.findViewById(R.id.city_info)).getText());
        // The buttons are checked in a fixed order and only VISIBLE ones are appended, so GONE and
        // INVISIBLE buttons both leave no trace.
        for (int id : new int[]{R.id.city_download, R.id.city_open, R.id.city_update}) {
            TextView button = row.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) text.append("|").append(button.getText());
        }
        return text.toString();
    }

    private static MainActivity openCityTab() throws InterruptedException {
        MainActivity activity = AppTestHost.start(true);
        ((BottomBar) activity.findViewById(R.id.main_bottom_bar)).setCurrentItem(4);
        // Any toast ends the wait: the list fetch ends with "Success" on one path and "Please try
        // again" on another.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    @Test
    public void listsTheServersCitiesOncePerProcess() throws Exception {
        // bj is not among the installed assets and sh matches the installed version, so the first
        // row offers Download and the second Open.
        serve("bj/20190101", "sh/20190101");
        MainActivity activity = openCityTab();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // After a successful fetch the list has exactly the two served cities.
        assertEquals(2, rows(activity).getItemCount());
        assertEquals("Beijing|2019-01-01\n0.01MB|Download", row(activity, 0));
        assertEquals("Shanghai|2019-01-01\n0.01MB|Open", row(activity, 1));
        // getCreatedFromResId is Robolectric's record of the resource a drawable was loaded from.
        assertEquals(R.drawable.logo_bj, shadowOf(((ImageView) cityList(activity).getChildAt(0)
                .findViewById(R.id.city_logo)).getDrawable()).getCreatedFromResId());

        // Another city screen, from the search screen's city button, shows the same list without
        // asking the server again.
        server.destroy();
        ((BottomBar) activity.findViewById(R.id.main_bottom_bar)).setCurrentItem(0);
        // No waitFor follows, because the server is gone and the count can only come from the
        // cached static list.
        AppTestHost.top(activity).requireView().findViewById(R.id.search_city).performClick();
        assertEquals(2, rows(activity).getItemCount());
    }

    @Test
    public void newerVersionOnTheServerShowsUpdateAndUnknownCityDownload() throws Exception {
        // sh is served at 20200101, newer than the installed 20190101, which turns its button into
        // Update.
        serve("bj/20190101", "sh/20200101");
        MainActivity activity = openCityTab();
        assertEquals("Beijing|2019-01-01\n0.01MB|Download", row(activity, 0));
        assertEquals("Shanghai|2020-01-01\n0.01MB|Update", row(activity, 1));
    }

    @Test
    public void withoutTheServerOnlyInstalledCitiesOpen() throws Exception {
        // No server is started on this loopback port, so the list request fails.
        CityDownloader.baseUrl = "http://127.0.0.1:9/";
        MainActivity activity = openCityTab();
        // Only the first line is compared, because the toast may carry more lines after it.
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast().split("\n")[0]);
        // Without a server list, the screen falls back to every code in AppSettings.cityCodes.
        assertEquals(AppSettings.cityCodes.length, rows(activity).getItemCount());
        // An uninstalled city with no server data shows an empty info field and no button.
        assertEquals("Beijing|", row(activity, 0));
        assertEquals("Shanghai|2019-01-01|Open", row(activity, 1));

        // Tapping a city that can't be downloaded offline repeats the error with its network hint
        // as a second line.
        AppTestHost.tapRow(cityList(activity), 0);
        assertEquals("Please try again\nPlease check the network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedCityIsInstalledAndOpens() throws Exception {
        serve("bj/20190101");
        // The Restarting host is used because opening the city later restarts the app, which the
        // test catches as AppTestHost.Restarted.
        MainActivity activity = AppTestHost.start(AppTestHost.Restarting.class, true);
        AppTestHost.top(activity).requireView().findViewById(R.id.search_city).performClick();
        // This waits for "Success" itself, not for any toast.
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Beijing|2019-01-01\n0.01MB|Download", row(activity, 0));

        // Clearing the toast from the list fetch means the next wait can only pass on the
        // download's own toast.
        ShadowToast.reset();
        AppTestHost.tapRow(cityList(activity), 0);
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is the download progress dialog; its message keeps the final 100%
        // after it closes.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading...  100%", ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
        assertFalse(progress.isShowing());
        // MapFiles reads back the version the download installed.
        assertEquals(Integer.valueOf(20190101), MapFiles.getLatestMapVersion("bj"));
        assertTrue(Files.exists(Paths.get(MapFiles.getCityDir("bj"), "20190101", "weekday.csv")));
        assertEquals("Beijing|2019-01-01\n0.01MB|Open", row(activity, 0));

        // Opening it saves the city and restarts the app.
        assertThrows(AppTestHost.Restarted.class, () -> AppTestHost.tapRow(cityList(activity), 0));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Both flags must be set and no others, so the restart replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // The chosen city is saved in default preferences under this key.
        assertEquals("bj", PreferenceManager.getDefaultSharedPreferences(activity).getString("KEY_CITY_201804", ""));
    }

    @Test
    public void failedDownloadInstallsNothing() throws Exception {
        serve("bj/20190101");
        MainActivity activity = openCityTab();
        // Reverse order deletes files before the folders that hold them, since File.delete can't
        // remove a non-empty folder. The list was already fetched, so the row still offers
        // Download while the download itself fails.
        Files.walk(root.resolve("bj")).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());

        ShadowToast.reset();
        AppTestHost.tapRow(cityList(activity), 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        // The progress dialog is closed on failure too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Null means no version of bj is installed, so the failed download left nothing behind.
        assertNull(MapFiles.getLatestMapVersion("bj"));
        assertEquals("Beijing|2019-01-01\n0.01MB|Download", row(activity, 0));
    }

    @Test
    public void updatingTheCurrentCityReopensIt() throws Exception {
        serve("sh/20200101");
        MainActivity activity = AppTestHost.start(AppTestHost.Restarting.class, true);
        AppTestHost.top(activity).requireView().findViewById(R.id.search_city).performClick();
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));

        // Only sh is served, so it is row 0.
        AppTestHost.tapRow(cityList(activity), 0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice dialog's negative button is Open; the positive one, clicked next, starts the
        // update.
        assertEquals("Open", choice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitFor with a condition that is never true can only end by timing out or by an
        // exception. Restarted escaping from idle shows the update finished and restarted the app
        // within the time limit.
        assertThrows(AppTestHost.Restarted.class, () -> waitFor(() -> false));
        assertEquals(Integer.valueOf(20200101), MapFiles.getLatestMapVersion("sh"));
        assertEquals("sh", AppSettings.city);
    }

    @Test
    public void routeMapOfALanguageWithoutItsOwnIsTheEnglishOne() throws Exception {
        serve("sh/20190101");
        // commit writes synchronously, so the language is stored before the app starts and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("KEY_LANG_201804", "ja").commit();
        MainActivity activity = openCityTab();
        AppTestHost.tapRow(cityList(activity), 0);
        PngFragment map = (PngFragment) AppTestHost.top(activity);
        // There is no Japanese route map, so the fragment is handed the English file.
        assertEquals("v201901/sh/20190101/routemap_sh_en.png", map.requireArguments().getString("ARG_FILE"));
        SubsamplingScaleImageView image = map.requireView().findViewById(R.id.png_view);
        // A source width above zero shows the image actually decoded from that asset path.
        waitFor(() -> image.getSWidth() > 0);
    }
}

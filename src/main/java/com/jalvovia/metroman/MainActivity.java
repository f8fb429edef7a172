/*
 * Sets up the app's one activity and its bottom bar of seven tabs. On a first start it loads
 * settings, map paths and trip state before the layout is inflated, then labels each tab with a
 * localized name. Selecting or reselecting a tab goes through showTab, which puts a new screen
 * from createTabFragment in the container. The back key goes first to the screen in the container
 * and reaches the activity only when that screen does not handle it.
 */
package com.jalvovia.metroman;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.map.MetroLinesFragment;
import com.jalvovia.metroman.map.TipSearchFragment;
import com.jalvovia.metroman.map2.MetroSearchFragment;
import com.jalvovia.metroman.route.SearchFragment;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.MapFiles;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.settings2.CityFragment;
import com.jalvovia.metroman.settings2.LangFragment;
import com.jalvovia.metroman.settings2.PlanFragment;
import com.jalvovia.metroman.view.BottomBar;
import com.jalvovia.metroman.view.TabView;
import com.jalvovia.sitongbada.R;

import app.timetable.TimetableRepository;
import app.util.AssetUtils;

/**
 * The start: loads the data, then shows one tab per screen in the bottom bar. A tab's screen and
 * the screens pushed over it share the container above the bar.
 */
public class MainActivity extends AppCompatActivity implements BottomBar.OnTabSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; when the activity is re-created from saved state, these loads are
        // skipped.
        if (savedInstanceState == null) {
            AssetUtils.setContext(getApplicationContext());
            AppSettings.loadGeneral();
            MapFiles.refreshPaths();
            TripState.reload();
        }

        setContentView(R.layout.activity_main);

        BottomBar bottomBar = findViewById(R.id.main_bottom_bar);
        // The order of the tabs fixes their positions 0 to 6, which createTabFragment maps to
        // screens, so the two must change together.
        bottomBar.addTab(new TabView(this, R.drawable.tab_search, TimetableRepository.getLocalizedName("Search")))
                .addTab(new TabView(this, R.drawable.tab_metro_search, TimetableRepository.getLocalizedName("Metro")))
                .addTab(new TabView(this, R.drawable.tab_tip_search, TimetableRepository.getLocalizedName("Map")))
                .addTab(new TabView(this, R.drawable.tab_metro_lines, TimetableRepository.getLocalizedName("Lines")))
                .addTab(new TabView(this, R.drawable.tab_city, TimetableRepository.getLocalizedName("SettingCity")))
                .addTab(new TabView(this, R.drawable.tab_plan, TimetableRepository.getLocalizedName("SettingMetroPlan")))
                .addTab(new TabView(this, R.drawable.tab_lang, TimetableRepository.getLocalizedName("SettingLang")));
        bottomBar.setOnTabSelectedListener(this);

        // On re-creation the fragment manager restores the container, and showing tab 0 here would
        // replace the restored screen.
        if (savedInstanceState == null)
            showTab(0);
    }

    /**
     * Positions 1 to 6 each name a screen; 0 and any other value fall to the default,
     * SearchFragment.
     */
    private BaseFragment createTabFragment(int position) {
        switch (position) {
            case 1:
                return MetroSearchFragment.newInstance();
            case 2:
                return TipSearchFragment.newInstance();
            case 3:
                return MetroLinesFragment.newInstance();
            case 4:
                return CityFragment.newInstance(2);
            case 5:
                return PlanFragment.newInstance();
            case 6:
                return LangFragment.newInstance();
            default:
                return SearchFragment.newInstance();
        }
    }

    /**
     * The tab's screen replaces every screen in the container.
     */
    private void showTab(int position) {
        // Each call makes a new screen, so nothing of the previous screen is kept. No back stack
        // entry is added, so the back key does not undo a tab switch.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, createTabFragment(position))
                .commit();
    }

    @Override
    public void onTabUnselected(int position) {
    }

    @Override
    public void onTabChanged(int newPosition, int oldPosition) {
        // Only the new position matters; the old screen goes with the replace.
        showTab(newPosition);
    }

    /**
     * Goes back to the tab's own screen.
     */
    @Override
    public void onTabReselected(int position) {
        showTab(position);
    }

    /**
     * The top screen handles the back key first; what it leaves closes the activity.
     */
    @Override
    public void onBackPressed() {
        // This finds the screen last added to the container, which after pushFragment is the one
        // on top.
        BaseFragment top = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        // False comes from a tab's bottom screen via handleRootBackPressed, and the activity's
        // default back then closes it.
        if (!top.onBackPressed())
            super.onBackPressed();
    }
}

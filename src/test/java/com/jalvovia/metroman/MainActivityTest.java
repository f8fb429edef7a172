/*
 * Starts MainActivity with a saved city and checks that the first screen is SearchFragment. It
 * then selects every bottom bar item from the last to the first, checking the top fragment's class
 * and that it is visible.
 */
package com.jalvovia.metroman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvovia.metroman.map.MetroLinesFragment;
import com.jalvovia.metroman.map.TipSearchFragment;
import com.jalvovia.metroman.map2.MetroSearchFragment;
import com.jalvovia.metroman.route.SearchFragment;
import com.jalvovia.metroman.settings2.CityFragment;
import com.jalvovia.metroman.settings2.LangFragment;
import com.jalvovia.metroman.settings2.PlanFragment;
import com.jalvovia.metroman.view.BottomBar;
import com.jalvovia.sitongbada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheSearchScreenAndEachTabOpensItsScreen() {
        MainActivity activity = AppTestHost.start(true);
        assertTrue(AppTestHost.top(activity) instanceof SearchFragment);

        // Index i holds the fragment class expected for bar item i.
        Class<?>[] screens = {SearchFragment.class, MetroSearchFragment.class, TipSearchFragment.class,
                MetroLinesFragment.class, CityFragment.class, PlanFragment.class, LangFragment.class};
        BottomBar bar = activity.findViewById(R.id.main_bottom_bar);
        // Going downward ends on item 0, so the search tab is also reached again after leaving it,
        // not only checked at start.
        for (int i = screens.length - 1; i >= 0; i--) {
            bar.setCurrentItem(i);
            assertEquals(screens[i], AppTestHost.top(activity).getClass());
            assertTrue(AppTestHost.top(activity).isVisible());
        }
    }
}

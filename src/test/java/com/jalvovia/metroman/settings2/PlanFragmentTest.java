/*
 * This test opens the plan screen from bottom-bar item 5. It checks that there is one row per
 * legacy city code and that row 1 is Shanghai. Tapping that row hands the plan image to an outside
 * viewer through an ACTION_VIEW intent instead of an in-app screen.
 */
package com.jalvovia.metroman.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.view.BottomBar;
import com.jalvovia.sitongbada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanFragmentTest {
    @Test
    public void tappedCityOpensItsPlanImage() {
        MainActivity activity = AppTestHost.start(true);
        ((BottomBar) activity.findViewById(R.id.main_bottom_bar)).setCurrentItem(5);
        RecyclerView list = AppTestHost.top(activity).requireView().findViewById(R.id.plan_recycler_view);
        // The list is sized by cityCodesLegacy, not by AppSettings.cityCodes.
        assertEquals(AppSettings.cityCodesLegacy.length, list.getAdapter().getItemCount());
        AppTestHost.idle();
        assertEquals("Shanghai", ((TextView) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.plan_name)).getText().toString());

        AppTestHost.tapRow(list, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL must end in a "v" query of exactly eight digits. The data string is the failure
        // message, so a mismatch prints the real URL.
        assertTrue(view.getDataString(), view.getDataString().matches("https://www\\.maker-site\\.example/transit/plan/routemap_sh_cn\\.png\\?v=\\d{8}"));
    }
}

/*
 * This test checks that picking a language on the language screen is saved and used at the next
 * start. It opens bottom-bar item 6, checks the eleven rows and taps the second, "简体中文", catching
 * the restart. It then clears AppSettings.language and starts the app again to check that the
 * saved value "cn" is read back and labels come out in Chinese.
 */
package com.jalvovia.metroman.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.MainActivity;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.view.BottomBar;
import com.jalvovia.sitongbada.R;

import app.timetable.TimetableRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LangFragmentTest {
    @Test
    public void chosenLanguageIsSavedForTheNextStart() {
        // The Restarting host turns the restart caused by the tap into an AppTestHost.Restarted
        // exception.
        MainActivity activity = AppTestHost.start(AppTestHost.Restarting.class, true);
        ((BottomBar) activity.findViewById(R.id.main_bottom_bar)).setCurrentItem(6);
        RecyclerView list = AppTestHost.top(activity).requireView().findViewById(R.id.lang_recycler_view);
        assertEquals(11, list.getAdapter().getItemCount());
        AppTestHost.idle();
        // Here the row view itself is the TextView.
        assertEquals("简体中文", ((TextView) list.getLayoutManager().findViewByPosition(1)).getText().toString());

        assertThrows(AppTestHost.Restarted.class, () -> AppTestHost.tapRow(list, 1));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The next start reads the saved language: its labels are Chinese.
        AppSettings.language = null;
        // Because the static was cleared first, "cn" can only come from the saved preference.
        AppTestHost.start(false);
        assertEquals("cn", AppSettings.language);
        assertEquals("语言", TimetableRepository.getLocalizedName("SettingLang"));
    }
}

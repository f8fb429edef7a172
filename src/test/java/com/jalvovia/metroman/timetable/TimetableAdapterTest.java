/*
 * This test fills a TimetableFragment's hour titles and minute groups by hand and binds a
 * TimetableAdapter to a plain RecyclerView. An hour with eight minutes takes rows of six and two
 * under its header, and an empty hour shows only its header. The test then binds one view holder
 * to a six-minute row and then to a two-minute row, to show that rebinding drops the old minutes.
 */
package com.jalvovia.metroman.timetable;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.AppTestHost;
import com.jalvovia.metroman.stations.TimetableFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimetableAdapterTest {
    /** The sample timetable has at most four trains an hour; here an hour has eight, the next none. */
    @Test
    public void anHoursMinutesFillRowsOfSixAndARecycledRowKeepsNoneOfItsLastMinutes() {
        TimetableFragment timetable = new TimetableFragment();
        // indexTitles and groups line up by index: title "23" belongs to the first group and "0"
        // to the empty second one.
        timetable.indexTitles.addAll(Arrays.asList("23", "0"));
        timetable.groups.add(Arrays.asList("00", "05", "10", "15", "20", "25", "30", "35"));
        timetable.groups.add(new ArrayList<>());
        RecyclerView list = new RecyclerView(AppTestHost.start(true));
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new TimetableAdapter(timetable));
        // For example, eight minutes split as "00 05 10 15 20 25" and then "30 35".
        assertEquals(Arrays.asList("23h", "00 05 10 15 20 25", "30 35", "0h"), AppTestHost.rows(list));

        // One holder of view type 2 is made by hand so the same view can be bound twice.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 2);
        list.getAdapter().bindViewHolder(row, 1);
        list.getAdapter().bindViewHolder(row, 2);
        // Only 30 and 35 remain after the second bind, so none of the six minutes from position 1
        // are left in the row.
        assertEquals(" 30 35", AppTestHost.texts(row.itemView));
    }
}

/*
 * Shows the timetable screen for one station and way. newInstanceForTimetable stores day, station
 * and way as arguments, and onCreateView reads them back, inflates the layout and sets the toolbar
 * and header. It then checks the matching day button before attaching the listener and builds the
 * adapter around this fragment. loadTimetable passes the fragment's two public lists to
 * RouteTimetable.groupByHour and then has the adapter rebind. Switching the segmented buttons sets
 * day to 0 or 1 and reloads, so day is the only field this class changes after creation.
 */
package com.jalvovia.metroman.stations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.route2.RouteTimetable;
import com.jalvovia.metroman.timetable.TimetableAdapter;
import com.jalvovia.sitongbada.R;

import app.timetable.TimetableRepository;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A way's departures at one station grouped by hour, on weekdays (day 0) or holidays (day 1).
 */
public class TimetableFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Parallel lists read by TimetableAdapter: the hour titles and each hour's minutes.
     */
    public List<String> indexTitles = new ArrayList<>();
    /**
     * This class never reassigns either list, so the adapter and every groupByHour call work on
     * the same two instances.
     */
    public List<List<String>> groups = new ArrayList<>();

    /**
     * Set to 0 or 1 by the buttons. Any nonzero value from the arguments checks the holiday button
     * in setupDays, but that value still reaches groupByHour unchanged until the user switches
     * day.
     */
    private int day;
    private int stationIndex;
    private int wayIndex;

    private TextView headerText;
    private SegmentedGroup segmentedGroup;
    private RadioButton weekdayRadio;
    private RadioButton holidayRadio;
    private RecyclerView timetableList;
    private TimetableAdapter timetableAdapter;

    /**
     * These keys must match the ones readArgs reads. A fragment created without these arguments
     * keeps 0 in all three fields.
     */
    public static TimetableFragment newInstanceForTimetable(int day, int station, int way) {
        Bundle args = new Bundle();
        args.putInt("ARG_DAY", day);
        args.putInt("ARG_STATION", station);
        args.putInt("ARG_WAY", way);
        TimetableFragment fragment = new TimetableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void readArgs() {
        // With no arguments, day, station and way all stay 0, which is weekdays and index 0 for
        // station and way.
        if (getArguments() == null) return;
        day = getArguments().getInt("ARG_DAY");
        stationIndex = getArguments().getInt("ARG_STATION");
        wayIndex = getArguments().getInt("ARG_WAY");
    }

    private void setupDays() {
        weekdayRadio.setText(TimetableRepository.getLocalizedName("Weekdays"));
        holidayRadio.setText(TimetableRepository.getLocalizedName("Holidays"));
        segmentedGroup.check(day == 0 ? R.id.timetable_weekday_radio : R.id.timetable_holiday_radio);
        // Attached after the initial check, so the first load happens once.
        segmentedGroup.setOnCheckedChangeListener(this);
    }

    private void setupTimetable() {
        timetableList.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter gets the fragment itself, not copies of its lists, so a later reload shows
        // up without a new adapter.
        timetableAdapter = new TimetableAdapter(this);
        timetableList.setAdapter(timetableAdapter);
    }

    private void loadTimetable() {
        // Both output lists go in as arguments. Notifying afterwards makes the adapter rebind to
        // whatever they hold now.
        RouteTimetable.groupByHour(day, stationIndex, wayIndex, indexTitles, groups);
        timetableAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id other than the two buttons leaves day unchanged, but the same timetable is still
        // loaded again.
        if (checkedId == R.id.timetable_weekday_radio) {
            day = 0;
        } else if (checkedId == R.id.timetable_holiday_radio) {
            day = 1;
        }
        loadTimetable();
    }

    // LifeCycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // This must run before the header, the day buttons and the first load, because all three
        // read the indices.
        readArgs();

        View view = inflater.inflate(R.layout.fragment_station_timetable, container, false);
        headerText = view.findViewById(R.id.timetable_header);
        segmentedGroup = view.findViewById(R.id.timetable_segmented);
        weekdayRadio = view.findViewById(R.id.timetable_weekday_radio);
        holidayRadio = view.findViewById(R.id.timetable_holiday_radio);
        timetableList = view.findViewById(R.id.timetable_recycler_view);

        setupToolbar(view, true, TimetableRepository.getLocalizedName("Timetable"));
        // The header depends only on station and way, so switching day does not rebuild it.
        headerText.setText(RouteTimetable.buildHeader(stationIndex, wayIndex));
        setupDays();
        // This order is required: setupTimetable creates the adapter that loadTimetable notifies,
        // and setupDays checks its button before the listener exists, so only the explicit call
        // below does the first load.
        setupTimetable();
        loadTimetable();

        return view;
    }
}

/*
 * Lets the user pick a station for one end of the trip. loadStations builds parallel line and
 * station lists from the history and TripState's routes. Each query change runs applyQuery, which
 * filters these lists into the matched lists and rebuilds the grouped adapter. A tap maps the
 * adapter position back to a station, stores its FeedRecord in TripState, and pops back to the
 * screen below. loadStations must run before the first applyQuery.
 */
package com.jalvovia.metroman.stations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.route2.RouteTimetable;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.timetable.RecyclerItemClickListener;
import com.jalvovia.metroman.timetable.TextSectionAdapter;
import com.jalvovia.sitongbada.R;

import app.timetable.FeedRecord;
import app.timetable.LineRecord;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Station picker for the departure (type 0) or the arrival (type 1): the stations grouped by line,
 * with the history first, filtered by the typed name. A tap sets the end in TripState and goes back.
 */
public class SubStationFragment extends BaseFragment implements RecyclerItemClickListener.OnItemClickListener {

    private RecyclerView stationList;
    private int stationType;
    /**
     * Holds the current filter as applyQuery stored it, trimmed and lowercased. It is empty until
     * the user types.
     */
    private String query = "";

    /**
     * lines and stations are parallel, as are matchedLines and matchedStations, which hold what
     * the adapter shows.
     */
    private List<LineRecord> lines = new ArrayList<>();
    private List<List<StopRecord>> stations = new ArrayList<>();
    private List<LineRecord> matchedLines = new ArrayList<>();
    private List<List<StopRecord>> matchedStations = new ArrayList<>();
    private TextSectionAdapter stationAdapter;

    /**
     * Type 0 picks the departure; onItemClick treats any other value as the arrival.
     */
    public static SubStationFragment newInstanceFrom(int type) {
        Bundle args = new Bundle();
        args.putInt("ARG_TYPE", type);
        SubStationFragment fragment = new SubStationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void readArgs() {
        if (getArguments() == null) return;
        stationType = getArguments().getInt("ARG_TYPE");
    }

    /**
     * The history section, when there is any, comes first under a line with the id
     * Integer.MIN_VALUE, which buildGroupedList labels "History".
     */
    private void loadStations() {
        // The lists are cleared first, so that a second call does not append duplicate sections.
        lines.clear();
        stations.clear();
        List<StopRecord> history = AppSettings.getHistoryMatches();
        // An empty history adds neither a section nor its header line, so the first route becomes
        // section 0.
        if (!history.isEmpty()) {
            lines.add(new LineRecord(Integer.MIN_VALUE, ""));
            stations.add(history);
        }
        // The two TripState lists are appended pairwise, so their orders must match for lines and
        // stations to stay parallel.
        lines.addAll(TripState.filteredRoutes);
        stations.addAll(TripState.routeStationLists);
    }

    private void setupRecycler() {
        stationList.setLayoutManager(new LinearLayoutManager(activity));
        stationList.addOnItemTouchListener(new RecyclerItemClickListener(activity, this));
    }

    /**
     * filterStations expects the query lowercased.
     */
    private void applyQuery(String query) {
        // Trimming makes "abc " and "abc" filter the same.
        this.query = query.trim().toLowerCase();
        RouteTimetable.filterStations(this.query, lines, stations, matchedLines, matchedStations);
        // Each query gets a new adapter. onItemClick reads stationAdapter and matchedStations
        // together, so both must come from the same call.
        stationAdapter = RouteTimetable.buildGroupedList(matchedLines, matchedStations);
        stationList.setAdapter(stationAdapter);
    }

    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                // Returning false leaves SearchView its default handling; submit and typing run
                // the same filter.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                return false;
            }
        };
    }

    // RecyclerItemClickListener.OnItemClickListener

    @Override
    public void onItemClick(View view, int position) {
        // Section headers resolve to no station and are ignored.
        StopRecord station = RouteTimetable.getEntryAt(stationAdapter, matchedStations, position);
        if (station == null)
            return;
        // What is stored is the FeedRecord found by the station's code, not the tapped StopRecord.
        FeedRecord uno = TimetableRepository.getUnoOfStation(station.code);
        if (stationType == 0) {
            TripState.departure = uno;
        } else {
            TripState.arrival = uno;
        }
        // The keyboard is hidden before the pop, so it does not stay open over the screen below.
        hideKeyboard();
        // The pop shows the screen below again, and its onVisible runs, where it can read the new
        // end from TripState.
        popFragment();
    }

    // LifeCycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        readArgs();

        View view = inflater.inflate(R.layout.fragment_sub_station, container, false);
        stationList = view.findViewById(R.id.sub_station_recycler_view);

        // The hint follows the type: departure for 0, arrival for anything else.
        String hint = TimetableRepository.getLocalizedName(stationType == 0 ? "Dep" : "Arr");
        setupToolbar(view, hint, createQueryListener());
        setupRecycler();
        // The stations are loaded before the filter, because applyQuery reads lines and stations.
        loadStations();
        applyQuery(query);

        return view;
    }
}

package com.jalvovia.metroman.stations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.map.StationMapFragment;
import com.jalvovia.metroman.map2.MetroSubFragment;
import com.jalvovia.metroman.timetable.InfoAdapter;
import com.jalvovia.metroman.timetable.RecyclerItemClickListener;
import com.jalvovia.sitongbada.R;

import app.timetable.FareRecord;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;

/**
 * One station's details through InfoAdapter: header, info rows, lines with their ways, nearby.
 * The adapter handles row taps and this fragment the header's Metro and Map buttons.
 */
public class StationInfoFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView infoList;
    private int stationIndex;

    public static StationInfoFragment newInstanceForStation(int station) {
        Bundle args = new Bundle();
        args.putInt("ARG_STATION", station);
        StationInfoFragment fragment = new StationInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void readArgs() {
        // Without arguments stationIndex stays 0.
        if (getArguments() == null) return;
        stationIndex = getArguments().getInt("ARG_STATION");
    }

    /**
     * The info files and the timetable are loaded on first use: getStationInfo needs the one and
     * the first and last trains of the way rows the other.
     */
    private void setupAdapter() {
        // Runs on every view creation and on the UI thread. Both loads must come before the
        // lookups below.
        TimetableRepository.loadInfoFiles();
        TimetableRepository.loadTimetable();
        StopRecord station = TimetableRepository.getStation(stationIndex);
        FareRecord info = TimetableRepository.getStationInfo(stationIndex);
        InfoAdapter infoAdapter = new InfoAdapter(this, station, info);
        infoList.setLayoutManager(new LinearLayoutManager(activity));
        // Row taps reach the adapter through this listener. The header buttons call onClick of
        // this fragment, which is passed to the adapter.
        infoList.addOnItemTouchListener(new RecyclerItemClickListener(activity, infoAdapter));
        infoList.setAdapter(infoAdapter);
    }

    // View.OnClickListener, for the header buttons

    @Override
    public void onClick(View v) {
        // Both buttons push over this screen, so back returns here.
        if (v.getId() == R.id.info_header_metro) {
            pushFragment(MetroSubFragment.newInstance(2, stationIndex));
        } else if (v.getId() == R.id.info_header_map) {
            pushFragment(StationMapFragment.newInstance(stationIndex, -1));
        }
    }

    // LifeCycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        readArgs();

        View view = inflater.inflate(R.layout.fragment_station_info, container, false);
        infoList = view.findViewById(R.id.station_info_recycler_view);

        // The title is the localized word for station; the station's own name is in the list.
        setupToolbar(view, true, TimetableRepository.getLocalizedName("Station"));
        // Comes after infoList is found, since setupAdapter uses it.
        setupAdapter();

        return view;
    }
}

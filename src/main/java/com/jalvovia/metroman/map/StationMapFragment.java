/*
 * Centres the map on one station at zoom 17 and, when a nearby category is given, starts a POI
 * search around it. The station index and the category travel in the fragment arguments.
 * readArguments must run before moveToStation, which uses both values, and the map view and nearby
 * button must be assigned before setUpMap and setUpNearbyButton.
 */
package com.jalvovia.metroman.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvovia.metroman.settings.PermissionHelper;
import com.jalvovia.sitongbada.R;

import app.timetable.FeedRecord;
import app.timetable.TimetableRepository;

import app.util.AndroidUtils;

public class StationMapFragment extends BaseMapFragment {

    /**
     * Both stay 0 when there are no arguments, so that case shows station 0 and searches category
     * 0.
     */
    protected int stationIndex;
    protected int nearbyCategory;


    /**
     * Pass a negative nearby value to show the station without a search, since moveToStation only
     * searches for values of zero or more.
     */
    public static StationMapFragment newInstance(int station, int nearby) {
        Bundle args;
        StationMapFragment fragment;

        args = new Bundle();
        args.putInt("ARG_STATION", station);
        args.putInt("ARG_NEARBY", nearby);

        fragment = new StationMapFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view;
        super.onCreateView(inflater, container, savedInstanceState);

        readArguments();

        view = inflater.inflate(R.layout.fragment_map_station, container, false);

        mapView = view.findViewById(R.id.station_map_view);
        nearbyButton = view.findViewById(R.id.station_map_nearby_fab);

        setUpMap(savedInstanceState, AndroidUtils.getScreenSize(getContext()));
        enableLocation(false);
        setUpNearbyButton();
        setupToolbar(view);

        moveToStation();

        PermissionHelper.requestPermissions(activity);

        return view;
    }

    private void readArguments() {
        if (getArguments() == null) {
            return;
        }

        stationIndex = getArguments().getInt("ARG_STATION");
        nearbyCategory = getArguments().getInt("ARG_NEARBY");
    }

    private void moveToStation() {
        FeedRecord u;
        double lat, lng;

        // stationIndex is passed to getUnoOfStation as the station code.
        u = TimetableRepository.getUnoOfStation(stationIndex);
        lat = Double.parseDouble(u.latitude);
        lng = Double.parseDouble(u.longitude);

        zoomTo(17, lat, lng);

        if (nearbyCategory >= 0) {
            searchPoiAround(nearbyCategory, lat, lng);
        }
    }
}

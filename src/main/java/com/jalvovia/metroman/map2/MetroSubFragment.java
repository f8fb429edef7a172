/*
 * Shows the city map without editing, in one of two modes chosen by the arguments. Type 1 draws
 * the current route from RouteFormatter, including its transfer stations. Type 2 marks one
 * station. Both modes focus the view on what they draw. onCreateView reads the arguments before
 * drawing, because drawRoute depends on metroType and station.
 */
package com.jalvovia.metroman.map2;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.route2.MapUtils;
import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.metroman.view.MetroView;
import com.jalvovia.sitongbada.R;

import app.timetable.TimetableRepository;
import app.timetable.StopRecord;

import java.util.List;

public class MetroSubFragment extends BaseFragment {

    protected MetroView subMetroView;
    private int metroType;
    private StopRecord station;

    public static MetroSubFragment newInstance(int metroType, Integer stationCode) {
        final Bundle args = new Bundle();
        args.putInt("ARG_METRO_TYPE", metroType);
        // The station code is stored only for type 2, so type-1 callers may pass null. For type 2
        // it must be non-null, because putInt unboxes it.
        if (metroType == 2)
            args.putInt("ARG_STATION", stationCode);
        final MetroSubFragment fragment = new MetroSubFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments() {
        // Without arguments, metroType stays 0 and drawRoute draws nothing.
        if (getArguments() == null)
            return;
        metroType = getArguments().getInt("ARG_METRO_TYPE");
        if (metroType == 2)
            station = TimetableRepository.getStation(getArguments().getInt("ARG_STATION"));
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        readArguments();
        final View view = inflater.inflate(R.layout.fragment_metro_sub, container, false);
        subMetroView = view.findViewById(R.id.sub_metro_view);
        setupMetroView();
        setupToolbar(view);
        drawRoute();
        return view;
    }

    protected void setupMetroView() {
        subMetroView.setMinimumScaleType(MetroView.SCALE_TYPE_CENTER_CROP);
        subMetroView.setImage(MapUtils.cityMapSource());
    }

    private void drawRoute() {
        if (metroType == 1) {
            List<PointF> plist = MapUtils.toPoints(RouteFormatter.routeStations());
            List<PointF> transferPoints = MapUtils.toPoints(RouteFormatter.transferStations());
            subMetroView.setRoute(plist, transferPoints);
            subMetroView.focusOn(plist.get(0));
        } else if (metroType == 2) {
            PointF pTarget = MapUtils.stationPoint(station);
            // The station uses the via marker slot, with the start and end slots left null.
            subMetroView.setMarkers(null, null, pTarget);
            subMetroView.focusOn(pTarget);
        }
    }
}

/*
 * Shows the whole network. Each line is drawn as a coloured polyline cut from one shared
 * coordinate list, and every station becomes an item in a single multipoint overlay. Path data
 * must be loaded first, which newInstance does before the fragment exists. onCreateView then sets
 * up the map, centres on the default city at zoom 12, draws the lines and then the station points,
 * and leaves the location layer off.
 */
package com.jalvovia.metroman.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.PermissionHelper;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.sitongbada.R;

import app.timetable.Station;
import app.timetable.FeedRecord;
import app.timetable.StationRecord;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;

import app.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class MetroLinesFragment extends BaseMapFragment {

    /**
     * loadPaths runs here so that railPaths and latLngPaths are filled before onCreateView reads
     * them.
     */
    public static MetroLinesFragment newInstance() {
        Bundle args;
        MetroLinesFragment fragment;

        TimetableRepository.loadPaths();

        args = new Bundle();

        fragment = new MetroLinesFragment();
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

        view = inflater.inflate(R.layout.fragment_map_metro, container, false);

        mapView = view.findViewById(R.id.metro_map_view);

        setUpMap(savedInstanceState, AndroidUtils.getScreenSize(getContext()));

        // The bus map type is applied only for a Chinese-like language setting; otherwise the
        // default type stays.
        if (AppSettings.isChineseLike()) {
            aMap.setMapType(AMap.MAP_TYPE_BUS);
        }

        enableLocation(false);
        setupToolbar(view);

        Station center = TimetableRepository.defaultCity;
        zoomTo(12, center.latitude, center.longitude);

        drawLineSegments();
        drawStationPoints();

        PermissionHelper.requestPermissions(activity);

        return view;
    }

    /**
     * Each path record holds inclusive indexes into latLngPaths, so lastPoint + 1 is the exclusive
     * end for subList. With firstPoint 40 and lastPoint 95 the line uses 56 points. A record whose
     * first index is not below its last is skipped, so no polyline gets fewer than two points.
     */
    private void drawLineSegments() {
        int color;

        for (StationRecord line : TimetableRepository.railPaths) {
            if (line.firstPoint < line.lastPoint) {
                color = RouteFormatter.lineColor(line.name);
                addPolyline(8, color, TimetableRepository.latLngPaths.subList(line.firstPoint, line.lastPoint + 1));
            }
        }
    }

    /**
     * A single multipoint overlay holds every station, instead of one marker per station.
     * Coordinates come from latitude and longitude in the same way as addStationMarker.
     */
    private void drawStationPoints() {
        MultiPointOverlayOptions overlayOptions;
        MultiPointOverlay pointOverlay;

        overlayOptions = new MultiPointOverlayOptions();
        overlayOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blue));
        overlayOptions.anchor(0.5f, 0.5f);

        // The overlay is added while still empty; setItems at the end fills it in one call.
        pointOverlay = aMap.addMultiPointOverlay(overlayOptions);

        List<MultiPointItem> pointItems;
        String name;
        FeedRecord u;
        double lat, lng;
        MultiPointItem item;

        pointItems = new ArrayList<>();

        for (StopRecord s : TimetableRepository.stations) {
            name = StationNames.getSearchKey(s.label);

            u = TimetableRepository.getUnoOfStation(s.code);
            lat = Double.parseDouble(u.latitude);
            lng = Double.parseDouble(u.longitude);

            item = new MultiPointItem(new LatLng(lat, lng));
            item.setTitle(name);

            pointItems.add(item);
        }

        pointOverlay.setItems(pointItems);
    }
}

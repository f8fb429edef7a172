/*
 * Draws the current route. Each leg is split into one segment per pair of adjacent stops, each
 * segment is drawn in its line colour, and gaps between consecutive segments are bridged. Stop
 * markers are then placed on segment endpoints with departure, intermediate, transfer or arrival
 * icons, and the camera is fitted around them. buildSegments must run before drawRoute, because
 * drawRoute reads positions from segments by index. Both methods clear their list first.
 */
package com.jalvovia.metroman.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.Marker;
import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.PermissionHelper;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.sitongbada.R;

import app.timetable.FeedRecord;
import app.timetable.GeoPoint;
import app.timetable.Item;
import app.timetable.JourneyLeg;
import app.timetable.TimetableRepository;

import app.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class RouteMapFragment extends BaseMapFragment {

    /**
     * One entry per adjacent stop pair across all legs, in travel order; drawRoute counts through
     * it by position.
     */
    private List<RouteSegment> segments = new ArrayList<>();
    private List<StopMarker> stopMarkers = new ArrayList<>();


    /**
     * Loads path data up front, since RouteSegment reads stored paths while the view is being
     * built.
     */
    public static RouteMapFragment newInstance() {
        Bundle args;
        RouteMapFragment fragment;

        TimetableRepository.loadPaths();

        args = new Bundle();

        fragment = new RouteMapFragment();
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

        view = inflater.inflate(R.layout.fragment_map_route, container, false);

        mapView = view.findViewById(R.id.route_map_view);

        setUpMap(savedInstanceState, AndroidUtils.getScreenSize(getContext()));

        if (AppSettings.isChineseLike()) {
            aMap.setMapType(AMap.MAP_TYPE_BUS);
        }

        enableLocation(false);
        setupToolbar(view);

        buildSegments();
        drawRoute();

        PermissionHelper.requestPermissions(activity);

        return view;
    }

    /**
     * A leg from A via B and C to D gives the stop list A, B, C, D and three segments, A-B, B-C
     * and C-D, all on the leg's line. The second loop links each segment to the one before, so a
     * transfer whose two paths do not meet end to end still shows as one continuous route.
     */
    private void buildSegments() {
        Item r;
        JourneyLeg leg;
        List<String> intersections;
        RouteSegment segment = null;

        r = RouteFormatter.currentRoute();
        // a view made again starts from no segments, as its new map has none drawn
        segments.clear();

        for (int i = 0; i < r.legs.size(); i ++) {
            leg = r.legs.get(i);

            intersections = new ArrayList<>();
            intersections.add(leg.departureCode);
            intersections.addAll(leg.intermediateCodes);
            intersections.add(leg.arrivalCode);

            for (int j = 0; j < intersections.size() - 1; j ++) {
                segment = new RouteSegment(leg.lineCode, intersections.get(j), intersections.get(j + 1));
                segments.add(segment);
            }
        }

        for (int i = 0; i < segments.size(); i ++) {
            segment = segments.get(i);

            // The first segment has no predecessor; each later one draws its connector, in its own
            // colour, before drawing its own path.
            if (i != 0) {
                segment.connectTo(segments.get(i - 1));
            }

            segment.drawSegment();
        }
    }

    private void drawRoute() {
        StopMarker stopMarker;
        GeoPoint point;
        Item r;
        JourneyLeg leg;
        List<Marker> markers;

        r = RouteFormatter.currentRoute();
        stopMarkers.clear();

        // index walks segments in step with the stops: each intermediate stop and each leg's
        // arrival advance it by one, matching the per-pair segments. For a first leg A, B, C with
        // one intermediate stop, A goes at segment 0's first point, B at segment 0's last point
        // and C at segment 1's last point, and the next leg resumes at segment 2.
        for (int i = 0, index = 0; i < r.legs.size(); i ++) {
            leg = r.legs.get(i);

            if (i == 0) {
                point = segments.get(index).firstPoint();

                if (point != null) {
                    stopMarker = new StopMarker(leg.departureCode, point.latitude, point.longitude, depIcon);
                    stopMarkers.add(stopMarker);
                }
            }

            for (int j = 0; j < leg.intermediateCodes.size(); j ++) {
                point = segments.get(index).lastPoint();

                if (point != null) {
                    stopMarker = new StopMarker(leg.intermediateCodes.get(j), point.latitude, point.longitude, stopIcon);
                    stopMarkers.add(stopMarker);
                }

                index ++;
            }

            // The last leg's arrival gets the arrival icon; every earlier leg's arrival is a
            // transfer point and gets the transfer icon.
            if (i == r.legs.size() - 1) {
                point = segments.get(index).lastPoint();

                if (point != null) {
                    stopMarker = new StopMarker(leg.arrivalCode, point.latitude, point.longitude, arrIcon);
                    stopMarkers.add(stopMarker);
                }
            } else {
                point = segments.get(index).lastPoint();

                if (point != null) {
                    stopMarker = new StopMarker(leg.arrivalCode, point.latitude, point.longitude, transferIcon);
                    stopMarkers.add(stopMarker);
                }
            }

            index ++;
        }

        markers = new ArrayList<>();

        for (StopMarker marker : stopMarkers) {
            markers.add(marker.toMarker());
        }

        // Markers are added only after all segments are drawn, then framed together.
        fitMarkers(markers);
    }

    /**
     * Its colour comes from lineColor. The points are the stored
     * path between two adjacent stops.
     */
    private class RouteSegment {
        private int color;
        private List<GeoPoint> points;


        private RouteSegment(String line, String departure, String arrival) {
            this.color = RouteFormatter.lineColor(line);
            this.points = TimetableRepository.getPathsBetween(line, departure, arrival);

            // Without a stored path, the segment falls back to a straight line between the two
            // stops' latitude and longitude. This keeps firstPoint and lastPoint
            // non-null.
            if (this.points.isEmpty()) {
                FeedRecord uf, ut;

                uf = TimetableRepository.findUnoByName(departure);
                ut = TimetableRepository.findUnoByName(arrival);

                this.points.add(new GeoPoint(Double.parseDouble(uf.latitude), Double.parseDouble(uf.longitude)));
                this.points.add(new GeoPoint(Double.parseDouble(ut.latitude), Double.parseDouble(ut.longitude)));
            }
        }

        private void drawSegment() {
            addPolyline(8, color, points);
        }

        private GeoPoint firstPoint() {
            return points.size() > 0 ? points.get(0) : null;
        }

        private GeoPoint lastPoint() {
            return points.size() > 0 ? points.get(points.size() - 1) : null;
        }

        /**
         * Draws a two-point bridge from the previous segment's end to this segment's start, in
         * this segment's colour. Nothing is drawn when either end is missing or both ends are the
         * same point.
         */
        private void connectTo(RouteSegment previous) {
            GeoPoint p1, p2;
            List<GeoPoint> d;

            if (previous == null) { return; }

            p1 = previous.lastPoint();
            p2 = firstPoint();

            if (p1 == null || p2 == null) {
                return;
            }

            // Exact comparison of doubles, so two points that differ even slightly still get a
            // short connector.
            if (p1.latitude == p2.latitude && p1.longitude == p2.longitude) {
                return;
            }

            d = new ArrayList<>();
            d.add(p1);
            d.add(p2);

            addPolyline(8, color, d);
        }
    }

    /**
     * Holds a stop's name, position and icon until drawRoute turns it into a marker; it is an
     * inner class because toMarker uses the enclosing fragment's map.
     */
    private class StopMarker {
        private String stationName;
        private double latitude;
        private double longitude;
        private BitmapDescriptor icon;

        /**
         * The code is looked up with findStationByName, and that record's label is used to get
         * the display name.
         */
        private StopMarker(String code, double lat, double lng, BitmapDescriptor icon) {
            this.stationName = StationNames.getSearchKey(TimetableRepository.findStationByName(code).label);
            this.latitude = lat;
            this.longitude = lng;
            this.icon = icon;
        }

        /**
         * Each call adds a new marker to the map.
         */
        private Marker toMarker() {
            return addLabeledMarker(stationName, null, latitude, longitude, icon);
        }
    }
}

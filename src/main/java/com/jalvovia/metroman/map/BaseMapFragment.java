/*
 * Shared base for the map screens: it configures an AMap map view, loads the marker icons, places
 * markers and polylines, moves the camera and runs nearby searches. A subclass must assign
 * mapView, and nearbyButton before setUpNearbyButton, and then call setUpMap. setUpMap sets aMap,
 * screenSize and the icons that every other helper reads. A nearby choice from the button dialog
 * leads either to station markers built from local data or to an asynchronous POI search, whose
 * callback onPoiSearched adds markers and fits the camera around them. The lifecycle overrides
 * forward to mapView only once aMap is set.
 */
package com.jalvovia.metroman.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Size;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalvovia.metroman.route2.NearbyPlaces;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.sitongbada.R;

import app.timetable.FeedRecord;
import app.timetable.GeoPoint;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;

import app.util.AndroidUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The class implements the location and POI search listeners itself, so enableLocation and
 * searchPoiAround register this fragment as the callback target.
 */
public class BaseMapFragment
        extends BaseFragment
        implements AMap.OnMyLocationChangeListener, PoiSearch.OnPoiSearchListener {

    /**
     * Assigned by each subclass from its layout before setUpMap, which calls its onCreate and
     * takes aMap from it.
     */
    protected MapView mapView;
    /**
     * Null until setUpMap runs; the lifecycle overrides at the end check it to tell whether
     * mapView was ever created.
     */
    protected AMap aMap;

    /**
     * Read only by setUpNearbyButton, so a subclass must assign it before calling that method.
     */
    protected FloatingActionButton nearbyButton;

    /**
     * Viewport size that fitMarkers passes when framing several markers; subclasses supply either
     * the screen size or the full screen size.
     */
    protected Size screenSize;

    /**
     * Icons for departure, arrival, intermediate stops and transfers, built by loadIcons; all four
     * are null until setUpMap has run.
     */
    protected BitmapDescriptor depIcon;
    protected BitmapDescriptor arrIcon;
    protected BitmapDescriptor stopIcon;
    protected BitmapDescriptor transferIcon;


    /**
     * Must run after mapView is assigned and before any marker, polyline or camera helper, since
     * those all use aMap. The search service and the map labels take their language from the same
     * setting, in the format each API expects.
     */
    protected void setUpMap(Bundle savedInstanceState, Size screen) {
        ServiceSettings.getInstance()
                .setLanguage(AppSettings.isChineseLike() ? "zh-CN" : "en");

        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setMapLanguage(AppSettings.isChineseLike() ? "zh_cn" : "en");
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);

        screenSize = screen;

        loadIcons();
    }

    /**
     * Each drawable is passed through AndroidUtils.loadScaledBitmap before becoming a descriptor;
     * getResources needs the fragment to be attached.
     */
    protected void loadIcons() {
        Resources res = getResources();

        Bitmap bm = AndroidUtils.loadScaledBitmap(res, R.drawable.map_dep);
        depIcon = BitmapDescriptorFactory.fromBitmap(bm);

        bm = AndroidUtils.loadScaledBitmap(res, R.drawable.map_arr);
        arrIcon = BitmapDescriptorFactory.fromBitmap(bm);

        bm = AndroidUtils.loadScaledBitmap(res, R.drawable.map_stop);
        stopIcon = BitmapDescriptorFactory.fromBitmap(bm);

        bm = AndroidUtils.loadScaledBitmap(res, R.drawable.map_transfer);
        transferIcon = BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * Padding is a tenth of the display width in pixels; on a 1080-pixel-wide display it is 108
     * pixels, kept clear when fitBounds frames several markers.
     */
    protected int getEdgePadding() {
        return (int)(getResources().getDisplayMetrics().widthPixels * 0.1);
    }

    /**
     * The style, with a 2000 ms interval and a follow mode that does not recentre the camera, is
     * applied even when enable is false. Only true turns on the location layer, its button and the
     * change callback.
     */
    protected void enableLocation(boolean enable) {
        MyLocationStyle style;

        style = new MyLocationStyle();
        style.interval(2000L);
        style.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER);

        aMap.setMyLocationStyle(style);

        if (enable) {
            aMap.getUiSettings().setMyLocationButtonEnabled(true);
            aMap.setMyLocationEnabled(true);

            aMap.setOnMyLocationChangeListener(this);
        }
    }

    /**
     * Empty hook that receives the updates registered in enableLocation; subclasses can override
     * it.
     */
    @Override
    public void onMyLocationChange(Location location) { }

    /**
     * Title and snippet come from the POI, and a null icon makes buildMarkerOptions leave the
     * default marker.
     */
    protected Marker addPoiMarker(PoiItem poi) {
        double lat = poi.getLatLonPoint().getLatitude();
        double lng = poi.getLatLonPoint().getLongitude();

        return addLabeledMarker(poi.getTitle(), poi.getSnippet(), lat, lng, null);
    }

    /**
     * The station coordinates come from the record returned by getUnoOfStation, parsed from its
     * latitude and longitude. A string that is not numeric throws NumberFormatException.
     */
    protected Marker addStationMarker(StopRecord s, BitmapDescriptor icon) {
        String name = StationNames.getSearchKey(s.label);

        FeedRecord u = TimetableRepository.getUnoOfStation(s.code);
        double lat = Double.parseDouble(u.latitude);
        double lng = Double.parseDouble(u.longitude);

        return addLabeledMarker(name, null, lat, lng, icon);
    }

    /**
     * Markers come back in input order; an empty list gives an empty result, and fitMarkers then
     * leaves the camera as it is.
     */
    protected List<Marker> addPoiMarkers(List<PoiItem> list) {
        List<Marker> markers;

        markers = new ArrayList<>();

        for (PoiItem item : list) {
            markers.add(addPoiMarker(item));
        }

        return markers;
    }

    /**
     * Every station gets the same icon, and a null icon keeps the default marker.
     */
    protected List<Marker> addStationMarkers(List<StopRecord> list, BitmapDescriptor icon) {
        List<Marker> markers;

        markers = new ArrayList<>();

        for (StopRecord s : list) {
            markers.add(addStationMarker(s, icon));
        }

        return markers;
    }

    /**
     * An empty title or snippet is left off the options rather than set blank, because
     * buildMarkerOptions checks each with isEmpty.
     */
    protected Marker addLabeledMarker(String title, String snippet,
                                      double lat, double lng, BitmapDescriptor icon) {
        MarkerOptions options = buildMarkerOptions(title, snippet, lat, lng, icon);

        return addMarker(options);
    }

    /**
     * Every marker helper in this class adds through here, so it needs setUpMap to have run.
     */
    protected Marker addMarker(MarkerOptions options) {
        return aMap.addMarker(options);
    }

    /**
     * Points are joined in list order, so coordinates must already follow the path.
     */
    protected Polyline addPolyline(int width, int color, List<GeoPoint> coordinates) {
        PolylineOptions options = buildPolylineOptions(width, color, coordinates);
        return aMap.addPolyline(options);
    }

    /**
     * Zoom 17 is the same close-up level StationMapFragment uses for a single station.
     */
    protected void zoomToMarker(Marker marker) {
        zoomTo(17, marker.getPosition().latitude, marker.getPosition().longitude);
    }

    /**
     * One marker gets a fixed close-up, since the bounds of a single point have no extent. Two or
     * more are framed together using screenSize and the edge padding, and an empty list leaves the
     * camera unchanged.
     */
    protected void fitMarkers(List<Marker> markers) {
        LatLngBounds.Builder boundsBuilder;

        if (markers.size() == 1) {
            zoomToMarker(markers.get(0));
        } else if (markers.size() > 1) {
            boundsBuilder = new LatLngBounds.Builder();

            for (Marker marker : markers) {
                boundsBuilder.include(marker.getPosition());
            }

            fitBounds(
                    boundsBuilder.build(),
                    screenSize.getWidth(), screenSize.getHeight(),
                    getEdgePadding());
        }
    }

    /**
     * moveCamera applies the update at once, with no animation.
     */
    protected void fitBounds(LatLngBounds bounds, int width, int height, int padding) {
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        aMap.moveCamera(update);
    }

    /**
     * The camera jumps straight to the point, for example zoom 12 for the city view or 17 for one
     * place.
     */
    protected void zoomTo(float zoom, double latitude, double longitude) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        aMap.moveCamera(update);
    }

    /**
     * A failure code, a null result, a null list or an empty page all end in the same toast;
     * otherwise every returned POI becomes a marker and the camera is fitted around them. Markers
     * already on the map stay; the nearby dialog clears the map before it starts a search.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        List<PoiItem> poiItems;

        poiItems = new ArrayList<>();

        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (poiResult != null && poiResult.getPois() != null) {
                poiItems.addAll(poiResult.getPois());
            }
        }

        if (poiItems.size() == 0) {
            DialogUtils.showToast(
                    activity,
                    TimetableRepository.getLocalizedName("MsgNearbyFailure"));
        } else {
            fitMarkers(addPoiMarkers(poiItems));
        }
    }

    /**
     * Left empty; searchPoiAround only issues area searches, which report through onPoiSearched.
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) { }

    /**
     * When an icon is given, its anchor is set to its centre (0.5, 0.5), so the image is centred
     * on the coordinate.
     */
    protected MarkerOptions buildMarkerOptions(String title, String snippet,
                                               double latitude, double longitude,
                                               BitmapDescriptor icon) {
        MarkerOptions options;

        options = new MarkerOptions();
        if (!StringUtils.isEmpty(title)) {
            options.title(title);
        }
        if (!StringUtils.isEmpty(snippet)) {
            options.snippet(snippet);
        }
        options.position(new LatLng(latitude, longitude));

        if (icon != null) {
            options.icon(icon).anchor(0.5f, 0.5f);
        }

        return options;
    }

    protected PolylineOptions buildPolylineOptions(int width, int color, List<GeoPoint> coordinates) {
        PolylineOptions options;

        options = new PolylineOptions();
        options.width(width);
        options.color(color);

        for (GeoPoint coordinate : coordinates) {
            options.add(new LatLng(coordinate.latitude, coordinate.longitude));
        }

        return options;
    }

    /**
     * Asks for page 0 of at most 20 results within 2000 metres of the point, filtered by the
     * category's title. The answer arrives later on onPoiSearched, because this listener is
     * registered before searchPOIAsyn.
     */
    protected void searchPoiAround(int category, double latitude, double longitude) {
        PoiSearch poiSearch;
        PoiSearch.Query query;
        PoiSearch.SearchBound searchBound;
        int nRadius = 2000;

        searchBound = new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), nRadius, true);
        query = new PoiSearch.Query("", NearbyPlaces.categoryTitle(category), "");

        query.setPageSize(20);
        query.setPageNum(0);

        poiSearch = new PoiSearch(activity, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.setBound(searchBound);
        poiSearch.searchPOIAsyn();
    }

    /**
     * Choice 0 lists nearby stations from local data; choices 1 to 4 map to POI categories 0 to 3,
     * so picking the third entry (w = 2) searches category 1. Both paths use the current camera
     * target and first clear every overlay, including lines a subclass drew.
     */
    protected void setUpNearbyButton() {
        nearbyButton.setOnClickListener(v -> {
            String title = TimetableRepository.getLocalizedName("Nearby");

            CharSequence[] items = {
                    TimetableRepository.getLocalizedName("Station"),
                    NearbyPlaces.categoryLabel(0),
                    NearbyPlaces.categoryLabel(1),
                    NearbyPlaces.categoryLabel(2),
                    NearbyPlaces.categoryLabel(3)
            };

            DialogUtils.createDialogBuilder(activity, title, null).setSingleChoiceItems(items, -1, (d, w) -> {
                double latitude = aMap.getCameraPosition().target.latitude;
                double longitude = aMap.getCameraPosition().target.longitude;

                List<StopRecord> stations;

                aMap.clear();

                if (w == 0) {
                    stations = NearbyPlaces.nearbyStations(latitude, longitude);

                    if (stations.isEmpty()) {
                        DialogUtils.showToast(
                                activity,
                                TimetableRepository.getLocalizedName("MsgLocateNone"));
                    } else {
                        fitMarkers(addStationMarkers(stations, null));
                    }
                } else {
                    searchNearby(w - 1);
                }

                // The dialog is dismissed once the work has started; POI results still arrive
                // later through onPoiSearched.
                d.dismiss();
            }).setNegativeButton(TimetableRepository.getLocalizedName("Cancel"), null).show();
        });
    }

    /**
     * Uses the camera target, not the device location, so the search follows whatever part of the
     * map is in view.
     */
    protected void searchNearby(int category) {
        double latitude = aMap.getCameraPosition().target.latitude;
        double longitude = aMap.getCameraPosition().target.longitude;

        searchPoiAround(category, latitude, longitude);
    }

    /**
     * Each lifecycle override skips mapView while aMap is null, so a map view that setUpMap never
     * created receives no lifecycle calls.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (aMap != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (aMap != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (aMap != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (aMap != null) {
            mapView.onDestroy();
        }
    }
}

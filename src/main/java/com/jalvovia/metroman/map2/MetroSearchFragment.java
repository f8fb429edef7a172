/*
 * Lets the user choose metro lines and stations on a zoomable city map, either by typing in the
 * toolbar search or by tapping near a station, and starts a route search once a departure and an
 * arrival are both set. Typed text is normalized in applyQuery, matched against line and station
 * names, and shown as one list with lines first and stations after. The selection lives in four
 * fields: line, start, end and via. updateSelection always replaces all four together, then
 * redraws the map and shows or hides the clear button. confirmSearch writes the chosen endpoints
 * into the shared TripState and opens the result screen.
 */
package com.jalvovia.metroman.map2;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalvovia.metroman.timetable.RecyclerItemClickListener;
import com.jalvovia.metroman.timetable.StringAdapter;
import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.map.StationMapFragment;
import com.jalvovia.metroman.route.ResultFragment;
import com.jalvovia.metroman.stations.StationInfoFragment;
import com.jalvovia.metroman.route2.MapUtils;
import com.jalvovia.metroman.settings.Analytics;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.view.MetroView;
import com.jalvovia.sitongbada.R;

import app.util.DialogUtils;
import app.util.StringUtils;

import app.timetable.TimetableRepository;
import app.timetable.StopRecord;
import app.timetable.LineRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MetroSearchFragment extends BaseFragment implements RecyclerItemClickListener.OnItemClickListener {

    protected MetroView metroView;
    protected FloatingActionButton clearFab;
    protected RecyclerView recyclerView;

    /**
     * The line selection and the station selections exclude each other, because every line choice
     * passes null stations to updateSelection and every station choice passes a null line.
     */
    private LineRecord selectedLine;
    private StopRecord startStation;
    private StopRecord endStation;
    private StopRecord viaStation;

    /**
     * This holds the last normalized query. It starts empty, so an empty query is not matched
     * again.
     */
    private String query = "";
    /**
     * These hold the matches for the last query. List rows index the lines first, then the
     * stations.
     */
    private List<LineRecord> matchedLines = new ArrayList<>();
    private List<StopRecord> matchedStations = new ArrayList<>();

    /**
     * 搜索结果
     */
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        // Row taps are delivered to onItemClick.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity, this));
        recyclerView.addOnScrollListener(createScrollListener());
    }

    /**
     * 清除地铁操作按钮
     */
    private void updateClearFab() {
        // The button is shown when any of the four selections is set. Using `|` evaluates all four
        // comparisons, which gives the same result as `||` here.
        boolean hasData =
                selectedLine != null |
                startStation != null |
                endStation != null |
                viaStation != null;
        if (hasData)
            clearFab.show();
        else
            clearFab.hide();
    }

    private void refreshAdapter() {
        // Names are added in the same order that onItemClick uses to decode positions. For
        // example, 2 lines and 3 stations give rows 0–1 for the lines and rows 2–4 for the
        // stations.
        final List<String> matchedNames = new ArrayList<>();
        for (LineRecord line : matchedLines)
            matchedNames.add(StationNames.getNameByCode(line.name));
        for (StopRecord station : matchedStations)
            matchedNames.add(StationNames.getNameByCode(station.label));
        recyclerView.setAdapter(new StringAdapter(matchedNames));
    }

    private void confirmSearch() {
        // A search needs both endpoints, and they must be different stations. Otherwise no dialog
        // is shown.
        if (startStation == null)
            return;
        if (endStation == null)
            return;
        if (startStation.code == endStation.code)
            return;
        String title = TimetableRepository.getLocalizedName("MsgSearchNow");
        String message = StringUtils.format("%s%s%s",
                StationNames.getNameAt(startStation.code),
                "→",
                StationNames.getNameAt(endStation.code));
        String positiveText = TimetableRepository.getLocalizedName("Search");
        String negativeText = TimetableRepository.getLocalizedName("Cancel");
        // TripState is written only when the user confirms, with each endpoint converted through
        // getUnoOfStation. Cancel leaves TripState unchanged.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            TripState.departure = TimetableRepository.getUnoOfStation(startStation.code);
            TripState.arrival = TimetableRepository.getUnoOfStation(endStation.code);
            // When searchType is 4, searchTime is reset to the current moment before the result
            // screen is pushed.
            if (TripState.searchType == 4)
                TripState.searchTime = new Date();
            pushFragment(ResultFragment.newInstance());
        };
        DialogUtils.showDialog(activity, title, message, positiveText, negativeText, listener, null);
    }

    /**
     * When the user picks a role for a station, that station is first removed from the other
     * roles, so the same code does not end up as both departure and arrival, or as via as well.
     */
    private void showStationMenu(StopRecord station) {
        String title = StationNames.getNameAt(station.code);
        CharSequence[] items = new CharSequence[4];
        items[0] = TimetableRepository.getLocalizedName("Dep");
        items[1] = TimetableRepository.getLocalizedName("Arr");
        items[2] = TimetableRepository.getLocalizedName("Map");
        items[3] = TimetableRepository.getLocalizedName("Station");
        DialogUtils.createDialogBuilder(activity, title, null)
                .setSingleChoiceItems(items, -1, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            if (endStation != null && endStation.code == station.code)
                                endStation = null; // 清除终点站
                            if (viaStation != null && viaStation.code == station.code)
                                viaStation = null; // 清除已选站
                            // Passing null as the line drops any line selection, so the map
                            // switches to station markers.
                            updateSelection(null, station, endStation, viaStation);
                            confirmSearch();
                            break;
                        case 1:
                            if (startStation != null && startStation.code == station.code)
                                startStation = null; // 清除始发站
                            if (viaStation != null && viaStation.code == station.code)
                                viaStation = null; // 清除已选站
                            updateSelection(null, startStation, station, viaStation);
                            confirmSearch();
                            break;
                        case 2:
                            pushFragment(StationMapFragment.newInstance(station.code, -1));
                            break;
                        case 3:
                            pushFragment(StationInfoFragment.newInstanceForStation(station.code));
                            break;
                    }
                    // The dialog is dismissed after any choice, because a single-choice list does
                    // not close itself.
                    dialog.dismiss();
                })
                .setNegativeButton(TimetableRepository.getLocalizedName("Cancel"), null)
                .show();
    }

    /**
     * All four selections are replaced at once, then the map is redrawn. A set line takes priority
     * and draws its stops. When everything is null, the route is cleared. Otherwise start, end and
     * via markers are placed, and stationPoint is called for each of the three even when that
     * station is null.
     */
    private void updateSelection(LineRecord selectedLine, StopRecord startStation, StopRecord endStation, StopRecord viaStation) {
        this.selectedLine = selectedLine;
        this.startStation = startStation;
        this.endStation = endStation;
        this.viaStation = viaStation;

        if (selectedLine != null) {
            List<PointF> plist = MapUtils.routeStationPoints(selectedLine);
            metroView.addStops(plist);
        } else if (startStation == null && endStation == null && viaStation == null) {
            metroView.clearRoute();
        } else {
            PointF ps = MapUtils.stationPoint(startStation);
            PointF pe = MapUtils.stationPoint(endStation);
            PointF pv = MapUtils.stationPoint(viaStation);
            metroView.setMarkers(ps, pe, pv);
        }
        // The clear button is updated on every selection change.
        updateClearFab();
    }

    /**
     * The text is trimmed and lowercased, so "  Line " becomes "line". Matching and the list
     * rebuild happen only when the result differs from the stored query, so repeated callbacks
     * with the same text do no work.
     */
    private void applyQuery(String query) {
        query = query.trim().toLowerCase();
        if (!StringUtils.equalsText(query, this.query)) {
            this.query = query;
            this.matchedLines = MapUtils.routesByName(query);
            this.matchedStations = MapUtils.stationsByName(query);
            refreshAdapter();
        }
    }

    public static MetroSearchFragment newInstance() {
        final Bundle args = new Bundle();
        final MetroSearchFragment fragment = new MetroSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private GestureDetector.SimpleOnGestureListener createGestureListener() {
        return new GestureDetector.SimpleOnGestureListener() {
            // GestureDetector calls this only after ruling out a double tap. The screen point is
            // mapped into map image coordinates, and the menu opens for the nearest station.
            // Nothing happens before the image is ready, or when no coordinate or no station comes
            // back.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (metroView.isReady()) {
                    PointF srcPoint = metroView.viewToSourceCoord(e.getX(), e.getY());
                    if (srcPoint != null) {
                        StopRecord station = MapUtils.nearestStation(srcPoint);
                        if (station != null) {
                            showStationMenu(station);
                        }
                    }
                }
                // The single tap is always consumed, even when no station is found.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps are left unhandled.
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }
        };
    }

    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Any text change shows the list again, because picking a result hides it.
                // Returning false in both callbacks leaves SearchView's default handling in place.
                recyclerView.setVisibility(View.VISIBLE);
                applyQuery(newText);
                return false;
            }
        };
    }

    private View.OnTouchListener createTouchListener() {
        final GestureDetector detector = new GestureDetector(activity, createGestureListener());
        // Every touch on the map first hides the keyboard. performClick keeps the view's click and
        // accessibility handling, and the gesture detector decides whether the event is consumed.
        return (v, event) -> {
            /* 取消软键盘 */
            hideKeyboard();
            v.performClick();
            return detector.onTouchEvent(event);
        };
    }

    private void setupFab() {
        // Clearing passes four nulls, which removes the route from the map and hides this button.
        clearFab.setOnClickListener(v -> updateSelection(null, null, null, null));
    }

    private void setupMetroView() {
        metroView.setMinimumScaleType(MetroView.SCALE_TYPE_CENTER_CROP);
        metroView.setImage(MapUtils.cityMapSource());
        metroView.setOnTouchListener(createTouchListener());
    }



    @Override
    public void onItemClick(View view, int position) {
        // Positions below matchedLines.size() are lines, and the next matchedStations.size()
        // positions are stations. For example, with 2 lines, position 3 is station 1. Any larger
        // position is ignored.
        if (position < matchedLines.size()) {
            hideKeyboard();
            recyclerView.setVisibility(View.INVISIBLE);
            LineRecord line = matchedLines.get(position);
            // Choosing a line drops every station selection. Focus moves to the line's first stop
            // and is skipped when the line has none.
            updateSelection(line, null, null, null);
            List<PointF> plist = MapUtils.routeStationPoints(line);
            if (plist.isEmpty())
                return;
            metroView.focusOn(plist.get(0));
        } else if (position < matchedLines.size() + matchedStations.size()) {
            hideKeyboard();
            recyclerView.setVisibility(View.INVISIBLE);
            StopRecord station = matchedStations.get(position - matchedLines.size());
            if (startStation != null && startStation.code == station.code)
                startStation = null; // 清除始发站
            if (endStation != null && endStation.code == station.code)
                endStation = null; // 清除终点站
            // A searched station becomes the via station. The current start and end are kept
            // unless one of them is this same station.
            updateSelection(null, startStation, endStation, station);
            PointF point = MapUtils.stationPoint(station);
            metroView.focusOn(point);
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.handleBackPressed();
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Setup depends on the views bound in onCreateView. refreshAdapter is called directly
        // because applyQuery only refreshes when the query changes, and the stored query already
        // starts empty.
        setupMetroView();
        setupFab();
        setupRecyclerView();
        applyQuery("");
        updateSelection(null, null, null, null);
        refreshAdapter();
        Analytics.logSearchPage();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_metro, container, false);
        metroView = view.findViewById(R.id.metro_view);
        clearFab = view.findViewById(R.id.metro_clear_fab);
        recyclerView = view.findViewById(R.id.metro_recycler_view);
        String title = TimetableRepository.getLocalizedName("HintMetro");
        // The toolbar's search view feeds the query listener, which drives the result list.
        setupToolbar(view, title, createQueryListener());
        return view;
    }
}

/*
 * Lets the user type a place name, shows suggestions from the input-tips service limited to the
 * current city, and on a tap places a marker for the chosen suggestion and zooms to it.
 * onCreateView only binds widgets and the search toolbar. The map, location layer, nearby button
 * and list are set up later in onLazyInitView, so aMap is null until then. Typed text passes
 * through searchTips, which drops repeats of the last query, and a request's results are applied
 * only while its query is still the latest.
 */
package com.jalvovia.metroman.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.PermissionHelper;
import com.jalvovia.metroman.timetable.RecyclerItemClickListener;
import com.jalvovia.metroman.timetable.StringAdapter;
import com.jalvovia.sitongbada.R;

import app.timetable.Station;
import app.timetable.TimetableRepository;

import app.util.AndroidUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TipSearchFragment
        extends BaseMapFragment
        implements RecyclerItemClickListener.OnItemClickListener, Inputtips.InputtipsListener {

    protected RecyclerView suggestionList;
    /**
     * Latest trimmed text sent for tips; it is reset to empty when the box is cleared, so typing
     * the same text again sends a new request.
     */
    protected String lastQuery = "";

    /**
     * Filtered suggestions in display order; updateSuggestions and onItemClick both rely on
     * positions matching this list.
     */
    List<Tip> tips = new ArrayList<>();


    public static TipSearchFragment newInstance() {
        Bundle args;
        TipSearchFragment fragment;

        args = new Bundle();

        fragment = new TipSearchFragment();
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

        view = inflater.inflate(R.layout.fragment_map, container, false);

        mapView = view.findViewById(R.id.map_view);
        nearbyButton = view.findViewById(R.id.map_nearby_fab);
        suggestionList = view.findViewById(R.id.map_recycler_view);

        setupToolbar(
                view,
                TimetableRepository.getLocalizedName("HintMap"),
                createQueryListener());

        return view;
    }

    protected SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Shows the list again, because a tap on a suggestion hides it.
                suggestionList.setVisibility(View.VISIBLE);
                searchTips(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchTips(query);
                return false;
            }
        };
    }

    protected void setUpRecycler() {
        suggestionList.setLayoutManager(new LinearLayoutManager(activity));
        suggestionList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        suggestionList.addOnItemTouchListener(new RecyclerItemClickListener(activity, this));
        suggestionList.addOnScrollListener(createScrollListener());
    }

    /**
     * Uses the full screen size for fitting, and is the only map screen here that turns the
     * location layer on.
     */
    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);

        setUpMap(savedInstanceState, AndroidUtils.getFullScreenSize(getContext()));
        enableLocation(true);
        setUpNearbyButton();
        setUpRecycler();

        Station center = TimetableRepository.defaultCity;
        zoomTo(12, center.latitude, center.longitude);

        PermissionHelper.requestPermissions(activity);
    }

    @Override
    public boolean onBackPressed() {
        return super.handleBackPressed();
    }

    /**
     * The empty case is checked before the repeat check, so clearing the box always empties the
     * list. For example, typing 'park ' after 'park' trims to the same text and sends no request.
     */
    protected void searchTips(String text) {
        String query = text.trim();

        if (StringUtils.isEmpty(query)) {
            lastQuery = "";
            tips.clear();
            updateSuggestions();
            return;
        }

        if (StringUtils.equalsText(query, lastQuery)) {
            return;
        }

        lastQuery = query;

        requestTips(lastQuery);
    }

    protected void requestTips(String query) {
        InputtipsQuery tipsQuery;
        Inputtips inputTips;

        tipsQuery = new InputtipsQuery(query, AppSettings.getCityTitle());
        // Tips are limited to the city named by AppSettings.
        tipsQuery.setCityLimit(true);

        inputTips = new Inputtips(activity, tipsQuery);
        // a late answer to an older query is dropped, so the list keeps to the current text
        inputTips.setInputtipsListener((tipList, rCode) -> {
            if (StringUtils.equalsText(query, lastQuery))
                onGetInputtips(tipList, rCode);
        });
        inputTips.requestInputtipsAsyn();
    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int rCode) {
        // Cleared first, so a failed request empties the list instead of leaving older
        // suggestions.
        tips.clear();

        if (rCode == AMapException.CODE_AMAP_SUCCESS && tipList != null) {
            for (Tip tip : tipList) {
                // Tips without a name or a point are skipped, since addTipMarker reads the point's
                // coordinates.
                if (StringUtils.isEmpty(tip.getName()) || tip.getPoint() == null) {
                    continue;
                }

                tips.add(tip);
            }
        }

        updateSuggestions();
    }

    protected void updateSuggestions() {
        List<String> names;

        names = new ArrayList<>();

        for (Tip tip : tips) {
            names.add(tip.getName());
        }

        // A new adapter is built on each update, so the list always mirrors tips.
        suggestionList.setAdapter(new StringAdapter(names));
    }

    @Override
    public void onItemClick(View view, int position) {
        // Positions outside the tips list, including negative ones, are ignored.
        if (position < 0) {
            return;
        }

        if (position > tips.size() - 1) {
            return;
        }

        hideKeyboard();
        suggestionList.setVisibility(View.INVISIBLE);

        // Removes every earlier marker, including nearby results, so only the chosen tip is shown.
        aMap.clear();
        zoomToMarker(addTipMarker(tips.get(position)));
    }

    protected Marker addTipMarker(Tip tip) {
        return addLabeledMarker(tip.getName(), tip.getAddress(), tip.getPoint().getLatitude(), tip.getPoint().getLongitude(), null);
    }
}

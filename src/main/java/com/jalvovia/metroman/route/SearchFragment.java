/*
 * Drives the route search screen: it shows the city, departure, arrival and time held in the
 * static AppSettings and TripState, and turns taps on those rows into pushed screens that edit
 * them. onCreateView binds the view fields, then onLazyInitView sets labels and listeners and
 * fills the value texts. onVisible fills the texts again, so changes written into TripState by the
 * station and time screens appear on return. The search row checks the chosen stations before it
 * pushes ResultFragment, and the swap button exchanges the stations in place.
 */
package com.jalvovia.metroman.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.settings2.CityFragment;
import com.jalvovia.metroman.stations.SubStationFragment;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.PermissionHelper;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.route2.CityLogos;
import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.sitongbada.R;

import app.timetable.FeedRecord;
import app.timetable.TimetableRepository;

import app.util.StringUtils;

import java.util.Date;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout cityLayout;
    private ImageView cityLogo;
    private TextView cityLabel;

    private RelativeLayout depLayout;
    private TextView depLabel;
    private TextView depText;

    private RelativeLayout arrLayout;
    private TextView arrLabel;
    private TextView arrText;

    private RelativeLayout timeLayout;
    private TextView timeLabel;
    private TextView timeText;

    private ImageView switchButton;
    private RelativeLayout searchLayout;
    private TextView searchLabel;

    /**
     * Attaches an empty argument bundle, because the screen takes all of its input from the static
     * AppSettings and TripState rather than from arguments.
     */
    public static SearchFragment newInstance() {
        Bundle args = new Bundle();
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Labels come from TimetableRepository's localized names and the logo from the current city
     * code. All six clickable views share one listener, onClick, which tells them apart by view
     * id.
     */
    private void setupViews() {
        cityLogo.setImageResource(CityLogos.cityLogoRes(AppSettings.city));
        cityLabel.setText(AppSettings.getLocalizedCityName());
        depLabel.setText(TimetableRepository.getLocalizedName("Dep"));
        arrLabel.setText(TimetableRepository.getLocalizedName("Arr"));
        timeLabel.setText(TimetableRepository.getLocalizedName("Time"));
        searchLabel.setText(TimetableRepository.getLocalizedName("Search"));

        cityLayout.setOnClickListener(this);
        depLayout.setOnClickListener(this);
        arrLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
    }

    /**
     * Rewrites the three value texts from TripState and can run any number of times, so it is
     * called on first init, on every return to view and right after a swap.
     */
    private void refreshTexts() {
        depText.setText(StationNames.getRouteName(TripState.departure));
        arrText.setText(StationNames.getRouteName(TripState.arrival));
        // search type 4: search from now
        timeText.setText(TripState.searchType == 4 ? TimetableRepository.getLocalizedName("SearchTypeNow") : RouteFormatter.dateHeader(true));
    }

    /**
     * Uses the base class's root back handling instead of the ordinary one.
     */
    @Override
    public boolean handleBackPressed() {
        return super.handleRootBackPressed();
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        setupViews();
        refreshTexts();

        // In this build the city picker is pushed over the search screen on first init with
        // purpose 0, which makes CityFragment fetch the list from the network and makes a pick
        // reset the search and restart the app.
        if (AppSettings.chinaBuild) {
            pushFragment(CityFragment.newInstance(0));
        }

        // Runs only when the stored launch counter is exactly 2, so permissions are not requested
        // on the first launch or on any launch after the second.
        if (AppSettings.launchCount == 2) {
            PermissionHelper.requestPermissions(activity);
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        refreshTexts();
    }

    @Override
    public void onClick(View view) {
        // Stays null for the swap button and for a search that fails validation, so only the
        // branches that open a screen reach pushFragment at the end.
        BaseFragment next = null;
        if (view.getId() == R.id.search_city) {
            next = CityFragment.newInstance(0);
        } else if (view.getId() == R.id.search_dep) {
            // Argument 0 opens the station picker for the departure row and 1 for the arrival row.
            next = SubStationFragment.newInstanceFrom(0);
        } else if (view.getId() == R.id.search_arr) {
            next = SubStationFragment.newInstanceFrom(1);
        } else if (view.getId() == R.id.search_time) {
            next = TimeFragment.newInstance();
        } else if (view.getId() == R.id.search_switch) {
            // Swaps the two stations through a temporary; either may be null. The texts are
            // refreshed at once because no screen is pushed.
            FeedRecord temp = TripState.departure;
            TripState.departure = TripState.arrival;
            TripState.arrival = temp;
            refreshTexts();
        } else if (view.getId() == R.id.search_search) {
            // The order of checks matters: a missing departure is reported before a missing
            // arrival, and the codes are compared only when both stations exist, so code is never
            // read from null.
            if (TripState.departure == null) {
                showMessage(TimetableRepository.getLocalizedName("MsgNoneDep"));
            } else if (TripState.arrival == null) {
                showMessage(TimetableRepository.getLocalizedName("MsgNoneArr"));
            } else if (StringUtils.equalsText(TripState.departure.code, TripState.arrival.code)) {
                showMessage(TimetableRepository.getLocalizedName("MsgSameStation"));
            } else {
                // In now mode the search time is stamped at the moment of tapping, so the results
                // use the current time rather than an older stored one.
                if (TripState.searchType == 4) {
                    TripState.searchTime = new Date();
                }
                next = ResultFragment.newInstance();
            }
        }
        if (next != null) {
            pushFragment(next);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound here, but setupViews runs later in onLazyInitView, so the listeners and
        // labels rely on these fields being set first.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        cityLayout = view.findViewById(R.id.search_city);
        cityLogo = view.findViewById(R.id.search_city_logo);
        cityLabel = view.findViewById(R.id.search_city_label);

        depLayout = view.findViewById(R.id.search_dep);
        depLabel = view.findViewById(R.id.search_dep_label);
        depText = view.findViewById(R.id.search_dep_text);

        arrLayout = view.findViewById(R.id.search_arr);
        arrLabel = view.findViewById(R.id.search_arr_label);
        arrText = view.findViewById(R.id.search_arr_text);

        timeLayout = view.findViewById(R.id.search_time);
        timeLabel = view.findViewById(R.id.search_time_label);
        timeText = view.findViewById(R.id.search_time_text);

        switchButton = view.findViewById(R.id.search_switch);
        searchLayout = view.findViewById(R.id.search_search);
        searchLabel = view.findViewById(R.id.search_search_label);

        setupToolbar(view, false, TimetableRepository.getLocalizedName("MetroManAppName"));
        return view;
    }
}

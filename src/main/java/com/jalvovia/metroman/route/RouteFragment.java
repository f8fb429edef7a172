/*
 * Shows one route, the one returned by RouteFormatter.currentRoute, as a list of legs that can
 * each expand, with a toolbar button for sharing. onClick handles every tappable view. Prev and
 * next step TripState.cursor and replace this fragment with a fresh instance that reloads the
 * route. Header buttons open the metro or map view of the route. Leg buttons expand or collapse a
 * leg's stops by rewriting its stopCount string, and station rows open station info.
 */
package com.jalvovia.metroman.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.map.RouteMapFragment;
import com.jalvovia.metroman.map2.MetroSubFragment;
import com.jalvovia.metroman.stations.StationInfoFragment;
import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.metroman.settings.Analytics;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.timetable.RouteAdapter;
import com.jalvovia.sitongbada.R;

import app.util.AndroidUtils;
import app.util.DialogUtils;

import app.timetable.JourneyLeg;
import app.timetable.Item;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;

public class RouteFragment extends BaseFragment implements View.OnClickListener {

    /**
     * This is the same route object given to RouteAdapter. onClick edits its legs in place, then
     * calls notifyDataSetChanged.
     */
    private Item route;
    private RecyclerView routeList;
    private RouteAdapter routeAdapter;

    public static RouteFragment newInstance() {
        final Bundle args = new Bundle();
        final RouteFragment fragment = new RouteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each leg's stopCount is reset to "0", so every leg starts collapsed, including after
     * stepping to another route.
     */
    private void collapseAllLines() {
        route = RouteFormatter.currentRoute();
        for (JourneyLeg leg : route.legs) {
            leg.stopCount = "0";
        }
    }

    private void setupLayoutManager() {
        routeList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void setupAdapter() {
        routeAdapter = new RouteAdapter(this, route);
        routeList.setAdapter(routeAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_button) {
            String title = TimetableRepository.getLocalizedName("Share");
            CharSequence[] items = new CharSequence[2];
            items[0] = TimetableRepository.getLocalizedName("Message");
            items[1] = TimetableRepository.getLocalizedName("Mail");
            DialogUtils.createDialogBuilder(activity, title, null)
                    .setSingleChoiceItems(items, -1, (dialog, id) -> {
                        // Item 0 sends by SMS, and any other item sends by email with an empty
                        // recipient. Both use RouteFormatter's share text.
                        if (id == 0) {
                            AndroidUtils.sendSms(activity, RouteFormatter.shareText());
                        } else {
                            AndroidUtils.sendEmail(activity, "", RouteFormatter.shareTitle(), RouteFormatter.shareText());
                        }
                        dialog.dismiss();
                    })
                    .setNegativeButton(TimetableRepository.getLocalizedName("Cancel"), null)
                    .show();
        }
        if (v.getId() == R.id.route_header_prev) {
            // The cursor is not moved past the first result going back, or past the last result
            // going forward.
            if (RouteFormatter.isFirstResult())
                return;
            TripState.cursor -= 1;
            // The fragment is replaced instead of refreshed, so the new instance re-reads the
            // current route and starts with every leg collapsed.
            replaceFragment(newInstance());
        } else if (v.getId() == R.id.route_header_next) {
            if (RouteFormatter.isLastResult())
                return;
            TripState.cursor += 1;
            replaceFragment(newInstance());
        } else if (v.getId() == R.id.route_header_metro) {
            // Type 1 draws the whole current route, so no station code is passed.
            pushFragment(MetroSubFragment.newInstance(1, null));
        } else if (v.getId() == R.id.route_header_map) {
            pushFragment(RouteMapFragment.newInstance());
        } else if (v.getId() == R.id.route_line_time_open) {
            // The view's tag holds the leg index; expanding sets stopCount to that leg's stop
            // count, e.g. 7 stops gives "7".
            JourneyLeg leg = route.legs.get((Integer) v.getTag());
            leg.stopCount = Integer.toString(leg.intermediateCodes.size());
            routeAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.route_line_time_close) {
            JourneyLeg leg = route.legs.get((Integer) v.getTag());
            // Collapsing writes "0", the same value collapseAllLines uses.
            leg.stopCount = "0";
            routeAdapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.route_station_layout_info) {
            // The tag holds a station code here; the lookup result is used without a null check.
            StopRecord station = TimetableRepository.findStationByName((String) v.getTag());
            pushFragment(StationInfoFragment.newInstanceForStation(station.code));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // This must run before setupAdapter, because it is what assigns route.
        collapseAllLines();
        final View view = inflater.inflate(R.layout.fragment_route, container, false);
        routeList = view.findViewById(R.id.route_recycler_view);
        // The toolbar button uses this fragment as its click listener, so sharing goes through
        // onClick under R.id.toolbar_button.
        setupToolbar(view, true, RouteFormatter.routeTitle(), TimetableRepository.getLocalizedName("Share"), this);
        setupLayoutManager();
        setupAdapter();
        Analytics.logRoutePage();
        return view;
    }
}

/*
 * Lists the routes found for the trip held in TripState and lets the user switch between two
 * search options: 0 for time and 1 for transfer. Changing the option writes TripState.searchOption
 * and reloads through RouteFormatter.loadRoutes, with the results stored in TripState.results.
 * Tapping a result row sets TripState.cursor and pushes RouteFragment.
 */
package com.jalvovia.metroman.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.timetable.RecyclerItemClickListener;
import com.jalvovia.metroman.timetable.ResultAdapter;
import com.jalvovia.metroman.settings.Analytics;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.sitongbada.R;

import app.timetable.TimetableRepository;

import info.hoang8f.android.segmented.SegmentedGroup;

public class ResultFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, RecyclerItemClickListener.OnItemClickListener {

    private RecyclerView resultList;
    private SegmentedGroup segmentedGroup;
    private RadioButton timeRadio;
    private RadioButton transferRadio;

    public static ResultFragment newInstance() {
        final Bundle args = new Bundle();
        final ResultFragment fragment = new ResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupResultList() {
        resultList.setLayoutManager(new LinearLayoutManager(activity));
        resultList.addOnItemTouchListener(new RecyclerItemClickListener(activity, this));
    }

    private void setupOptions() {
        timeRadio.setText(TimetableRepository.getLocalizedName("SearchOptionTime"));
        transferRadio.setText(TimetableRepository.getLocalizedName("SearchOptionTransfer"));
        // The saved option is checked before the listener is attached, so restoring it does not
        // trigger a second loadResults.
        segmentedGroup.check(TripState.searchOption == 0 ? R.id.result_time_radio : R.id.result_transfer_radio);
        segmentedGroup.setOnCheckedChangeListener(this);
    }

    private void loadResults() {
        TripState.results = RouteFormatter.loadRoutes();
        // A null or empty result only shows a message. A new adapter is still set either way.
        if (TripState.results == null || TripState.results.size() == 0)
            showMessage(TimetableRepository.getLocalizedName("MsgNoneResult"));
        resultList.setAdapter(new ResultAdapter());
    }

    @Override
    public void onItemClick(View view, int index) {
        if (TripState.results == null || TripState.results.size() == 0)
            return;
        // Row 0 never opens a route. Rows 1 to size map to cursors 0 to size−1, so row 3 sets
        // cursor 2. Taps outside that range are ignored.
        if (index < 1 || index > TripState.results.size())
            return;
        TripState.cursor = index - 1;
        pushFragment(RouteFragment.newInstance());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id leaves the option unchanged, but results are still reloaded.
        if (checkedId == R.id.result_time_radio) {
            TripState.searchOption = 0;
        } else if (checkedId == R.id.result_transfer_radio) {
            TripState.searchOption = 1;
        }
        loadResults();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_result, container, false);
        segmentedGroup = view.findViewById(R.id.result_segmented);
        timeRadio = view.findViewById(R.id.result_time_radio);
        transferRadio = view.findViewById(R.id.result_transfer_radio);
        resultList = view.findViewById(R.id.result_recycler_view);
        // The title comes from RouteFormatter.routeSummaryTitle, which is read when the view is
        // built.
        setupToolbar(view, true, RouteFormatter.routeSummaryTitle());
        setupOptions();
        setupResultList();
        loadResults();
        Analytics.logResultPage(activity);
        return view;
    }
}

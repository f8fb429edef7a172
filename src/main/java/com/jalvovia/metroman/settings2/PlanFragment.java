/*
 * Lists cities through PlanAdapter and, on a tap, opens the matching metro plan image address
 * through AndroidUtils.openUrl. The tapped position indexes AppSettings.cityCodesLegacy, so the
 * adapter's rows must follow the same order as that array. The screen keeps no state beyond its
 * list and adapter.
 */
package com.jalvovia.metroman.settings2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.timetable.PlanAdapter;
import com.jalvovia.metroman.timetable.RecyclerItemClickListener;
import com.jalvovia.sitongbada.R;

import app.timetable.TimetableRepository;
import app.util.AndroidUtils;
import app.util.DateUtils;
import app.util.StringUtils;

import java.util.Date;

public class PlanFragment extends BaseFragment implements RecyclerItemClickListener.OnItemClickListener {

    private RecyclerView planList;
    private PlanAdapter planAdapter;

    public static PlanFragment newInstance() {
        Bundle args = new Bundle();
        PlanFragment fragment = new PlanFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupRecycler() {
        planList.setLayoutManager(new LinearLayoutManager(activity));
        planList.addOnItemTouchListener(new RecyclerItemClickListener(activity, this));
    }

    private void setupAdapter() {
        // PlanAdapter is built with no arguments, so the order of its rows comes from the adapter
        // itself.
        planAdapter = new PlanAdapter();
        planList.setAdapter(planAdapter);
    }

    // RecyclerItemClickListener.OnItemClickListener

    @Override
    public void onItemClick(View view, int position) {
        // The row position maps straight onto the legacy city code array.
        String cityName = AppSettings.cityCodesLegacy[position];
        // The legacy city code is placed into the image file name, and "?v=" plus today's
        // formatted day is appended, so the address changes each day and a copy cached on an
        // earlier day is not reused.
        String cityMap = StringUtils.format("https://www.maker-site.example/transit/plan/routemap_%s_cn.png", cityName) + "?v=" + DateUtils.formatDay(new Date());
        AndroidUtils.openUrl(activity, cityMap);
    }

    // LifeCycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_plan, container, false);
        planList = view.findViewById(R.id.plan_recycler_view);

        setupToolbar(view, true, TimetableRepository.getLocalizedName("SettingMetroPlan"));
        setupRecycler();
        setupAdapter();

        return view;
    }
}

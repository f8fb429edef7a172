/*
 * Shows the language names from TimetableRepository in a list. On a tap it stores the matching
 * language code in AppSettings, saves it and restarts the app so the new language takes effect.
 * Names and codes are separate lists read by the same position, so the entry at position i in the
 * names must belong to the code at position i.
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
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.metroman.timetable.RecyclerItemClickListener;
import com.jalvovia.metroman.timetable.StringAdapter;
import com.jalvovia.sitongbada.R;

import app.timetable.TimetableRepository;

public class LangFragment extends BaseFragment implements RecyclerItemClickListener.OnItemClickListener {

    private RecyclerView langList;

    public static LangFragment newInstance() {
        Bundle args = new Bundle();
        LangFragment fragment = new LangFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupRecycler() {
        langList.setLayoutManager(new LinearLayoutManager(activity));
        langList.addOnItemTouchListener(new RecyclerItemClickListener(activity, this));
    }

    /**
     * The adapter shows langNames, while onItemClick reads langCodes at the same position.
     */
    private void setupAdapter() {
        StringAdapter langAdapter = new StringAdapter(TimetableRepository.langNames);
        langList.setAdapter(langAdapter);
    }

    // RecyclerItemClickListener.OnItemClickListener

    @Override
    public void onItemClick(View view, int position) {
        // Positions outside the code list's range, for example -1, are ignored before any setting
        // changes.
        if (position < 0 || position >= TimetableRepository.langCodes.size())
            return;
        AppSettings.language = TimetableRepository.langCodes.get(position);
        // The code is saved before the restart, so the restarted app starts with it.
        AppSettings.saveGeneral(true);
        TripState.restartApp(activity);
    }

    // LifeCycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_lang, container, false);
        langList = view.findViewById(R.id.lang_recycler_view);

        setupToolbar(view, true, TimetableRepository.getLocalizedName("SettingLang"));
        setupRecycler();
        setupAdapter();

        return view;
    }
}

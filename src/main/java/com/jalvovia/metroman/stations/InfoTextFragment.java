/*
 * Shows one station's note text under a toolbar titled with the station's name. newInstanceForText
 * puts the station index and the text in the arguments bundle. readArgs copies them into fields
 * before the view is inflated, and RouteTimetable.formatNotes turns the raw text into what the
 * text view shows.
 */
package com.jalvovia.metroman.stations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.route2.RouteTimetable;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.sitongbada.R;

/**
 * A station's info note, under the station's name, in the lines and paragraphs of formatNotes.
 */
public class InfoTextFragment extends BaseFragment {

    private int stationIndex;
    private String text = "";
    private TextView infoText;

    public static InfoTextFragment newInstanceForText(int station, String text) {
        Bundle args = new Bundle();
        args.putInt("ARG_STATION", station);
        args.putString("ARG_TEXT", text);
        InfoTextFragment fragment = new InfoTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, the fields keep their defaults: station 0 and empty text.
     */
    private void readArgs() {
        if (getArguments() == null) return;
        stationIndex = getArguments().getInt("ARG_STATION");
        text = getArguments().getString("ARG_TEXT");
    }

    // LifeCycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The arguments must be read first, because the toolbar title and the note text below use
        // them.
        readArgs();

        View view = inflater.inflate(R.layout.fragment_info_text, container, false);
        infoText = view.findViewById(R.id.info_text);

        // The back arrow calls the activity's back handling, which pops this screen.
        setupToolbar(view, true, StationNames.getNameAt(stationIndex));
        infoText.setText(RouteTimetable.formatNotes(text));

        return view;
    }
}

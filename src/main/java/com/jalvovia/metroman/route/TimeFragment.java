/*
 * Lets the user pick how the trip time is read (departure, arrival, first train or last train) and
 * which date and time, and writes the choice into the static TripState before popping back.
 * setupViews shows the stored state as soon as the view is created. The Done button commits the
 * checked mode and the picker's time, and the toolbar button resets to now mode. The search screen
 * refreshes its texts from TripState when it becomes visible again.
 */
package com.jalvovia.metroman.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.jalvovia.metroman.fragment.BaseFragment;
import com.jalvovia.metroman.settings.TripState;
import com.jalvovia.sitongbada.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import app.timetable.TimetableRepository;
import app.util.DateUtils;

import java.util.Date;

public class TimeFragment extends BaseFragment implements View.OnClickListener {
    private SegmentedGroup timeTypeGroup;
    private RadioButton depRadio;
    private RadioButton arrRadio;
    private RadioButton firstRadio;
    private RadioButton lastRadio;
    private SingleDateAndTimePicker datePicker;
    private RelativeLayout doneButton;
    private TextView doneLabel;

    public static TimeFragment newInstance() {
        Bundle args = new Bundle();
        TimeFragment fragment = new TimeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupViews() {
        depRadio.setText(TimetableRepository.getLocalizedName("SearchTypeDep"));
        arrRadio.setText(TimetableRepository.getLocalizedName("SearchTypeArr"));
        firstRadio.setText(TimetableRepository.getLocalizedName("SearchTypeFirst"));
        lastRadio.setText(TimetableRepository.getLocalizedName("SearchTypeLast"));

        // search types: 0 departure, 1 arrival, 2 first, 3 last, 4 now
        switch (TripState.searchType) {
            case 0:
                timeTypeGroup.check(R.id.time_dep_radio);
                break;
            case 1:
                timeTypeGroup.check(R.id.time_arr_radio);
                break;
            case 2:
                timeTypeGroup.check(R.id.time_first_radio);
                break;
            case 3:
                timeTypeGroup.check(R.id.time_last_radio);
                break;
            // Mode 4 has no radio of its own, so it is shown as departure; the picker then opens
            // at the current time, as set below.
            case 4:
                timeTypeGroup.check(R.id.time_dep_radio);
                break;
        }

        // The picker shows day, hour and minute columns in 24-hour form with one-minute steps,
        // limited to a fixed range of dates.
        datePicker.setDisplayDays(true);
        datePicker.setDisplayHours(true);
        datePicker.setDisplayMinutes(true);
        datePicker.setStepMinutes(1);
        datePicker.setIsAmPm(false);
        datePicker.setDayFormatter(DateUtils.dateFormat);
        datePicker.setMinDate(DateUtils.parseDay("20190901"));
        datePicker.setMaxDate(DateUtils.parseDay("20211231"));
        // In now mode the stored time is not used, since it is null or the moment of the last
        // search; the current time is shown instead.
        datePicker.setDefaultDate(TripState.searchType == 4 ? new Date() : TripState.searchTime);

        doneLabel.setText(TimetableRepository.getLocalizedName("Done"));
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The toolbar's right button, given the now label in onCreateView, clears any chosen time
        // and sets mode 4, then leaves without reading the picker.
        if (view.getId() == R.id.toolbar_button) {
            TripState.searchType = 4;
            TripState.searchTime = null;
            popFragment();
            return;
        }

        if (view.getId() == R.id.time_done) {
            // The checked radio decides the mode, and the picker's date is stored with every mode
            // except now.
            int checkId = timeTypeGroup.getCheckedRadioButtonId();
            Date dateTime = datePicker.getDate();
            if (checkId == R.id.time_dep_radio) {
                // A departure time that minutesBetween puts at 0 minutes from the present is
                // stored as now mode with no time. Confirming the picker while it still shows the
                // present minute therefore keeps the live mode instead of freezing that moment.
                if (DateUtils.minutesBetween(dateTime, new Date()) == 0) {
                    TripState.searchType = 4;
                    TripState.searchTime = null;
                } else {
                    TripState.searchType = 0;
                    TripState.searchTime = dateTime;
                }
            } else if (checkId == R.id.time_arr_radio) {
                TripState.searchType = 1;
                TripState.searchTime = dateTime;
            } else if (checkId == R.id.time_first_radio) {
                TripState.searchType = 2;
                TripState.searchTime = dateTime;
            } else if (checkId == R.id.time_last_radio) {
                TripState.searchType = 3;
                TripState.searchTime = dateTime;
            }
            // If no radio is checked, no branch above matches and TripState is left as it was, but
            // the screen still closes.
            popFragment();
            return;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_time, container, false);

        timeTypeGroup = view.findViewById(R.id.time_segmented);
        depRadio = view.findViewById(R.id.time_dep_radio);
        arrRadio = view.findViewById(R.id.time_arr_radio);
        firstRadio = view.findViewById(R.id.time_first_radio);
        lastRadio = view.findViewById(R.id.time_last_radio);
        datePicker = view.findViewById(R.id.time_picker);
        doneButton = view.findViewById(R.id.time_done);
        doneLabel = view.findViewById(R.id.time_done_label);

        // The toolbar gets a right button labeled with the now text and wired to this fragment,
        // whose onClick handles it under R.id.toolbar_button.
        setupToolbar(view, true, TimetableRepository.getLocalizedName("Time"), TimetableRepository.getLocalizedName("SearchTypeNow"), this);
        // Views are filled here, right after the fields above are bound.
        setupViews();
        return view;
    }
}

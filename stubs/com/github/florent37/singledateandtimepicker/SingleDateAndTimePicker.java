// Stand-in for the SingleDateAndTimePicker view, which no package registry serves: a small working
// day / hour / minute picker made of three NumberPicker wheels, with only the members the app calls.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {
    private static final int DEFAULT_DAYS = 365;

    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final List<Date> days = new ArrayList<>();
    private SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private Date minDate;
    private Date maxDate;
    private Date defaultDate = new Date();
    private int stepMinutes = 1;
    private boolean isAmPm;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        dayPicker = addWheel(context, 2f);
        hourPicker = addWheel(context, 1f);
        minutePicker = addWheel(context, 1f);
        refresh();
    }

    private NumberPicker addWheel(Context context, float weight) {
        NumberPicker picker = new NumberPicker(context);
        picker.setWrapSelectorWheel(false);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    public void setDisplayDays(boolean display) {
        dayPicker.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    public void setDisplayHours(boolean display) {
        hourPicker.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    public void setDisplayMinutes(boolean display) {
        minutePicker.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = Math.max(1, stepMinutes);
        refresh();
    }

    public void setIsAmPm(boolean isAmPm) {
        this.isAmPm = isAmPm;
        refresh();
    }

    public void setDayFormatter(SimpleDateFormat dayFormatter) {
        this.dayFormatter = dayFormatter;
        refresh();
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        refresh();
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        refresh();
    }

    /** A default day outside the min / max range is still offered, so it stays selectable. */
    public void setDefaultDate(Date date) {
        defaultDate = date == null ? new Date() : date;
        refresh();
    }

    public Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(days.get(dayPicker.getValue()));
        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        calendar.set(Calendar.MINUTE, minutePicker.getValue() * stepMinutes);
        return calendar.getTime();
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private void refresh() {
        Date today = startOfDay(defaultDate);
        Calendar day = Calendar.getInstance();
        day.setTime(minDate == null ? today : startOfDay(minDate));
        Date last = maxDate == null ? null : startOfDay(maxDate);
        days.clear();
        if (today.before(day.getTime())) {
            days.add(today);
        }
        while (last == null ? days.size() < DEFAULT_DAYS : !day.getTime().after(last)) {
            days.add(day.getTime());
            day.add(Calendar.DATE, 1);
        }
        if (last != null && today.after(last)) {
            days.add(today);
        }
        String[] dayLabels = new String[days.size()];
        int selected = 0;
        for (int i = 0; i < dayLabels.length; i++) {
            dayLabels[i] = dayFormatter.format(days.get(i));
            if (days.get(i).equals(today)) {
                selected = i;
            }
        }
        setWheel(dayPicker, dayLabels, selected);

        Calendar time = Calendar.getInstance();
        time.setTime(defaultDate);
        String[] hourLabels = new String[24];
        for (int h = 0; h < 24; h++) {
            hourLabels[h] = isAmPm ? ((h + 11) % 12 + 1) + (h < 12 ? " AM" : " PM") : String.format(Locale.US, "%02d", h);
        }
        setWheel(hourPicker, hourLabels, time.get(Calendar.HOUR_OF_DAY));

        String[] minuteLabels = new String[(59 / stepMinutes) + 1];
        for (int i = 0; i < minuteLabels.length; i++) {
            minuteLabels[i] = String.format(Locale.US, "%02d", i * stepMinutes);
        }
        setWheel(minutePicker, minuteLabels, time.get(Calendar.MINUTE) / stepMinutes);
    }

    private static void setWheel(NumberPicker picker, String[] labels, int value) {
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setValue(value);
    }
}

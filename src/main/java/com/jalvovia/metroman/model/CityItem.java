package com.jalvovia.metroman.model;

import com.jalvovia.metroman.settings.AppSettings;

import app.util.DateUtils;
import app.util.FormatUtils;
import app.util.StringUtils;

public class CityItem {
    public String name;
    public Integer firstTime;
    public Integer secondTime;
    public Long timestamp;

    public CityItem() {
    }

    /**
     * Expects "name,secondTime,timestamp". Fewer fields or non-numeric values throw, and firstTime
     * stays null.
     */
    public CityItem(String line) {
        String[] parts = StringUtils.splitComma(line);
        name = parts[0];
        firstTime = null;
        secondTime = Integer.parseInt(parts[1]);
        timestamp = Long.parseLong(parts[2]);
    }

    /**
     * Exactly one of the four state checks below is true for any pair of values.
     */
    public boolean isDownloadable() {
        return firstTime == null && secondTime != null;
    }

    public boolean isUnavailable() {
        return firstTime == null && secondTime == null;
    }

    public boolean isCurrent() {
        // A missing secondTime, or a firstTime equal to or newer than it, counts as current.
        return firstTime != null && (secondTime == null || firstTime >= secondTime);
    }

    public boolean isOutdated() {
        return firstTime != null && secondTime != null && firstTime < secondTime;
    }

    public String getDetailText() {
        if (secondTime == null) {
            if (firstTime == null)
                return "";
            return DateUtils.reformatDay(String.valueOf(firstTime));
        }
        // Once secondTime is set, the detail text shows it plus timestamp passed through
        // formatSizeMb.
        return StringUtils.format("%s\n%s",
                DateUtils.reformatDay(String.valueOf(secondTime)),
                FormatUtils.formatSizeMb(timestamp));
    }

    public String getDisplayName() {
        return AppSettings.localize(name);
    }
}

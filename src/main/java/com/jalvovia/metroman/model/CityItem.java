package com.jalvovia.metroman.model;

import com.jalvovia.metroman.settings.AppSettings;

import app.util.DateUtils;
import app.util.FormatUtils;
import app.util.StringUtils;

public class CityItem {
    public String code;
    public Integer mapVersion;
    public Integer version;
    public Long size;

    public CityItem() {
    }

    /**
     * Expects "code,version,size". Fewer fields or non-numeric values throw, and mapVersion
     * stays null.
     */
    public CityItem(String line) {
        String[] parts = StringUtils.splitComma(line);
        code = parts[0];
        mapVersion = null;
        version = Integer.parseInt(parts[1]);
        size = Long.parseLong(parts[2]);
    }

    /**
     * Exactly one of the four state checks below is true for any pair of values.
     */
    public boolean isDownloadable() {
        return mapVersion == null && version != null;
    }

    public boolean isUnavailable() {
        return mapVersion == null && version == null;
    }

    public boolean isCurrent() {
        // A missing version, or a mapVersion equal to or newer than it, counts as current.
        return mapVersion != null && (version == null || mapVersion >= version);
    }

    public boolean isOutdated() {
        return mapVersion != null && version != null && mapVersion < version;
    }

    public String getDetailText() {
        if (version == null) {
            if (mapVersion == null)
                return "";
            return DateUtils.reformatDay(String.valueOf(mapVersion));
        }
        // Once version is set, the detail text shows it plus size passed through
        // formatSizeMb.
        return StringUtils.format("%s\n%s",
                DateUtils.reformatDay(String.valueOf(version)),
                FormatUtils.formatSizeMb(size));
    }

    public String getDisplayName() {
        return AppSettings.localize(code);
    }
}

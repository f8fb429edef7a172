/*
 * Finds stations near a geographic position and supplies a label and a title for place categories
 * 0 to 3. nearbyStations scans every feed entry that has usable latitude and longitude text. It
 * keeps those within 2000 metres, using a cheap degree box first and a GeoUtils distance after
 * that, and maps each kept entry back to a station record. categoryLabel looks up a localized name
 * through a key built from the category, while categoryTitle returns fixed Chinese text.
 */
package com.jalvovia.metroman.route2;

import app.timetable.FeedRecord;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;
import app.util.GeoUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class NearbyPlaces {
    /**
     * Returns the distance in metres, or -1 as a "not near" sentinel. At latitude 60 the cosine is
     * 0.5, so the longitude half-width of the box grows to 0.04 degrees.
     */
    private static double withinRangeDistance(double lat1, double lon1, double lat2, double lon2) {
        double distanceMeters = -1d;
        double latGap = Math.abs(lat1 - lat2);
        double lonGap = Math.abs(lon1 - lon2);
        // A cheap box check before the real distance. 0.02 degrees of latitude is about 2.2 km, and
        // a degree of longitude shrinks with the cosine of the latitude, so points outside the box
        // are dropped without calling GeoUtils.
        if (latGap < 0.02d && lonGap < 0.02d / Math.cos(Math.toRadians(lat1))) {
            distanceMeters = GeoUtils.distanceMeters(lat1, lon1, lat2, lon2);
            // The box corners lie beyond 2 km, so the exact distance decides the final cut.
            if (distanceMeters > 2000d) {
                distanceMeters = -1d;
            }
        }
        return distanceMeters;
    }

    /**
     * Any category other than 0 to 3 yields an empty key.
     */
    private static String categoryKey(int category) {
        return category == 0 ? "NearbyDining"
                : category == 1 ? "NearbyHotel"
                : category == 2 ? "NearbyCinema"
                : category == 3 ? "NearbyScenic"
                : "";
    }

    // 指定された地点に近い駅を取得
    public static List<StopRecord> nearbyStations(double latitude, double longitude) {
        //============
        // 変数定義
        //============
        List<StopRecord> result = new ArrayList<>();
        //============
        // 位置
        //============
        for (FeedRecord single : TimetableRepository.unoEntries) {
            // Blank or literal "0" coordinates are rejected before any parsing, so entries without
            // a position are never parsed or measured. A result of -1 from withinRangeDistance
            // marks a miss.
            if (!StringUtils.isEmpty(single.latitude)
                    && !StringUtils.equalsText("0", single.latitude)
                    && !StringUtils.isEmpty(single.longitude)
                    && !StringUtils.equalsText("0", single.longitude)
                    && withinRangeDistance(
                            latitude, longitude
                            , Double.parseDouble(single.latitude), Double.parseDouble(single.longitude)) != -1) {
                // Stations are added in feed order, not by distance, and the measured distance is
                // not kept.
                result.add(TimetableRepository.findStationByName(single.code));
            }
        }
        //============
        // 戻り値
        //============
        return result;
    }

    // カテゴリに応じたラベルを取得
    public static String categoryLabel(int category) {
        return TimetableRepository.getLocalizedName(categoryKey(category));
    }

    // カテゴリに応じた標題を取得
    public static String categoryTitle(int category) {
        //============
        // 変数定義
        //============
        String title = "";
        //============
        // 標題
        //============
        if (category == 0) {
            // Unlike categoryLabel, these titles are fixed strings and are not localized; any
            // unknown category returns an empty title.
            title = "餐饮";
        } else if (category == 1) {
            title = "酒店";
        } else if (category == 2) {
            title = "电影院";
        } else if (category == 3) {
            title = "景点";
        }
        //============
        // 戻り値
        //============
        return title;
    }
}

/*
 * Links timetable stations to positions on the route-map image and searches stations and lines by
 * text. A station's point comes from its feed record, whose mapX and mapY strings are parsed as
 * floats. nearestStation goes the other way, scanning every feed entry for the one closest to a
 * touch point and mapping it back to a station by code. The list helpers turn a line or a station
 * list into points through stationPoint. The name searches read TripState's filtered lines or the
 * repository's stations and test each name with TripState.matchesQuery.
 */
package com.jalvovia.metroman.route2;

import android.graphics.PointF;

import app.timetable.FeedRecord;
import app.timetable.LineRecord;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;
import app.util.AssetUtils;
import app.util.StringUtils;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.jalvovia.metroman.settings.MapFiles;
import com.jalvovia.metroman.settings.TripState;

import java.util.ArrayList;
import java.util.List;

public class MapUtils {
    // 駅オブジェクトに関連する座標を取得
    public static PointF stationPoint(StopRecord station) {
        //============
        // 変数定義
        //============
        PointF point = null;
        //============
        // 座標
        //============
        if (station != null) {
            // A null station gives a null point, but a station whose feed record is missing, or
            // whose map strings are not numeric, makes this throw instead.
            FeedRecord uno = TimetableRepository.getUnoOfStation(station.code);
            float x = Float.parseFloat(uno.mapX);
            float y = Float.parseFloat(uno.mapY);
            point = new PointF(x, y);
        }
        //============
        // 戻り値
        //============
        return point;
    }

    // 資源オブジェクトに関連する地図元データを作成
    public static ImageSource cityMapSource() {
        // A path that AssetUtils treats as an asset path is loaded from the app assets; any other
        // path is handed to ImageSource as a URI string.
        String routeMap = MapFiles.getLocalRouteMap();
        return AssetUtils.isAssetPath(routeMap)
                ? ImageSource.asset(routeMap)
                : ImageSource.uri(routeMap);
    }

    // 与えられた位置（相対的な）に隣接する駅の検索
    public static StopRecord nearestStation(PointF sourcePoint) {
        //============
        // 変数定義
        //============
        float minX = sourcePoint.x - 28f;
        // Only stations within 28 px of the touch point on each axis are candidates. Among those,
        // the one closest in straight-line distance wins.
        float maxX = sourcePoint.x + 28f;
        float minY = sourcePoint.y - 28f;
        float maxY = sourcePoint.y + 28f;
        // Holds the closest candidate found so far. It stays null when no entry falls in the box,
        // and the method then returns null.
        FeedRecord result = null;
        //============
        // 総合処理
        //============
        for (FeedRecord single : TimetableRepository.unoEntries) {
            // 座標
            float x = Float.parseFloat(single.mapX);
            float y = Float.parseFloat(single.mapY);
            // Entries with both coordinates zero are skipped, so a touch near the image origin
            // never selects them.
            if (x == 0 && y == 0) {
                continue;
            }
            // 範囲condition
            if (minX <= x && x <= maxX && minY <= y && y <= maxY) {
                // Squared distances are compared, so no square root is needed. Because the test is
                // strict, a tie keeps the earlier entry. For a touch at (100,200), a station at
                // (110,205) scores 125 and one at (104,198) scores 20, so the second wins.
                if (null == result
                        || Math.pow(x - sourcePoint.x, 2) + Math.pow(y - sourcePoint.y, 2)
                        < Math.pow(Float.parseFloat(result.mapX) - sourcePoint.x, 2) + Math.pow(Float.parseFloat(result.mapY) - sourcePoint.y, 2)) {
                    result = single;
                }
            }
        }
        //============
        // 戻り値
        //============
        return result == null ? null
                : TimetableRepository.findStationByName(result.code);
    }

    // 路線オブジェクトに属する全ての駅の座標のリストを取得
    public static List<PointF> routeStationPoints(LineRecord route) {
        //============
        // 変数定義
        //============
        List<PointF> result = new ArrayList<>();
        //============
        // リスト
        //============
        if (route != null) {
            // Each station id on the line becomes a point, and repeats are dropped using PointF
            // equality on coordinates. The result keeps first-seen order, and a station with no
            // lookup result adds a single null.
            for (int stationCode : route.stationIds) {
                PointF point = stationPoint(TimetableRepository.getStation(stationCode));
                if (!result.contains(point)) {
                    result.add(point);
                }
            }
        }
        //============
        // 戻り値
        //============
        return result;
    }

    // 指定された名前に一致する路線の情報のリストを取得
    public static List<LineRecord> routesByName(String locationName) {
        //============
        // 変数定義
        //============
        List<LineRecord> result = new ArrayList<>();
        //============
        // リスト
        //============
        if (!StringUtils.isEmpty(locationName)) {
            // Only lines already in TripState.filteredRoutes are searched. An empty name returns
            // an empty list without scanning.
            for (LineRecord single : TripState.filteredRoutes) {
                if (TripState.matchesQuery(single.name, locationName)) {
                    result.add(single);
                }
            }
        }
        //============
        // 戻り値
        //============
        return result;
    }

    // 駅オブジェクトのリストを座標情報のリストを変換
    public static List<PointF> toPoints(List<StopRecord> stations) {
        //============
        // 変数定義
        //============
        List<PointF> result = new ArrayList<>();
        //============
        // リスト
        //============
        if (stations != null) {
            // The result keeps input order and size: each station adds exactly one point, and a
            // null station adds null.
            for (StopRecord station : stations) {
                result.add(stationPoint(station));
            }
        }
        //============
        // 戻り値
        //============
        return result;
    }

    // 入力された駅名に一致する駅のリストを取得
    public static List<StopRecord> stationsByName(String locationName) {
        //============
        // 変数定義
        //============
        List<StopRecord> result = new ArrayList<>();
        //============
        // リスト
        //============
        if (!StringUtils.isEmpty(locationName)) {
            // 一致する駅を重複なしで追加
            for (StopRecord single : TimetableRepository.stations) {
                if (result.contains(single)) {
                    continue;
                }
                if (TripState.matchesQuery(single.label, locationName)) {
                    result.add(single);
                }
            }
            // Sorting runs once after all matches are collected, so the caller gets
            // TripState.sortByName order rather than repository order.
            TripState.sortByName(result);
        }
        //============
        // 戻り値
        //============
        return result;
    }
}

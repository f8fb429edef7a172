/*
 * Builds the display text for route-search results held in TripState: styled summaries, leg
 * details, stop chains, transfer and fare lines, and share text. It also builds the station lists
 * of the selected route. Most methods read TripState.results and TripState.cursor, so they need a
 * filled result list and a cursor that is a valid index. loadRoutes runs the search itself. Styled
 * pieces go through AndroidUtils.appendStyledText with a text size and a color that may be null.
 * Orange marks a value that no other result beats on arrival time, fare or transfer count.
 */
package com.jalvovia.metroman.route2;

import android.graphics.Color;
import android.text.SpannableStringBuilder;

import app.timetable.FeedRecord;
import app.timetable.Item;
import app.timetable.JourneyLeg;
import app.timetable.JourneyPlanner;
import app.timetable.RoutePlanner;
import app.timetable.ServiceState;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;
import app.util.AndroidUtils;
import app.util.DateUtils;
import app.util.FormatUtils;
import app.util.StringUtils;

import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.metroman.settings.TripState;

import java.util.ArrayList;
import java.util.List;

public class RouteFormatter {
    /**
     * 路線の表示色を取得
     */
    public static int lineColor(String lineName) {
        //============
        // 変数定義
        //============
        int color;
        // The lookup must return a record, or reading its color throws. A blank color falls back
        // to the opaque RGB 59, 89, 152; any other text goes to Color.parseColor, which throws on
        // a malformed string.
        FeedRecord uno = TimetableRepository.findUnoByName(lineName);
        //============
        // 色
        //============
        if (StringUtils.isEmpty(uno.color)) {
            color = Color.argb(255, 59, 89, 152);
        } else {
            color = Color.parseColor(uno.color);
        }
        //============
        // 戻り値
        //============
        return color;
    }

    // 経路の概要表題を作成
    public static SpannableStringBuilder routeSummaryTitle() {
        //============
        // 変数定義
        //============
        SpannableStringBuilder builder = new SpannableStringBuilder();
        //============
        // 表題
        //============
        AndroidUtils.appendStyledText(builder, routeHeader(), 16, null);
        // The title has two lines: the departure-to-arrival header at size 16, then the full date
        // form with the search type at size 14.
        AndroidUtils.appendStyledText(builder, "\n", 16, null);
        AndroidUtils.appendStyledText(builder, dateHeader(false), 14, null);
        //============
        // 戻り値
        //============
        return builder;
    }

    // 区間の説明を作成
    public static SpannableStringBuilder segmentDetail(JourneyLeg leg) {
        //============
        // 変数定義
        //============
        SpannableStringBuilder builder = new SpannableStringBuilder();
        //============
        // 詳細
        //============
        int informationColor = Color.parseColor("#616161");
        // 運行経路
        AndroidUtils.appendStyledText(builder, StationNames.getNameByCode(leg.lineCode), 16, null);
        // The direction line is added only when the name lookup returns non-empty text; otherwise
        // the line name is followed directly by the duration line.
        String extraDirection = StationNames.getNameByCode(leg.directionCode);
        if (!StringUtils.isEmpty(extraDirection)) {
            AndroidUtils.appendStyledText(builder, "\n", 14, null);
            AndroidUtils.appendStyledText(builder, extraDirection, 14, null);
        }
        AndroidUtils.appendStyledText(builder, "\n", 14, null);
        // 運行時間、距離
        int duration = DateUtils.absMinutesBetween(DateUtils.parseMinute(leg.departureTime), DateUtils.parseMinute(leg.arrivalTime));
        // The duration is the absolute minute gap between departure and arrival, so it is never
        // negative. The distance is parsed as an integer and throws on non-numeric text.
        AndroidUtils.appendStyledText(builder,
                durationText(duration)
                        + "  |  "
                        + FormatUtils.formatDistanceKm(Integer.parseInt(leg.distance)),
                14,
                informationColor);
        //============
        // 戻り値
        //============
        return builder;
    }

    // 経路の駅を並べたテキストを作成
    public static SpannableStringBuilder routeStopsText(Item route) {
        //============
        // 変数定義
        //============
        SpannableStringBuilder builder = new SpannableStringBuilder();
        //============
        // 列
        //============
        int stopColor = Color.parseColor("#616161");
        // 乗車駅
        AndroidUtils.appendStyledText(builder, TimetableRepository.getLocalizedName("ShortDep"), 14, stopColor);
        // 矢印
        AndroidUtils.appendStyledText(builder, "→", 14, stopColor);
        // The loop starts at 1 because the first leg's departure is shown as the ShortDep label,
        // and each later leg's departure is a transfer point. Legs A-B, B-C, C-D give
        // ShortDep→B→C→ShortArr.
        for (int i = 1; i < route.legs.size(); i++) {
            AndroidUtils.appendStyledText(builder, StationNames.getNameByCode(route.legs.get(i).departureCode), 14, stopColor);
            AndroidUtils.appendStyledText(builder, "→", 14, stopColor);
        }
        // 下車駅
        AndroidUtils.appendStyledText(builder, TimetableRepository.getLocalizedName("ShortArr"), 14, stopColor);
        //============
        // 戻り値
        //============
        return builder;
    }

    // 乗換回数と運賃を表すテキストを作成
    public static SpannableStringBuilder transferText(Item route, Boolean highlightBest) {
        //============
        // 変数定義
        //============
        SpannableStringBuilder result = new SpannableStringBuilder();
        //============
        // 総合処理
        //============
        String colon = TripState.padWithSpacing(":", false, true);
        // 乗換回数
        AndroidUtils.appendStyledText(result, TimetableRepository.getLocalizedName("Transfer"), 16, null);
        AndroidUtils.appendStyledText(result, colon, 16, null);
        // The count is highlighted only when highlightBest is true and no result has fewer
        // transfers (type 3). highlightBest is unboxed here, so it must not be null.
        Integer emphasisColor = highlightBest && isBest(route, 3)
                ? Color.parseColor("#FF6F00")
                : null;
        // transferCount is appended as its raw text, then the TransferTime suffix follows in the
        // same color.
        AndroidUtils.appendStyledText(result, route.transferCount, 16, emphasisColor);
        AndroidUtils.appendStyledText(result, TimetableRepository.getLocalizedName("TransferTime"), 16, emphasisColor);
        AndroidUtils.appendStyledText(result, "  ", 16, null);
        // 総額
        AndroidUtils.appendStyledText(result, TimetableRepository.getLocalizedName("Fare"), 16, null);
        AndroidUtils.appendStyledText(result, colon, 16, null);
        // The fare uses type 2, comparing every result's fare as a double.
        emphasisColor = highlightBest && isBest(route, 2)
                ? Color.parseColor("#FF6F00")
                : null;
        // The default city's currency text comes right before the fare, and both share the
        // highlight.
        AndroidUtils.appendStyledText(result, TimetableRepository.defaultCity.currency, 16, emphasisColor);
        AndroidUtils.appendStyledText(result, route.fare, 16, emphasisColor);
        AndroidUtils.appendStyledText(result, "  ", 16, null);
        // 距離
        AndroidUtils.appendStyledText(result, FormatUtils.formatDistanceKm(Integer.parseInt(route.distance)), 16, null);
        //============
        // 戻り値
        //============
        return result;
    }

    // 指定位置に応じた路線の取得
    public static Item routeAt(int index) {
        // Throws IndexOutOfBoundsException when the index is outside TripState.results.
        return TripState.results.get(index);
    }

    // 所定の方式を満たす路線がグローバル最短を満たすかどうか
    private static Boolean isBest(Item route, int type) {
        //============
        // 変数定義
        //============
        Boolean result = true;
        //============
        // 総合処理
        //============
        for (Item single : TripState.results) {
            // The route counts as best unless some result is strictly smaller on the chosen
            // measure: type 1 arrival time as a long, type 2 fare as a double, type 3 transfer
            // count as an int. The route itself is in the list but is never smaller than itself,
            // and ties still count as best. With fares 4, 3 and 3, both 3-fare routes are best; an
            // unknown type leaves true.
            if (type == 1) {
                if (Long.parseLong(single.arrivalTime) < Long.parseLong(route.arrivalTime)) {
                    result = false;
                    break;
                }
            } else if (type == 2) {
                if (Double.parseDouble(single.fare) < Double.parseDouble(route.fare)) {
                    result = false;
                    break;
                }
            } else if (type == 3) {
                if (Integer.parseInt(single.transferCount) < Integer.parseInt(route.transferCount)) {
                    result = false;
                    break;
                }
            }
        }
        //============
        // 戻り値
        //============
        return result;
    }

    // 種別に応じた日時標題を作成
    public static  String dateHeader(boolean shortForm) {
        //============
        // 変数定義
        //============
        String date = "";
        String time = "";
        //============
        // 日時
        //============
        if (TripState.searchTime != null) {
            // The FormatMD pattern is used for the short form and FormatYMD otherwise. With no
            // searchTime, date and time stay empty, but the search-type label is still returned.
            date = DateUtils.formatWithPattern(TripState.searchTime, TimetableRepository.getLocalizedName(shortForm ? "FormatMD" : "FormatYMD"));
            // Types 0 and 4 share the SearchTypeDep label and type 1 uses SearchTypeArr, each with
            // the time. Types 2 and 3 print only the date and their label, and any other type
            // gives an empty header.
            time = DateUtils.formatTime(TripState.searchTime);
        }
        //============
        // 戻り値
        //============
        return TripState.searchType == 1 ? StringUtils.format("%s %s %s", date, time, TimetableRepository.getLocalizedName("SearchTypeArr"))
                : TripState.searchType == 2 ? StringUtils.format("%s %s", date, TimetableRepository.getLocalizedName("SearchTypeFirst"))
                : TripState.searchType == 3 ? StringUtils.format("%s %s", date, TimetableRepository.getLocalizedName("SearchTypeLast"))
                : TripState.searchType == 0 || TripState.searchType == 4? StringUtils.format("%s %s %s", date, time, TimetableRepository.getLocalizedName("SearchTypeDep"))
                : "";
    }

    // 経路の概要を作成
    public static SpannableStringBuilder routeSummary(Item route, Boolean highlightBest) {
        //============
        // 変数定義
        //============
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // This is the spaced arrow " → " between departure and arrival times.
        String arrow = StringUtils.format("%s%s%s", " ", "→", " ");
        //============
        // 概要
        //============
        // 乗車時刻
        AndroidUtils.appendStyledText(builder, displayName(route.departureTime), 20, null);
        // 矢印
        AndroidUtils.appendStyledText(builder, arrow, 20, null);
        // 下車時刻
        Integer emphasisColor = highlightBest && isBest(route, 1)
                ? Color.parseColor("#FF6F00")
                : null;
        // The arrival time is orange only when no result arrives earlier (type 1). The elapsed
        // time after it is parsed from totalMinutes and throws on non-numeric text.
        AndroidUtils.appendStyledText(builder, displayName(route.arrivalTime), 20, emphasisColor);
        // 空白
        AndroidUtils.appendStyledText(builder, "  ", 20, null);
        // 経過時間
        AndroidUtils.appendStyledText(builder, StringUtils.format("(%s)", durationText(Integer.parseInt(route.totalMinutes))), 16, null);
        //============
        // 戻り値
        //============
        return builder;
    }

    // 現在選択されている経路を取得
    public static Item currentRoute() {
        // Requires TripState.cursor to be a valid index into TripState.results.
        return routeAt(TripState.cursor);
    }

    // （言語、現在の状況などに応じた）経過時間のテキストを作成
    private static String durationText(int duration) {
        //============
        // 変数定義
        //============
        String spacing = TripState.getSpacing();
        //============
        // 処理結果
        //============
        String elapsedHPart = StringUtils.format("%s%s%s",
                duration / 60
                , spacing, TimetableRepository.getLocalizedName("Hour"));
        // The hour part uses integer division and the minute part uses the remainder, each
        // followed by the spacing and a localized unit.
        String elapsedMPart = StringUtils.format("%s%s%s",
                duration % 60
                , spacing, TimetableRepository.getLocalizedName("Minute"));
        // 125 minutes gives the hour part "2" and the minute part "5" joined by the spacing. 45
        // gives only minutes and 120 only hours. 0 gives a minute part of 0.
        String result = duration / 60 == 0 ?
                elapsedMPart
                : duration % 60 == 0 ?
                elapsedHPart
                : StringUtils.format("%s%s%s",
                elapsedHPart
                , spacing, elapsedMPart);
        //============
        // 戻り値
        //============
        return result;
    }

    // 時刻文字列を表示用の時刻に変換
    public static String displayName(String timeText) {
        //============
        // 戻り値
        //============
        return DateUtils.formatTime(DateUtils.parseMinute(timeText));
    }

    // 運賃が0の区間の判定
    public static boolean isFreeSegment(JourneyLeg leg) {
        // The fare is compared as text, not as a number, so only the exact string "0" marks the
        // leg as free.
        return StringUtils.equalsText(leg.fare, "0");
    }

    // 運賃が0の区間の判定（指定された数字に基づく）
    public static boolean isFreeSegmentAt(Item route, int index) {
        //============
        // 戻り値
        //============
        return index < 0 || index > route.legs.size() - 1 ?
                false
                : isFreeSegment(route.legs.get(index));
    }

    // 路線コードが WL の区間の判定
    public static boolean isWaitingLine(JourneyLeg leg) {
        // Characters 2 and 3 of the line code are compared with "WL"; a code shorter than four
        // characters throws StringIndexOutOfBoundsException.
        return StringUtils.equalsText(leg.lineCode.substring(2, 4), "WL");
    }

    // 最後の区間の判定
    private static boolean isLastLeg(Item route, int index) {
        // Only the index equal to the final leg counts; an out-of-range index is not treated as
        // last.
        return index == route.legs.size() - 1;
    }

    // 路線コードが WL の区間の判定（指定された数字に基づく）
    public static boolean hasWaitingLineAt(Item route, int index) {
        // An out-of-range index returns false instead of throwing, so isTransferAhead can probe
        // index+1 and index+2 freely. isTransferAhead is true when the next leg is free, or, if
        // the next leg is WL, when that leg and the one after it are both free. For legs [metro,
        // free WL, free], it is true at index 0.
        return index < 0 || index > route.legs.size() - 1 ?
                false
                : isWaitingLine(route.legs.get(index));
    }

    // （指定された区間に続く）運賃が0の区間があるかの判定
    public static boolean isTransferAhead(Item route, int index) {
        //============
        // 戻り値
        //============
        return !isLastLeg(route, index) && (hasWaitingLineAt(route, index + 1) ?
                (isFreeSegmentAt(route, index + 1) && !isLastLeg(route, index + 1) && isFreeSegmentAt(route, index + 2))
                : isFreeSegmentAt(route, index + 1));
    }

    // 現在の経路の表題を作成
    public static String routeTitle() {
        //============
        // 変数定義
        //============
        Item route = RouteFormatter.currentRoute();
        // ルート
        String routeHeader = StringUtils.format("%s%s%s", TimetableRepository.getLocalizedName("Route"), TripState.getSpacing(), route.routeNo);
        // 日付け
        String date = DateUtils.formatWithPattern(DateUtils.parseMinute(route.departureTime), TimetableRepository.getLocalizedName("FormatMD"));
        //============
        // 戻り値
        //============
        return StringUtils.format("%s - %s", routeHeader, date);
    }

    // 現在の経路の2番目以降の区間の出発駅のリストを取得
    public static List<StopRecord> transferStations() {
        //============
        // 変数定義
        //============
        List<StopRecord> result = new ArrayList<>();
        //============
        // リスト
        //============
        Item route = currentRoute();
        // Starts at 1 so the origin is left out; a single-leg route gives an empty list.
        for (int i = 1; i < route.legs.size(); i++) {
            JourneyLeg leg = route.legs.get(i);
            result.add(TimetableRepository.findStationByName(leg.departureCode));
        }
        //============
        // 戻り値
        //============
        return result;
    }

    // 現在の経路を走行する駅情報のリストを取得
    public static List<StopRecord> routeStations() {
        //============
        // 変数定義
        //============
        List<StopRecord> result = new ArrayList<>();
        //============
        // リスト
        //============
        Item route = currentRoute();
        // Adds each leg's departure and intermediate stations, but only the last leg's arrival,
        // since earlier arrivals are not added and each is expected to reappear as the next leg's
        // departure. Legs A(x)B and B(y)C give A, x, B, y, C.
        for (int i = 0; i < route.legs.size(); i++) {
            JourneyLeg leg = route.legs.get(i);
            // セグメントの出発駅
            result.add(TimetableRepository.findStationByName(leg.departureCode));
            // セグメントの駅
            for (int j = 0; j < leg.intermediateCodes.size(); j++) {
                result.add(TimetableRepository.findStationByName(leg.intermediateCodes.get(j)));
            }
            // セグメントの到着駅
            if (i == route.legs.size() - 1) {
               result.add(TimetableRepository.findStationByName(leg.arrivalCode));
            }
        }
        //============
        // 戻り値
        //============
        return result;
    }

    // 経路の名前を作成
    private static String routeHeader() {
        // Requires TripState.departure and TripState.arrival to be set; both names are looked up
        // by station code.
        return StringUtils.format("%s%s%s", StationNames.getNameByCode(TripState.departure.code), "→", StationNames.getNameByCode(TripState.arrival.code));
    }

    // 経路を共有するための表題を作成
    public static String shareTitle() {
        return StringUtils.format("[MetroMan]%s", routeHeader());
    }

    // 共有するためにテキストを作成
    public static String shareText() {
        //============
        // 変数定義
        //============
        List<String> input = new ArrayList<>();
        //============
        // 名称
        //============
        input.add("MetroMan");
        //============
        // テキスト
        //============
        Item route = currentRoute();
        // The share text lists the app name and the first departure date, then one block per leg.
        // Each block has a ■ station line, a time-range line, and a line-name line, with the
        // direction in parentheses when it is non-empty.
        input.add(DateUtils.formatWithPattern(DateUtils.parseMinute(route.departureTime), TimetableRepository.getLocalizedName("FormatYMD")));
        for (int i = 0; i < route.legs.size(); i++) {
            JourneyLeg leg = route.legs.get(i);
            input.add(StringUtils.format("■%s", StationNames.getNameByCode(leg.departureCode)));
            input.add(StringUtils.format("↓ %s--%s", displayName(leg.departureTime), displayName(leg.arrivalTime)));
            input.add(StringUtils.isEmpty(StationNames.getNameByCode(leg.directionCode))
                    ? StringUtils.format("↓ %s", StationNames.getNameByCode(leg.lineCode))
                    : StringUtils.format("↓ %s(%s)", StationNames.getNameByCode(leg.lineCode),
                            StationNames.getNameByCode(leg.directionCode)
            ));
        }
        // The closing station comes from TripState.arrival, not from the last leg's arrival code.
        input.add(StringUtils.format("■%s", StationNames.getNameByCode(TripState.arrival.code)));
        input.add("---");
        // With highlightBest false, isBest is not called, and toString drops all styling from the
        // summary.
        input.add(routeSummary(route, false).toString());
        //============
        // 戻り値
        //============
        return StringUtils.join(input, "\n");
    }

    // 検索条件のキー値を作成
    private static String buildCacheKey() {
        //============
        // キー値
        //============
        String cityCode = TimetableRepository.defaultCity.code;
        // The key joins city code, search minute, departure code, arrival code and search-option
        // code, then upper-cases the whole string.
        String searchTime = DateUtils.formatMinute(TripState.searchTime);
        String departureCode = TripState.departure.code;
        String arrivalCode = TripState.arrival.code;
        String searchOptionCode = "V001";
        // Types 0 and 4 share V001 for option 0 and V002 otherwise. Types 1 to 3 map option 0 to a
        // code ending in 1 and any other option to one ending in 2; for example, type 2 with
        // option 5 gives V022. Any other type adds no option code.
        if (TripState.searchType == 0) {
            if (TripState.searchOption != 0) {
                searchOptionCode = "V002";
            }
        } else if (TripState.searchType == 1) {
            searchOptionCode = TripState.searchOption == 0 ? "V011" : "V012";
        } else if (TripState.searchType == 2) {
            searchOptionCode = TripState.searchOption == 0 ? "V021" : "V022";
        } else if (TripState.searchType == 3) {
            searchOptionCode = TripState.searchOption == 0 ? "V031" : "V032";
        } else if (TripState.searchType == 4) {
            if (TripState.searchOption != 0) {
                searchOptionCode = "V002";
            }
        } else {
            searchOptionCode = "";
        }
        return StringUtils.format("%s%s%s%s%s", cityCode, searchTime, departureCode, arrivalCode, searchOptionCode).toUpperCase();
    }

    // 選択中の経路が一覧の最初かどうか
    public static boolean isFirstResult() {
        return TripState.cursor == 0;
    }

    // 選択中の経路が一覧の最後かどうか
    public static boolean isLastResult() {
        // With an empty result list, this is true only when the cursor is -1.
        return TripState.cursor == TripState.results.size() - 1;
    }

    // 経路を検索して一覧を取得
    public static List<Item> loadRoutes() {
        // History and search state are saved before the timetable loads. buildCacheKey must run
        // after the state is set so that loadRecord picks up the matching record. forwardSearch
        // then decides which planner is used.
        AppSettings.addHistory(TripState.departure.code);
        AppSettings.addHistory(TripState.arrival.code);
        AppSettings.captureSearchState();
        TimetableRepository.loadTimetable();
        // The key is built only now, after the search state is captured, so it reflects the
        // current city, time, endpoints and option.
        ServiceState.loadRecord(buildCacheKey());
        return ServiceState.forwardSearch ? new RoutePlanner().plan() : new JourneyPlanner().planJourneys();
    }
}

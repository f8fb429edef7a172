/*
 * Shows one route result as a vertical list: a header with result navigation and a summary, then
 * for each journey leg a station row, a line row and zero or more stop rows, then the final
 * station and a footer. The row kind for a position is found by walking the legs with a running
 * position counter. getItemViewType and onBindViewHolder repeat the same walk, so they must stay
 * in step with getItemCount. Each leg's stopCount string sets how many stop rows it adds, and the
 * line row shows an open or a close toggle depending on whether it is "0". Clickable views all
 * share the RouteFragment as listener, with leg indexes or station codes set as view tags.
 */
package com.jalvovia.metroman.timetable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.metroman.route.RouteFragment;
import com.jalvovia.sitongbada.R;

import app.timetable.Item;
import app.timetable.JourneyLeg;
import app.timetable.TimetableRepository;
import app.util.StringUtils;

/**
 * Row view types: 1 header, 2 first station, 3 last station, 4 transfer station, 5 line, 6 stop, 7
 * footer; StationHolder.bind takes 2, 3 or 4 as its mode.
 */
public class RouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The result being shown; its legs list and each leg's stopCount decide how many rows there
     * are and what each one is.
     */
    private Item route;
    /**
     * Passed to setOnClickListener for header buttons, station rows and stop toggles, so it serves
     * as the View.OnClickListener for every clickable view.
     */
    private RouteFragment listener;

    public RouteAdapter(RouteFragment listener, Item route) {
        this.listener = listener;
        this.route = route;
    }

    // Header, last station and footer, plus per leg its boarding station, line and stop rows.
    @Override
    public int getItemCount() {
        // Starts from the header and last-station rows; the footer is added after the legs.
        int count = 1 + 1;
        for (int r = 0; r < route.legs.size(); r++) {
            JourneyLeg line = route.legs.get(r);
            // Integer.parseInt throws NumberFormatException if stopCount is not a decimal integer;
            // the value is the number of stop rows shown for the leg, which the line row treats as
            // collapsed when it is "0".
            count += 1 + Integer.parseInt(line.stopCount) + 1;
        }
        return count + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The fixed rows are tested first, so positions 0, 1 and the last two never reach the leg
        // walk.
        if (position == 0) {
            return 1;
        } else if (position == getItemCount() - 1) {
            return 7;
        } else if (position == 1) {
            return 2;
        } else if (position == getItemCount() - 2) {
            return 3;
        }
        // At the top of each pass number is the position of leg r's station row; for leg 0 that is
        // 1, already answered above, so the first pass can only match a line or stop row.
        int number = 1;
        for (int r = 0; r < route.legs.size(); r++) {
            if (position <= number) {
                return 4;
            } else {
                number++;
                if (position <= number) {
                    return 5;
                } else {
                    int i = Integer.parseInt(route.legs.get(r).stopCount);
                    if (position <= number + i) {
                        return 6;
                    }
                    number += i + 1;
                }
            }
        }
        // Reached only for a position that no leg covers; onCreateViewHolder turns this into a
        // footer.
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Must match getItemViewType position for position, because each branch casts holder to
        // the class created for that type; a mismatch throws ClassCastException.
        if (position == 0) {
            ((HeaderHolder)holder).bind();
        } else if (position == getItemCount() - 1) {
            ((FooterHolder)holder).bind();
        } else if (position == 1) {
            ((StationHolder)holder).bind(2, 0);
        } else if (position == getItemCount() - 2) {
            ((StationHolder)holder).bind(3, route.legs.size() - 1);
        } else {
            // Same walk as getItemViewType; r is the leg index handed to each holder.
            int number = 1;
            for (int r = 0; r < route.legs.size(); r++) {
                if (position <= number) {
                    ((StationHolder)holder).bind(4, r);
                    return;
                }
                number++;
                if (position <= number) {
                    ((LineHolder)holder).bind(r);
                    return;
                }
                int i = Integer.parseInt(route.legs.get(r).stopCount);
                // position - number - 1 is the stop's index within the leg: in the example,
                // position 3 with number 2 gives stop 0.
                if (position <= number + i) {
                    ((StopHolder)holder).bind(r, position - number - 1);
                    return;
                }
                number += i + 1;
            }
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 2, 3 and 4 share one station layout and StationHolder.bind switches content by
        // mode; any other value, including -1, gets the footer layout.
        if (viewType == 1) {
            View NewView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_route_header, parent, false);
            return new HeaderHolder(NewView);
        } else if ((viewType == 2) || (viewType == 3) || (viewType == 4)) {
            View NewView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_route_station, parent, false);
            return new StationHolder(NewView);
        } else if (viewType == 5) {
            View NewView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_route_line, parent, false);
            return new LineHolder(NewView);
        } else if (viewType == 6) {
            View NewView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_route_stop, parent, false);
            return new StopHolder(NewView);
        } else {
            View NewView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_route_footer, parent, false);
            return new FooterHolder(NewView);
        }
    }

    /**
     * Top row with previous and next result arrows, the route summary, the transfer text and two
     * more buttons.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {

        private ImageView PrevButton;
        private ImageView NextButton;
        private TextView Time;
        private TextView Cost;
        private ImageView MetroButton;
        private ImageView MapButton;

        HeaderHolder(View rowView) {
            super(rowView);

            PrevButton = rowView.findViewById(R.id.route_header_prev);
            NextButton = rowView.findViewById(R.id.route_header_next);
            Time = rowView.findViewById(R.id.route_header_time);
            Cost = rowView.findViewById(R.id.route_header_cost);
            MetroButton = rowView.findViewById(R.id.route_header_metro);
            MapButton = rowView.findViewById(R.id.route_header_map);
        }

        /**
         * INVISIBLE rather than GONE keeps each arrow's space, so the row's layout does not shift
         * between first, middle and last results.
         */
        private void bind() {
            PrevButton.setOnClickListener(listener);
            PrevButton.setVisibility(RouteFormatter.isFirstResult() ? View.INVISIBLE : View.VISIBLE);

            NextButton.setOnClickListener(listener);
            NextButton.setVisibility(RouteFormatter.isLastResult() ? View.INVISIBLE : View.VISIBLE);

            Time.setText(RouteFormatter.routeSummary(route, false));

            Cost.setText(RouteFormatter.transferText(route, false));

            MetroButton.setOnClickListener(listener);

            MapButton.setOnClickListener(listener);
        }
    }

    /**
     * Station row: time texts above, at and below the station, line color bars above and below its
     * marker, a station or transfer marker, and a fare marker.
     */
    private class StationHolder extends RecyclerView.ViewHolder {

        private TextView TimeUp;
        private TextView Time;
        private TextView TimeDown;
        private TextView LineUp;
        private TextView LineDown;
        private ImageView LineStation;
        private ImageView LineTransfer;
        private RelativeLayout InfoLayout;
        private TextView Info;
        private TextView Fare;

        StationHolder(View rowView) {
            super(rowView);

            TimeUp = rowView.findViewById(R.id.route_station_time_up);
            Time = rowView.findViewById(R.id.route_station_time);
            TimeDown = rowView.findViewById(R.id.route_station_time_down);
            LineUp = rowView.findViewById(R.id.route_station_line_up);
            LineDown = rowView.findViewById(R.id.route_station_line_down);
            LineStation = rowView.findViewById(R.id.route_station_line_station);
            LineTransfer = rowView.findViewById(R.id.route_station_line_transfer);
            InfoLayout = rowView.findViewById(R.id.route_station_layout_info);
            Info = rowView.findViewById(R.id.route_station_info);
            Fare = rowView.findViewById(R.id.route_station_fare);
        }

        // mode 2: first station, 3: last station, 4: transfer station
        private void bind(int mode, int position) {
            // position is a leg index: 0 for the first station, the last leg for the final
            // station, and leg r (never 0 here) for the station where leg r begins.
            JourneyLeg line = route.legs.get(position);
            if (mode == 2) {
                // Departure end: one time in the middle, no bar above the marker and the leg's
                // color below.
                TimeUp.setText("");
                Time.setText(RouteFormatter.displayName(line.departureTime));
                TimeDown.setText("");
                LineUp.setVisibility(View.INVISIBLE);
                LineDown.setVisibility(View.VISIBLE);
                LineDown.setBackgroundColor(RouteFormatter.lineColor(line.lineCode));
                LineStation.setVisibility(View.VISIBLE);
                LineTransfer.setVisibility(View.INVISIBLE);
                Info.setText(StationNames.getNameByCode(line.departureCode));
                InfoLayout.setTag(line.departureCode);
                InfoLayout.setOnClickListener(listener);
            } else if (mode == 3) {
                // Arrival end mirrors the departure case: the leg's color above and no bar below.
                TimeUp.setText("");
                Time.setText(RouteFormatter.displayName(line.arrivalTime));
                TimeDown.setText("");
                LineUp.setVisibility(View.VISIBLE);
                LineUp.setBackgroundColor(RouteFormatter.lineColor(line.lineCode));
                LineDown.setVisibility(View.INVISIBLE);
                LineStation.setVisibility(View.VISIBLE);
                LineTransfer.setVisibility(View.INVISIBLE);
                Info.setText(StationNames.getNameByCode(line.arrivalCode));
                InfoLayout.setTag(line.arrivalCode);
                InfoLayout.setOnClickListener(listener);
            } else if (mode == 4) {
                // Transfer: the previous leg's arrival time and color above, this leg's departure
                // time and color below; position - 1 needs position >= 1, which the leg walk
                // guarantees.
                TimeUp.setText(RouteFormatter.displayName(route.legs.get(position - 1).arrivalTime));
                Time.setText("");
                TimeDown.setText(RouteFormatter.displayName(line.departureTime));
                LineUp.setVisibility(View.VISIBLE);
                LineUp.setBackgroundColor(RouteFormatter.lineColor(route.legs.get(position - 1).lineCode));
                LineDown.setVisibility(View.VISIBLE);
                LineDown.setBackgroundColor(RouteFormatter.lineColor(line.lineCode));
                LineStation.setVisibility(View.INVISIBLE);
                LineTransfer.setVisibility(View.VISIBLE);
                Info.setText(StationNames.getNameByCode(line.departureCode));
                InfoLayout.setTag(line.departureCode);
                InfoLayout.setOnClickListener(listener);
                // Fare marker: with no waiting line at this leg it follows isFreeSegmentAt; with a
                // waiting line and a free segment it follows isTransferAhead; every other case,
                // modes 2 and 3 included, falls through to INVISIBLE below.
                if (!RouteFormatter.hasWaitingLineAt(route, position)) {
                    Fare.setVisibility(RouteFormatter.isFreeSegmentAt(route, position) ? View.VISIBLE : View.INVISIBLE);
                    return;
                }
                if (RouteFormatter.isFreeSegmentAt(route, position)) {
                    Fare.setVisibility(RouteFormatter.isTransferAhead(route, position) ? View.VISIBLE : View.INVISIBLE);
                    return;
                }
            } else {
                // Unknown modes return before Fare is touched.
                return;
            }
            Fare.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Row for one leg's line, with its color bar, segment text, fare, fare connector markers and
     * the toggle for its stop rows.
     */
    private class LineHolder extends RecyclerView.ViewHolder {

        private ImageView TimeOpen;
        private ImageView TimeClose;
        private TextView TimeStop;
        private TextView LineName;
        private TextView LineInfo;
        private TextView FareLine;
        private ImageView FareUp;
        private ImageView FareDown;
        private TextView Fare;

        LineHolder(View rowView) {
            super(rowView);

            TimeOpen = rowView.findViewById(R.id.route_line_time_open);
            TimeClose = rowView.findViewById(R.id.route_line_time_close);
            TimeStop = rowView.findViewById(R.id.route_line_time_stop);
            LineName = rowView.findViewById(R.id.route_line_line);
            LineInfo = rowView.findViewById(R.id.route_line_info);
            FareLine = rowView.findViewById(R.id.route_line_fare_line);
            FareUp = rowView.findViewById(R.id.route_line_fare_up);
            FareDown = rowView.findViewById(R.id.route_line_fare_down);
            Fare = rowView.findViewById(R.id.route_line_fare);
        }

        private void bind(int position) {
            JourneyLeg line = route.legs.get(position);
            // A leg with no intermediate stations has nothing to expand, so both toggles and the
            // stop count are hidden.
            if (line.intermediateCodes.size() == 0) {
                TimeOpen.setVisibility(View.INVISIBLE);
                TimeClose.setVisibility(View.INVISIBLE);
                TimeStop.setVisibility(View.INVISIBLE);
            } else {
                // stopCount "0" means the stops are collapsed, so the open toggle shows; any other
                // value shows the close toggle. Whichever toggle is shown gets the leg index as
                // its tag.
                if (line.stopCount.equals("0")) {
                    TimeOpen.setVisibility(View.VISIBLE);
                    TimeOpen.setTag(position);
                    TimeOpen.setOnClickListener(listener);
                    TimeClose.setVisibility(View.INVISIBLE);
                } else {
                    TimeOpen.setVisibility(View.INVISIBLE);
                    TimeClose.setVisibility(View.VISIBLE);
                    TimeClose.setTag(position);
                    TimeClose.setOnClickListener(listener);
                }
                TimeStop.setVisibility(View.VISIBLE);
                // The count includes the leg's arrival station, hence intermediateCodes.size() + 1.
                TimeStop.setText(StringUtils.format("%d%s", line.intermediateCodes.size() + 1, TimetableRepository.getLocalizedName("RouteStop")));
            }
            LineName.setBackgroundColor(RouteFormatter.lineColor(line.lineCode));
            LineInfo.setText(RouteFormatter.segmentDetail(line));
            // The fare text is set even when hidden; it joins the default city's currency symbol
            // with the leg's fare.
            Fare.setVisibility(RouteFormatter.isFreeSegment(line) ? View.INVISIBLE : View.VISIBLE);
            Fare.setText(StringUtils.format("%s%s", TimetableRepository.defaultCity.currencySymbol, line.fare));
            // Waiting line: the connector shows only when isTransferAhead holds, and the down
            // marker is never shown here.
            if (RouteFormatter.isWaitingLine(line)) {
                FareLine.setVisibility(RouteFormatter.isTransferAhead(route, position) ? View.VISIBLE : View.INVISIBLE);
                FareUp.setVisibility(RouteFormatter.isFreeSegment(line) ? View.INVISIBLE : View.VISIBLE);
                FareDown.setVisibility(View.INVISIBLE);
                return;
            }
            // Otherwise the connector always shows; the down marker goes here only while stops are
            // collapsed, because once they are expanded StopHolder draws it on the last stop row
            // under the same isTransferAhead test.
            FareLine.setVisibility(View.VISIBLE);
            FareUp.setVisibility(RouteFormatter.isFreeSegment(line) ? View.INVISIBLE : View.VISIBLE);
            if (line.stopCount.equals("0")) {
                FareDown.setVisibility(RouteFormatter.isTransferAhead(route, position) ? View.INVISIBLE : View.VISIBLE);
            } else {
                FareDown.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * One intermediate stop of a leg: its time, the leg's color bar, the station name and a fare
     * marker.
     */
    private class StopHolder extends RecyclerView.ViewHolder {

        private TextView Time;
        private TextView Line;
        private TextView Info;
        private ImageView FareDown;

        StopHolder(View rowView) {
            super(rowView);

            Time = rowView.findViewById(R.id.route_stop_time);
            Line = rowView.findViewById(R.id.route_stop_line);
            Info = rowView.findViewById(R.id.route_stop_info);
            FareDown = rowView.findViewById(R.id.route_stop_fare_down);
        }

        /**
         * item is the leg index; position is the stop index within that leg, and stopTimes must
         * have at least as many entries as intermediateCodes.
         */
        private void bind(int item, int position) {
            JourneyLeg line = route.legs.get(item);
            Time.setText(RouteFormatter.displayName(line.stopTimes.get(position)));
            Line.setBackgroundColor(RouteFormatter.lineColor(line.lineCode));
            Info.setText(StationNames.getNameByCode(line.intermediateCodes.get(position)));
            // Only the last intermediate stop can show the down marker, so it appears once at the
            // bottom of an expanded leg.
            if (position != line.intermediateCodes.size() - 1) {
                FareDown.setVisibility(View.INVISIBLE);
            } else {
                FareDown.setVisibility(RouteFormatter.isTransferAhead(route, item) ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Closing row with no bound data; bind sets nothing.
     */
    private class FooterHolder extends RecyclerView.ViewHolder {

        FooterHolder(View rowView) {
            super(rowView);
        }

        private void bind() {

        }
    }
}

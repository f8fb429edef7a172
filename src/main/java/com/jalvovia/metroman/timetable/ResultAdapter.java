/*
 * Shows route results from TripState as a list framed by a header row and a footer row. Nothing is
 * copied: the count and each bound row read the shared static results, and row p shows the route
 * that RouteFormatter.routeAt returns for p - 1. After TripState.results changes, the list updates
 * only once the adapter is notified.
 */
package com.jalvovia.metroman.timetable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.sitongbada.R;

import app.timetable.Item;

import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.metroman.settings.TripState;

public class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ResultAdapter() {

    }

    @Override
    public int getItemCount() {
        // Header and footer are always counted, and null results count as none, so an empty search
        // still shows both rows. Three results give 5 rows, with results at positions 1 to 3.
        int size = 2;
        if (TripState.results != null) {
            size += TripState.results.size();
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header and the last position is the footer. Every row between them is
        // a result, so with 2 rows position 1 is the footer, not a result.
        int viewType = 2;

        if (position == 0) {
            viewType = 1;

        } else if (position == getItemCount() - 1) {
            viewType = 3;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Reuses getItemViewType so that binding and view creation agree on which holder each
        // position received.
        int viewType = getItemViewType(position);

        if (viewType == 1) {
            ((HeaderHolder) holder).bind();

        } else if (viewType == 2) {
            ((ResultHolder) holder).bind(position - 1);

        } else if (viewType == 3) {
            ((FooterHolder) holder).bind();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder = null;
        if (type == 1) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_result_header, parent, false);
            holder = new HeaderHolder(header);

        } else if (type == 2) {
            View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_result, parent, false);
            holder = new ResultHolder(result);

        } else {
            // Any type other than 1 and 2 gets the footer layout.
            View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_result_footer, parent, false);
            holder = new FooterHolder(footer);
        }

        return holder;
    }

    /**
     * Header and footer layouts show no data, so their bind methods do nothing.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {

        private HeaderHolder(View view) {
            super(view);
        }

        private void bind() {
        }

    }

    private class ResultHolder extends RecyclerView.ViewHolder {

        private TextView number, time, cost, station;

        private ResultHolder(View view) {
            super(view);
            number = view.findViewById(R.id.result_number);
            time = view.findViewById(R.id.result_time);
            cost = view.findViewById(R.id.result_cost);
            station = view.findViewById(R.id.result_station);
        }

        /**
         * position is already shifted past the header, so 0 is the first result.
         */
        private void bind(int position) {
            Item item = RouteFormatter.routeAt(position);
            number.setText(item.routeNo);
            time.setText(RouteFormatter.routeSummary(item, true));
            cost.setText(RouteFormatter.transferText(item, true));
            station.setText(RouteFormatter.routeStopsText(item));
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {

        private FooterHolder(View root) {
            super(root);
        }

        private void bind() {
        }

    }
}

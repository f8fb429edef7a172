/*
 * Shows one row per legacy city code from AppSettings, with that city's logo and its localized
 * name. Rows are read straight from the static array on every count and bind, so the adapter keeps
 * no state of its own, and every row uses the list_plan layout.
 */
package com.jalvovia.metroman.timetable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.sitongbada.R;

import com.jalvovia.metroman.route2.CityLogos;
import com.jalvovia.metroman.settings.AppSettings;

public class PlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public PlanAdapter() {
    }

    @Override
    public int getItemCount() {
        // The count follows the array length, and position i binds cityCodesLegacy[i].
        return AppSettings.cityCodesLegacy.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Single row type, which onCreateViewHolder does not read.
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((PlanHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_plan, parent, false);
        return new PlanHolder(view);
    }

    private class PlanHolder extends RecyclerView.ViewHolder {

        private ImageView logo;
        private TextView name;

        private PlanHolder(View view) {
            super(view);
            logo = view.findViewById(R.id.plan_logo);
            name = view.findViewById(R.id.plan_name);
        }

        private void bind(int position) {
            String city = AppSettings.cityCodesLegacy[position];
            logo.setImageResource(CityLogos.cityLogoRes(city));
            // The displayed name comes from localizing the raw code itself.
            name.setText(AppSettings.localize(city));
        }

    }
}

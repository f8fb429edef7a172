/*
 * Shows a RecyclerView list of cities, one row each, with a logo, a name, detail text and
 * Download, Open and Update buttons. The constructor builds the list once. It reads the lines of a
 * message, or falls back to the configured city codes when the message yields no city, and it
 * stores on each city the latest map version that MapFiles reports for its code. Binding only
 * reads these stored items, so button visibility reflects the map versions found when the adapter
 * was built.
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

import com.jalvovia.metroman.model.CityItem;
import com.jalvovia.metroman.route2.CityLogos;
import com.jalvovia.metroman.settings.AppSettings;
import com.jalvovia.metroman.settings.MapFiles;
import app.timetable.TimetableRepository;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filled only in the constructor, and the index into this list is the adapter position used by
     * getCity and bind.
     */
    private List<CityItem> cities = new ArrayList<>();

    public CityAdapter(String msg) {
        // Each non-empty line of the trimmed message becomes one city and blank lines are skipped,
        // so a null, empty or all-blank message yields no city and drops into the fallback below.
        if (!StringUtils.isEmpty(msg)) {
            for (String item : StringUtils.splitLines(msg.trim())) {
                if (!StringUtils.isEmpty(item)) {
                    cities.add(new CityItem(item));
                }
            }
        }
        // Fallback: one city per configured code. Both branches set mapVersion, and parsed cities
        // take it from their own code.
        if (cities.isEmpty()) {
            for (String code : AppSettings.cityCodes) {
                CityItem city = new CityItem();
                city.code = code;
                city.mapVersion = MapFiles.getLatestMapVersion(code);
                cities.add(city);
            }

        } else {
            for (CityItem city : cities) {
                city.mapVersion = MapFiles.getLatestMapVersion(city.code);
            }
        }
    }

    /**
     * Returns null instead of throwing for an out-of-range index such as -1 or size(), so callers
     * must check the result.
     */
    public CityItem getCity(int index) {
        if (index >= 0 && index < cities.size()) {
            return cities.get(index);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, and onCreateViewHolder ignores the type, so this constant
        // only has to stay the same for every position.
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CityHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_city, parent, false);
        return new CityHolder(view);
    }

    private class CityHolder extends RecyclerView.ViewHolder {

        private ImageView logo;
        private TextView name, info, downloadButton, openButton, updateButton;

        private CityHolder(View root) {
            super(root);
            logo = root.findViewById(R.id.city_logo);
            name = root.findViewById(R.id.city_name);
            info = root.findViewById(R.id.city_info);
            openButton = root.findViewById(R.id.city_open);
            downloadButton = root.findViewById(R.id.city_download);
            updateButton = root.findViewById(R.id.city_update);
        }

        private void bind(int position) {
            CityItem city = cities.get(position);
            logo.setImageResource(CityLogos.cityLogoRes(city.code));
            name.setText(city.getDisplayName());
            info.setText(city.getDetailText());

            downloadButton.setText(TimetableRepository.getLocalizedName("Download"));
            // INVISIBLE rather than GONE keeps a hidden button's space, so rows keep the same
            // layout whichever buttons a city shows.
            downloadButton.setVisibility(city.isDownloadable() ? View.VISIBLE : View.INVISIBLE);

            openButton.setText(TimetableRepository.getLocalizedName("Open"));
            openButton.setVisibility(city.isCurrent() ? View.VISIBLE : View.INVISIBLE);

            updateButton.setText(TimetableRepository.getLocalizedName("Update"));
            updateButton.setVisibility(city.isOutdated() ? View.VISIBLE : View.INVISIBLE);
        }

    }
}

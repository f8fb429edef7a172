/*
 * Builds a station's detail screen as one flat RecyclerView list. It holds a header, an optional
 * station-info section, a timetable section with each line followed by its ways, a nearby section
 * with a title and four fixed rows, and a footer. getItemCount, getItemViewType, onBindViewHolder
 * and onItemClick each recompute the same position-to-row mapping from countInfoRows, sections and
 * stops instead of storing it, so any change to the row order must be made in all four. Row clicks
 * arrive through onItemClick and are handed to the owning StationInfoFragment, which pushes text,
 * timetable or map pages or opens URLs.
 */
package com.jalvovia.metroman.timetable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.sitongbada.R;

import app.timetable.FareRecord;
import app.timetable.FeedRecord;
import app.timetable.LineRecord;
import app.timetable.RouteRecord;
import app.timetable.StopRecord;
import app.timetable.TimetableRepository;
import app.util.AndroidUtils;
import app.util.StringUtils;
import com.jalvovia.metroman.route2.NearbyPlaces;
import com.jalvovia.metroman.route2.RouteFormatter;
import com.jalvovia.metroman.route2.RouteTimetable;
import com.jalvovia.metroman.settings.StationNames;
import com.jalvovia.metroman.map.StationMapFragment;
import com.jalvovia.metroman.stations.InfoTextFragment;
import com.jalvovia.metroman.stations.StationInfoFragment;
import com.jalvovia.metroman.stations.TimetableFragment;

import java.util.ArrayList;
import java.util.List;

public class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerItemClickListener.OnItemClickListener {

    /**
     * The owning fragment pushes pages for row clicks and receives the header button clicks.
     */
    private StationInfoFragment listener;

    private StopRecord station;
    private FareRecord info;
    /**
     * Parallel lists filled by RouteTimetable.findLinesFor in the constructor: stops.get(i) holds
     * the ways shown under sections.get(i), so stops needs an entry for every section.
     */
    private List<LineRecord> sections = new ArrayList<>();
    private List<List<RouteRecord>> stops = new ArrayList<>();

    public InfoAdapter(StationInfoFragment fragment, StopRecord stop, FareRecord info) {
        listener = fragment;
        station = stop;
        this.info = info;
        RouteTimetable.findLinesFor(station, sections, stops);
    }

    /**
     * An exit row or a facility row shows when its text or its URL is set, and the floor row only
     * with a URL, so the result is 0 to 3.
     */
    private int countInfoRows() {
        int count = 0;

        if (!StringUtils.isEmpty(info.exitText) || !StringUtils.isEmpty(info.exitUrl)) {
            count++;
        }

        if (!StringUtils.isEmpty(info.facilityText) || !StringUtils.isEmpty(info.facilityUrl)) {
            count++;
        }

        if (!StringUtils.isEmpty(info.floorMapUrl)) {
            count++;
        }

        return count;
    }

    /**
     * Must test the same conditions in the same order as countInfoRows, because info row k is
     * labelled by element k here and is identified on click by that label.
     */
    private List<String> buildLabels() {
        List<String> labels = new ArrayList<>();

        if (!StringUtils.isEmpty(info.exitText) || !StringUtils.isEmpty(info.exitUrl)) {
            labels.add(TimetableRepository.getLocalizedName("InfoExit"));
        }

        if (!StringUtils.isEmpty(info.facilityText) || !StringUtils.isEmpty(info.facilityUrl)) {
            labels.add(TimetableRepository.getLocalizedName("InfoFacility"));
        }

        if (!StringUtils.isEmpty(info.floorMapUrl)) {
            labels.add(TimetableRepository.getLocalizedName("InfoFloor"));
        }

        return labels;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The first and last positions carry no click action.
        if (position == 0 || position == getItemCount() - 1) {
            // header or footer
            return;
        }

        // The last six positions are always the nearby title, four nearby rows and the footer.
        // With a count of 15, position 9 is the title and positions 10 to 13 open the station map
        // with categories 0 to 3.
        if (position >= getItemCount() - 6) {
            int index = position - (getItemCount() - 6);
            if (index == 0) {
                // nearby section header
                return;
            }

            listener.pushFragment(StationMapFragment.newInstance(station.code, index - 1));
            return;
        }

        // n is the offset below the header. With info rows, n 0 is their title and 1 to m are the
        // rows, after which n is shifted so the timetable title lands on 0, just as when there are
        // no info rows.
        int n = position - 1;
        int m = countInfoRows();
        if (m > 0) {
            // station info section
            if (n == 0) {
                // section header
                return;
            } else if (n <= m) {
                // The clicked row is matched to its action by comparing its localized label text.
                String item = buildLabels().get(n - 1);
                if (StringUtils.equalsText(item, TimetableRepository.getLocalizedName("InfoExit"))) {
                    // A non-empty exit text opens a text page; otherwise the exit URL, when
                    // present, is opened.
                    if (StringUtils.isEmpty(info.exitText)) {
                        if (!StringUtils.isEmpty(info.exitUrl)) {
                            AndroidUtils.openUrl(listener.getActivity(), info.exitUrl);
                        }

                    } else {
                        listener.pushFragment(InfoTextFragment.newInstanceForText(station.code, info.exitText));
                    }

                } else if (StringUtils.equalsText(item, TimetableRepository.getLocalizedName("InfoFacility"))) {
                    // Same rule as the exit row: a non-empty text opens a text page, and the URL
                    // is used only when the text is empty.
                    if (StringUtils.isEmpty(info.facilityText)) {
                        if (!StringUtils.isEmpty(info.facilityUrl)) {
                            AndroidUtils.openUrl(listener.getActivity(), info.facilityUrl);
                        }

                    } else {
                        listener.pushFragment(InfoTextFragment.newInstanceForText(station.code, info.facilityText));
                    }

                } else if (StringUtils.equalsText(item, TimetableRepository.getLocalizedName("InfoFloor"))) {
                    if (!StringUtils.isEmpty(info.floorMapUrl)) {
                        AndroidUtils.openUrl(listener.getActivity(), info.floorMapUrl);
                    }
                }
                return;
            }

            // Skips the info title and its m rows. For example, m 2 and n 3 give 0, the timetable
            // title.
            n = n - m - 1;
        }

        if (n == 0) {
            // timetable section header
            return;
        }

        // j counts line and way rows from 1 in display order. One line with ways A and B gives 1
        // for the line, 2 for A and 3 for B. A line row has no click action.
        int j = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (++j == n) {
                // line row
                break;
            }

            // found carries the match out of the inner loop, because the break there only leaves
            // the way loop.
            boolean found = false;
            for (RouteRecord item : stops.get(i)) {
                if (++j == n) {
                    // way row
                    listener.pushFragment(TimetableFragment.newInstanceForTimetable(0, station.code, item.id));
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView mainTitle, subTitle;
        private Button metroButton, mapButton;

        private HeaderHolder(View root) {
            super(root);
            mainTitle = root.findViewById(R.id.info_header_main);
            subTitle = root.findViewById(R.id.info_header_sub);
            metroButton = root.findViewById(R.id.info_header_metro);
            mapButton = root.findViewById(R.id.info_header_map);
        }

        /**
         * Name and alias are both looked up by the station's label. Both buttons report to the
         * same fragment listener, which has to tell them apart by the clicked view.
         */
        private void bind() {
            mainTitle.setText(StationNames.getNameByCode(station.label));
            subTitle.setText(StationNames.getAliasByCode(station.label));

            metroButton.setText(TimetableRepository.getLocalizedName("Metro"));
            metroButton.setOnClickListener(listener);

            mapButton.setText(TimetableRepository.getLocalizedName("Map"));
            mapButton.setOnClickListener(listener);
        }

    }

    private class FooterHolder extends RecyclerView.ViewHolder {

        private FooterHolder(View root) {
            super(root);
        }

        private void bind() {

        }

    }

    private class SectionHolder extends RecyclerView.ViewHolder {

        private TextView text;

        private SectionHolder(View root) {
            super(root);
            text = root.findViewById(R.id.info_section);
        }

        /**
         * Index 0 titles the info section, 1 the timetable and 2 the nearby section, matching the
         * values the binding passes. Other values set no text.
         */
        private void bind(int section) {
            if (section == 0) {
                text.setText(TimetableRepository.getLocalizedName("InfoStation"));

            } else if (section == 1) {
                text.setText(TimetableRepository.getLocalizedName("Timetable"));

            } else if (section == 2) {
                text.setText(TimetableRepository.getLocalizedName("Nearby"));
            }
        }
    }

    private class StationHolder extends RecyclerView.ViewHolder {

        private TextView text;

        private StationHolder(View root) {
            super(root);
            text = root.findViewById(R.id.info_station);
        }

        /**
         * position is the index within the info section, 0 to 2, into labels rebuilt on every
         * bind.
         */
        private void bind(int position) {
            List<String> stations = buildLabels();
            text.setText(stations.get(position));
        }

    }

    private class LineHolder extends RecyclerView.ViewHolder {

        private TextView color, name;

        private LineHolder(View root) {
            super(root);
            color = root.findViewById(R.id.info_line_color);
            name = root.findViewById(R.id.info_line);
        }

        private void bind(LineRecord section) {
            // The colour comes from the code of the feed record found for the line id, while the
            // name is looked up by the id itself.
            FeedRecord csv = TimetableRepository.getUnoOfLine(section.id);
            color.setBackgroundColor(RouteFormatter.lineColor(csv.code));
            name.setText(StationNames.getLineName(section.id));
        }

    }

    private class WayHolder extends RecyclerView.ViewHolder {

        private TextView line, timetable;

        private WayHolder(View root) {
            super(root);
            line = root.findViewById(R.id.info_way);
            timetable = root.findViewById(R.id.info_way_timetable);
        }

        private void bind(RouteRecord way) {
            line.setText(StationNames.getWayName(way.id));
            // The schedule text depends on both this station and the way.
            timetable.setText(RouteTimetable.describeSchedule(station, way));
        }

    }

    private class NearbyHolder extends RecyclerView.ViewHolder {

        private TextView text;

        private NearbyHolder(View root) {
            super(root);
            text = root.findViewById(R.id.info_nearby);
        }

        private void bind(int position) {
            // position is 0 to 3, one per nearby row, and matches the category index passed to the
            // map on click.
            text.setText(NearbyPlaces.categoryLabel(position));
        }

    }

    /**
     * Example: 2 info rows, 1 line with 3 ways gives (2+2)+1+1+3+1+4+1 = 15.
     */
    @Override
    public int getItemCount() {
        int m = 0;
        // m starts as the header alone, or as the header, the info title and n info rows when info
        // rows exist.
        int n = countInfoRows();
        if (n > 0) {
            m = n + 2;
        } else {
            m = 1;
        }
        // The timetable title is always present, followed by one row per line and one per way.
        m += 1;
        m += sections.size();

        for (List<RouteRecord> item : stops) {
            m += item.size();
        }
        // The nearby title, four nearby rows and the footer. These six rows are what the
        // getItemCount() - 6 checks elsewhere rely on.
        m += 1;
        m += 4;
        m += 1;
        return m;
    }

    /**
     * Types are 1 header, 2 section title, 3 info row, 4 line, 5 way, 6 nearby row and 7 footer,
     * and onCreateViewHolder inflates one layout per type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // header
            return 1;

        } else if (position == getItemCount() - 1) {
            // footer
            return 7;

        }

        // The same six-row tail as onItemClick: the nearby title uses type 2 and the four rows use
        // type 6.
        if (position >= getItemCount() - 6) {
            position = position - (getItemCount() - 6);
            if (position == 0) {
                // nearby section header
                return 2;
            }
            // nearby
            return 6;
        }

        int n = position - 1;
        int m = countInfoRows();
        // positions matching no row fall back to the footer type
        int key = 7;
        if (m > 0) {
            // station info section
            if (n == 0) {
                // section header
                return 2;
            } else if (n <= m) {
                // station
                key = 3;
            }

            // For an info row, n turns negative here, so neither the title test nor the row loop
            // below can match, and key stays 3.
            n = n - m - 1;
        }

        if (n == 0) {
            // timetable section header
            return 2;
        }

        // Rows are counted as in onItemClick. The inner break only ends the way loop, but j then
        // runs past n, so later lines cannot overwrite key.
        int j = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (++j == n) {
                // line row
                key = 4;
                break;
            }

            for (RouteRecord item : stops.get(i)) {
                if (++j == n) {
                    // way row
                    key = 5;
                    break;
                }
            }
        }

        return key;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // header
            ((HeaderHolder) holder).bind();
            return;

        } else if (position == getItemCount() - 1) {
            // footer
            ((FooterHolder) holder).bind();
            return;

        }

        // Nearby offsets 1 to 4 bind categories 0 to 3, and offset 0 is the nearby title.
        if (position >= getItemCount() - 6) {
            position = position - (getItemCount() - 6);
            if (position == 0) {
                // nearby section header
                ((SectionHolder) holder).bind(2);
                return;
            }
            // nearby
            ((NearbyHolder) holder).bind(position - 1);
            return;
        }

        // Same walk as getItemViewType, so each holder cast here matches the type that created it.
        int n = position - 1;
        int m = countInfoRows();
        if (m > 0) {
            // station info section
            if (n == 0) {
                // section header
                ((SectionHolder) holder).bind(0);
                return;
            } else if (n <= m) {
                // station
                ((StationHolder) holder).bind(n - 1);
                return;
            }

            n = n - m - 1;
        }

        if (n == 0) {
            // timetable section header
            ((SectionHolder) holder).bind(1);
            return;
        }

        int j = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (++j == n) {
                // line row
                ((LineHolder) holder).bind(sections.get(i));
                return;
            }

            for (RouteRecord item : stops.get(i)) {
                if (++j == n) {
                    // way row
                    ((WayHolder) holder).bind(item);
                    return;
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Any type outside 1 to 6, including 7, gets the footer layout, which matches the fallback
        // key in getItemViewType.
        RecyclerView.ViewHolder holder = null;
        if (type == 1) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_info_header, parent, false);
            holder = new HeaderHolder(header);

        } else if (type == 2) {
            View section = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_info_section, parent, false);
            holder = new SectionHolder(section);

        } else if (type == 3) {
            View station = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_info_station, parent, false);
            holder = new StationHolder(station);

        } else if (type == 4) {
            View line = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_info_line, parent, false);
            holder = new LineHolder(line);

        } else if (type == 5) {
            View way = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_info_way, parent, false);
            holder = new WayHolder(way);

        } else if (type == 6) {
            View nearby = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_info_nearby, parent, false);
            holder = new NearbyHolder(nearby);

        } else {
            View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_info_footer, parent, false);
            holder = new FooterHolder(footer);
        }

        return holder;
    }

}

/*
 * Shows a station timetable in a RecyclerView as hour headers, each followed by rows of up to six
 * minute entries, read from the indexTitles and groups of the given TimetableFragment. A flat
 * position is found by walking hours in order: one header, then getRowCount(i) minute rows.
 * getItemCount, getItemViewType, onBindViewHolder and getHourPosition each repeat this walk, so
 * they agree only while groups has an entry for every index title. View type 1 is a header and 2 a
 * minute row.
 */
package com.jalvovia.metroman.timetable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.timetable.TimetableRepository;
import app.util.StringUtils;

import com.jalvovia.metroman.stations.TimetableFragment;
import com.jalvovia.sitongbada.R;

import java.util.List;

public class TimetableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private TimetableFragment model;

  public TimetableAdapter(TimetableFragment fragment) {
    model = fragment;

  }

  private int getRowCount(int i) {
    // Get the number of rows of this hour
    int cnt = model.groups.get(i).size();
    // Ceiling of cnt / 6, e.g. 13 minutes need 3 rows and 12 need 2; an empty hour gets no minute
    // rows.
    return cnt / 6 + (cnt % 6 == 0 ? 0 : 1);
  }

  /**
 * Get adapter position for this hour
 */
  public int getHourPosition(int hour) {
    // Starts at -1 so that the first header lands on position 0.
    int cnt = -1;
    // Adds one per header plus the full row count of each earlier hour, e.g. hours of 7 and 3
    // minutes put hour 1 at 0 + 2 + 1 = 3.
    for (int i = 0; i < model.indexTitles.size(); i++) {
      cnt++;
      if (hour == i) {
        break;
      } else {
        // Not the requested row, skip minute rows
        cnt += getRowCount(i);
      }
    }

    return cnt;
  }

  @Override
  public int getItemCount() {
    int cnt = 0;
    for (int i = 0; i < model.indexTitles.size(); i++) {
      // Add hour
      cnt++;
      // e.g. hours of 7 and 3 minutes give 1 + 2 + 1 + 1 = 5 items.
      cnt += getRowCount(i);
    }

    return cnt;
  }

  @Override
  public int getItemViewType(int position) {
    int cnt = -1;
    for (int i = 0; i < model.indexTitles.size(); i++) {
      cnt++;
      if (position == cnt) {
        return 1;
      }

      for (int j = 0, rowCount = getRowCount(i); j < rowCount; j++) {
        cnt++;
        if (position == cnt) {
          return 2;
        }
      }
    }

    // Positions past the last row fall back to the header type.
    return 1;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    int cnt = -1;
    for (int i = 0; i < model.indexTitles.size(); i++) {
      cnt++;
      // The casts depend on onCreateViewHolder making a MinuteViewHolder for type 2 and a
      // HourViewHolder otherwise.
      if (position == cnt) {
        ((HourViewHolder) holder).bindHour(i);
        break;
      }

      for (int j = 0, rowCount = getRowCount(i); j < rowCount; j++) {
        cnt++;
        if (position == cnt) {
          ((MinuteViewHolder) holder).bindMinutes(i, j);
          return;
        }
      }
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
    RecyclerView.ViewHolder viewHolder;
    if (type == 2) {
      View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_timetable_minute, parent, false);
      viewHolder = new MinuteViewHolder(v1);
    } else {
      View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_timetable_hour, parent, false);
      viewHolder = new HourViewHolder(v1);
    }

    return viewHolder;
  }

  private class HourViewHolder extends RecyclerView.ViewHolder {

    private TextView hourView;

    private HourViewHolder(@NonNull View itemView) {

      super(itemView);

      hourView = itemView.findViewById(R.id.timetable_hour);
    }

    private void bindHour(int hour) {

      // Appends the localized "H" label to the hour title.
      hourView.setText(StringUtils.format("%s%s", model.indexTitles.get(hour), TimetableRepository.getLocalizedName("H")));
    }
  }

  private class MinuteViewHolder extends RecyclerView.ViewHolder {

    private TextView minute1;
    private TextView minute2;
    private TextView minute3;
    private TextView minute4;
    private TextView minute5;
    private TextView minute6;

    private MinuteViewHolder(@NonNull View itemView) {

      super(itemView);

      minute1 = itemView.findViewById(R.id.timetable_minute_1);
      minute2 = itemView.findViewById(R.id.timetable_minute_2);
      minute3 = itemView.findViewById(R.id.timetable_minute_3);
      minute4 = itemView.findViewById(R.id.timetable_minute_4);
      minute5 = itemView.findViewById(R.id.timetable_minute_5);
      minute6 = itemView.findViewById(R.id.timetable_minute_6);
    }

    private void bindMinutes(int hour, int row) {

      // Bind 6 minutes
      List<String> data = model.groups.get(hour);
      // Row j shows entries 6j to 6j+5; missing cells are set to "" so a recycled view keeps no
      // stale minutes, e.g. row 2 of 13 entries shows index 12 and five blanks.
      int startIndex = row * 6;
      int count = data.size();
      if (count > startIndex) {
        minute1.setText(data.get(startIndex));
      } else {
        minute1.setText("");
      }

      if (count > startIndex + 1) {
        minute2.setText(data.get(startIndex + 1));
      } else {
        minute2.setText("");
      }

      if (count > startIndex + 2) {
        minute3.setText(data.get(startIndex + 2));
      } else {
        minute3.setText("");
      }

      if (count > startIndex + 3) {
        minute4.setText(data.get(startIndex + 3));
      } else {
        minute4.setText("");
      }

      if (count > startIndex + 4) {
        minute5.setText(data.get(startIndex + 4));
      } else {
        minute5.setText("");
      }

      if (count > startIndex + 5) {
        minute6.setText(data.get(startIndex + 5));
      } else {
        minute6.setText("");
      }
    }
  }
}

/*
 * Shows a list of strings in a RecyclerView, one plain text row each. The adapter keeps the
 * caller's own list rather than a copy, so later edits to it appear once the adapter is notified.
 */
package com.jalvovia.metroman.timetable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.sitongbada.R;

import java.util.List;

public class StringAdapter extends RecyclerView.Adapter<StringAdapter.StringHolder> {

    private List<String> items;

    public StringAdapter(List<String> msg) {
        // The list reference is stored as given, so it and the adapter share the same list.
        items = msg;
    }

    @Override
    public void onBindViewHolder(@NonNull StringHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public StringHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_default, parent, false);
        // The layout root must be a TextView, because this cast throws a ClassCastException
        // otherwise.
        return new StringHolder((TextView) view);
    }

    class StringHolder extends RecyclerView.ViewHolder {

        private TextView text;

        private StringHolder(TextView itemView) {
            super(itemView);
            this.text = itemView;
        }

        private void bind(String item) {
            text.setText(item);
        }

    }
}

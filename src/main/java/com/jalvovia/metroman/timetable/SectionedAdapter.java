/*
 * Base adapter that interleaves section header rows with item rows and maps flat adapter positions
 * back to section and item indexes for subclasses. getItemCount rebuilds the header-position map
 * while it counts, and getItemViewType and onBindViewHolder read that map, so they depend on
 * getItemCount having run since the section data last changed. Subclasses give section and item
 * counts and bind headers and items; the final RecyclerView methods send each position to
 * bindSectionHeader or bindItem and make headers span the full width of a staggered grid.
 */
package com.jalvovia.metroman.timetable;

import android.view.ViewGroup;

import androidx.annotation.IntRange;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.List;

public abstract class SectionedAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * View type reported for every header unless getSectionViewType is overridden.
     */
    protected static final int VIEW_TYPE_HEADER = -2;

    // Adapter position of each section header -> section index
    private final ArrayMap<Integer, Integer> sectionStarts = new ArrayMap<>();

    /**
     * When false, a section with no items gets no header row and takes no positions.
     */
    private boolean showEmptySections;

    /**
     * Finds the last header start below position; ArrayMap keeps keys in hash order, which for
     * Integer is the value, so headers are visited in ascending position. Example: sections of
     * sizes 2 and 3 have headers at 0 and 3, and position 5 gives start 3, so section 1, item 1.
     */
    private int[] resolvePosition(int position) {
        synchronized (sectionStarts) {
            Integer start = -1;
            for (Integer x: sectionStarts.keySet()) {
                if (position <= x) break;
                start = x;
            }
            return new int[] {sectionStarts.get(start), position - start - 1};
        }
    }

    public abstract int getSectionCount();

    @IntRange(from = 0, to = Integer.MAX_VALUE)
    public int getSectionViewType(int section) {
        return VIEW_TYPE_HEADER;
    }

    @IntRange(from = 0, to = Integer.MAX_VALUE)
    public int getChildViewType(int section, int relativePosition, int absPosition) {
        return -1;
    }

    public abstract void bindSectionHeader(VH holder, int section);

    public abstract void bindItem(VH holder,
            int section, int relativePosition, int absPosition);

    public abstract int getSectionItemCount(int section);

    /**
     * A position is a header exactly when the last getItemCount recorded it as a section start.
     */
    public final boolean isSectionHeader(int position) {
        return sectionStarts.get(position) != null;
    }

    @Override
    public final int getItemCount() {
        // Clearing first drops header starts left from earlier data.
        sectionStarts.clear();

        int pos = 0;

        for (int i = 0; i < getSectionCount(); i++) {
            int itemCount = getSectionItemCount(i);
            if (showEmptySections || itemCount > 0) {
                sectionStarts.put(pos, i);
                pos += 1 + itemCount;
            }
        }

        return pos;
    }

    @Override
    @Deprecated
    public final int getItemViewType(int position) {
        if (isSectionHeader(position))
            return getSectionViewType(sectionStarts.get(position));

        int[] sectionAndPosition = resolvePosition(position);
        // The last argument subtracts one header per section up to this one: position 5 in the
        // example gives 5 - 2 = 3, the item's index across all sections.
        return getChildViewType(sectionAndPosition[0], sectionAndPosition[1], position -
                (sectionAndPosition[0] + 1));
    }

    @Override
    @Deprecated
    public final void onBindViewHolder(VH holder, int position) {
        StaggeredGridLayoutManager.LayoutParams layoutParams = null;

        // Grid params are replaced by new staggered params so full span can be set; under any
        // other layout manager layoutParams stays null and the row's params are left alone.
        if (holder.itemView.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        }
        if (isSectionHeader(position)) {
            if (layoutParams != null) {
                layoutParams.setFullSpan(true);
            }
            bindSectionHeader(holder, sectionStarts.get(position));
        } else {
            if (layoutParams != null) {
                layoutParams.setFullSpan(false);
            }
            int[] sectionAndPosition = resolvePosition(position);
            int absPosition = position - (sectionAndPosition[0] + 1);
            bindItem(holder, sectionAndPosition[0],
                    sectionAndPosition[1], absPosition);
        }
        if (layoutParams != null) {
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    @Deprecated
    public final void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        // RecyclerView's default forwards to the two-argument onBindViewHolder, so payloads are
        // ignored and the row is rebound in full.
        super.onBindViewHolder(holder, position, payloads);
    }
}

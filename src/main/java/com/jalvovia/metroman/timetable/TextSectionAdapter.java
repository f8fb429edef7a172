/*
 * A sectioned list of plain text rows: sections are built with addSection, and addItem appends a
 * text and subtext to the most recent section, kept in parallel lists. One item layout, chosen by
 * the constructor's viewType (1 single text, 2 subtitle, 3 detail), is used for every item, with a
 * separate layout for headers. Besides the binding it gets from the base class, it offers position
 * helpers that count a header for every section.
 */
package com.jalvovia.metroman.timetable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.sitongbada.R;

import java.util.ArrayList;
import java.util.List;

public class TextSectionAdapter extends SectionedAdapter<TextSectionAdapter.ItemHolder> {

    /**
     * Selects the item layout and binding for all rows; 1, 2 and 3 are the values handled.
     */
    private int viewType;
    /**
     * titles, texts and subtexts are indexed by section and grow together in addSection; within a
     * section texts and subtexts keep the same length because addItem appends to both.
     */
    private List<String> titles;
    private List<List<String>> texts;
    private List<List<String>> subtexts;

    public TextSectionAdapter(int viewType) {
        this.viewType = viewType;
        titles = new ArrayList<>();
        texts = new ArrayList<>();
        subtexts = new ArrayList<>();
    }

    @Override
    public int getSectionCount() {
        return titles.size();
    }

    @Override
    public int getSectionItemCount(int section) {
        return texts.get(section).size();
    }

    @Override
    public void bindSectionHeader(ItemHolder holder, int section) {
        ((SectionHolder) holder).text.setText(titles.get(section));
    }

    @Override
    public void bindItem(ItemHolder holder, int section, int itemPosition, int absolutePosition) {
        // Each cast relies on onCreateViewHolder having built the holder from the same viewType;
        // subtexts are read only for types 2 and 3.
        if (viewType == 1) {
            ((DefaultHolder) holder).text.setText(texts.get(section).get(itemPosition));
        } else if (viewType == 2) {
            ((SubtitleHolder) holder).title.setText(texts.get(section).get(itemPosition));
            ((SubtitleHolder) holder).subtitle.setText(subtexts.get(section).get(itemPosition));
        } else if (viewType == 3) {
            ((DetailHolder) holder).title.setText(texts.get(section).get(itemPosition));
            ((DetailHolder) holder).detail.setText(subtexts.get(section).get(itemPosition));
        }
    }

    @Override
    @NonNull
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Headers get -2 from the base class's default getSectionViewType; every other view type
        // gets the layout for this.viewType, since the item view type argument is not consulted.
        if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_section, parent, false);
            return new SectionHolder(view);
        } else if (this.viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_default, parent, false);
            return new DefaultHolder(view);
        } else if (this.viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_subtitle, parent, false);
            return new SubtitleHolder(view);
        } else if (this.viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_detail, parent, false);
            return new DetailHolder(view);
        }
        return null;
    }

    public void addSection(String title) {
        titles.add(title);
        texts.add(new ArrayList<String>());
        subtexts.add(new ArrayList<String>());
    }

    public void addItem(String text) {
        addItem(text, "");
    }

    // Adds to the last section
    public void addItem(String text, String subtext) {
        // addSection must have been called first: with no section, texts.size() - 1 is -1 and get
        // throws IndexOutOfBoundsException. subtexts is indexed through texts.size() so both lists
        // pick the same section.
        texts.get(texts.size() - 1).add(text);
        subtexts.get(texts.size() - 1).add(subtext);
    }

    /**
     * Counts every section header, even for empty sections, unlike SectionedAdapter, which drops
     * empty sections unless showEmptySections is set. Example: sections of sizes 2 and 3; position
     * 4 gives section 1, item 0.
     */
    public int resolvePosition(int position) {
        int section = 0;
        // The pre-decrement steps past the current section's header; each pass then removes that
        // section's items and moves to the next section.
        while (--position >= texts.get(section).size())
            position -= texts.get(section++).size();
        return position;
    }

    public int getSectionOf(int position) {
        int section = 0;
        // Same walk as resolvePosition but returns the section; a header counts as its own
        // section: with sizes 2 and 3, position 3 gives section 1, while resolvePosition gives -1.
        while (--position >= texts.get(section).size())
            position -= texts.get(section++).size();
        return section;
    }

    public int getSectionStart(int section) {
        int position = 0;
        // Example: sections of sizes 2 and 3 put section 1's header at 1 + 2 = 3.
        for (int i = 0; i < section; i++) position += 1 + texts.get(i).size();
        return position;
    }

    /**
     * Common holder type, so one adapter can hold both header and item holders.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(View rowView) {
            super(rowView);
        }
    }

    private class SectionHolder extends ItemHolder {
        TextView text;

        SectionHolder(View rowView) {
            super(rowView);
            // The inflated root itself must be a TextView, or this cast throws ClassCastException.
            text = (TextView) rowView;
        }
    }

    private class DefaultHolder extends ItemHolder {
        TextView text;

        DefaultHolder(View rowView) {
            super(rowView);
            // As with headers, the item layout's root must be the TextView.
            text = (TextView) rowView;
        }
    }

    private class SubtitleHolder extends ItemHolder {
        TextView title;
        TextView subtitle;

        SubtitleHolder(View rowView) {
            super(rowView);
            // Uses the platform's standard text1 and text2 ids inside the inflated layout.
            title = rowView.findViewById(android.R.id.text1);
            subtitle = rowView.findViewById(android.R.id.text2);
        }
    }

    private class DetailHolder extends ItemHolder {
        TextView title;
        TextView detail;

        DetailHolder(View rowView) {
            super(rowView);
            // Same standard ids as the subtitle layout, with the second text shown as detail.
            title = rowView.findViewById(android.R.id.text1);
            detail = rowView.findViewById(android.R.id.text2);
        }
    }
}

/*
 * Horizontal tab strip inside a vertical LinearLayout that gives each added TabView an equal share
 * of the width and tracks which tab is selected. Tab clicks are what change the selection and
 * notify the OnTabSelectedListener, and setCurrentItem works by simulating such a click. The
 * selected position survives recreation through SavedState. Restoring it swaps the tab highlights
 * without calling the listener.
 */
package com.jalvovia.metroman.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private OnTabSelectedListener listener;
    private LinearLayout tabContainer;
    private LayoutParams tabParams;
    private List<TabView> tabs;
    private int currentPosition;

    private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tabs = new ArrayList<>();

        currentPosition = 0;
        setupLayout(context, attrs);
    }

    private void setupLayout(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        tabContainer = new LinearLayout(context);

        tabContainer.setBackgroundColor(0xffffffff);
        tabContainer.setOrientation(HORIZONTAL);

        addView(tabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        tabParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        tabParams.weight = 1;
    }

    /**
     * A tab's position is the child count before it is added, so tabs are numbered 0, 1, 2 in the
     * order added. All tabs share tabParams, with width 0 and weight 1, which splits the width
     * equally.
     */
    public BottomBar addTab(TabView tab) {
        tab.setOnClickListener((v) -> {
            // The click handler returns here when no listener is set, before any highlight or
            // currentPosition update.
            if (listener == null)
                return;
            int newPosition = tab.getTabPosition();
            if (currentPosition == newPosition)
                listener.onTabReselected(newPosition);
            else {
                // onTabChanged and onTabUnselected both run while currentPosition still holds the
                // old position; it is updated only at the end.
                listener.onTabChanged(newPosition, currentPosition);
                tab.setSelected(true);

                listener.onTabUnselected(currentPosition);
                tabs.get(currentPosition).setSelected(false);

                currentPosition = newPosition;
            }
        });
        tab.setTabPosition(tabContainer.getChildCount());
        tab.setLayoutParams(tabParams);

        tabContainer.addView(tab);

        tabs.add(tab);

        return this;
    }

    public int getCurrentItemPosition() {
        return currentPosition;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state built by onSaveInstanceState. Highlights are swapped directly
        // by child index, so the listener is not told about a restored tab.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        if (currentPosition != ss.position) {
            tabContainer.getChildAt(currentPosition).setSelected(false);
            tabContainer.getChildAt(ss.position).setSelected(true);
        }

        currentPosition = ss.position;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState, currentPosition);
        return ss;
    }

    public void setCurrentItem(final int position) {
        // The click runs on a later pass of the UI thread's queue and goes through the tab's click
        // handler, so the listener sees it like a real tap.
        tabContainer.post(() -> tabContainer.getChildAt(position).performClick());
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    static class SavedState extends BaseSavedState {

        private int position;

        public SavedState(Parcelable superState, int position) {
            super(superState);
            this.position = position;
        }

        /**
         * Reads in the order writeToParcel wrote: the superclass state first, then the position.
         */
        public SavedState(Parcel source) {
            super(source);
            this.position = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flag) {
            super.writeToParcel(dest, flag);
            dest.writeInt(position);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * On a change, onTabChanged is called first with the new and old positions, then
     * onTabUnselected with the old one. Tapping the current tab calls only onTabReselected.
     */
    public interface OnTabSelectedListener {
        void onTabUnselected(int position);

        void onTabChanged(int newPosition, int oldPosition);

        void onTabReselected(int position);
    }
}

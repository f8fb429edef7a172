/*
 * A single bottom-bar tab: an icon above a small label, centered in a FrameLayout with the theme's
 * borderless ripple. Icon and label are both tinted with the off color at creation and switch
 * between the on and off colors in setSelected. BottomBar assigns the position, and position 0
 * marks itself selected to match the bar's starting position.
 */
package com.jalvovia.metroman.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.jalvovia.sitongbada.R;

public class TabView extends FrameLayout {

    /**
     * Kept for the color lookups in setSelected.
     */
    private Context context;
    /**
     * Stays -1 until BottomBar assigns a position when the tab is added.
     */
    private int tabPosition = -1;
    private ImageView icon;
    private TextView label;

    public TabView(Context context, @DrawableRes int iconResId, CharSequence title) {
        this(context, null, iconResId, title);
    }

    public TabView(Context context, AttributeSet attrs, @DrawableRes int iconResId, CharSequence title) {
        this(context, attrs, 0, iconResId, title);
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr, int iconResId, CharSequence title) {
        super(context, attrs, defStyleAttr);
        setupViews(context, iconResId, title);
    }

    private void setupViews(Context context, @DrawableRes int iconResId, CharSequence title) {
        this.context = context;

        // Reads the theme's borderless selectable background so taps show feedback. The TypedArray
        // is recycled once the drawable has been taken.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.selectableItemBackgroundBorderless});
        setBackgroundDrawable(attributes.getDrawable(0));
        attributes.recycle();

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(layoutParams);

        icon = new ImageView(context);

        // 27 dp is converted to pixels for the current display; the label's 2 dp top margin below
        // is converted the same way.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams iconLayoutParam = new LinearLayout.LayoutParams(sizePx, sizePx);
        icon.setImageResource(iconResId);
        icon.setLayoutParams(iconLayoutParam);
        icon.setColorFilter(ContextCompat.getColor(context, R.color.tab_select_off));

        linearLayout.addView(icon);

        label = new TextView(context);
        label.setText(title);

        LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int offsetPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        textLayoutParam.topMargin = offsetPx;

        // setTextSize with one argument is in sp, so the label follows the user's font scale.
        label.setTextSize(10);
        label.setTextColor(ContextCompat.getColor(context, R.color.tab_select_off));
        label.setLayoutParams(textLayoutParam);

        linearLayout.addView(label);

        addView(linearLayout);
    }

    public int getTabPosition() {
        return tabPosition;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        icon.setColorFilter(ContextCompat.getColor(
                context,
                selected ? R.color.tab_select_on : R.color.tab_select_off));

        label.setTextColor(ContextCompat.getColor(
                context,
                selected ? R.color.tab_select_on : R.color.tab_select_off));
    }

    public void setTabPosition(int position) {
        tabPosition = position;
        // Only the first tab selects itself here, matching BottomBar's starting currentPosition of
        // 0. Other positions are left unchanged.
        if (tabPosition == 0)
            setSelected(true);
    }
}

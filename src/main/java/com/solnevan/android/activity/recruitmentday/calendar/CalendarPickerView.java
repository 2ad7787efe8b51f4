/*
 * Adds an optional row of previous and next arrows as a header of the library's month list, then
 * leaves range setup and date picking to the library's init. The listener given to
 * setOnDateSelectedListener is kept here as well, because the arrows report through its
 * onArrowSelected while day taps go through the library. isDisplayArrow is read only in init, so
 * it has to be set before the first init call.
 */
package com.solnevan.android.activity.recruitmentday.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * The month calendar of the recruitment-day list and of DateSelectorActivity. It hands the
 * calendar itself on to Square's times-square picker and adds the previous/next month arrows
 * (shown above the month unless isDisplayArrow is cleared before init), reported through
 * OnDateSelectedListener.onArrowSelected(true for previous, false for next).
 */
public class CalendarPickerView extends com.squareup.timessquare.CalendarPickerView {

    public interface OnDateSelectedListener extends com.squareup.timessquare.CalendarPickerView.OnDateSelectedListener {
        void onArrowSelected(boolean isPrevious);
    }

    public interface DateSelectableFilter extends com.squareup.timessquare.CalendarPickerView.DateSelectableFilter {
    }

    public interface OnInvalidDateSelectedListener extends com.squareup.timessquare.CalendarPickerView.OnInvalidDateSelectedListener {
    }

    /**
     * Clearing it after the header was added does not remove the header.
     */
    public boolean isDisplayArrow = true;

    private OnDateSelectedListener dateSelectedListener;
    /**
     * Non-null once the header is added; the null check in init keeps repeated init calls from
     * adding a second arrow row.
     */
    private View arrowView;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FluentInitializer init(Date minDate, Date maxDate) {
        Logr.d("init %s - %s, arrows %s", minDate, maxDate, isDisplayArrow);
        if (isDisplayArrow && arrowView == null) {
            LinearLayout arrows = new LinearLayout(getContext());
            // Width 0 with weight 1 gives each arrow half of the row; the left one reports
            // previous, the right one next.
            arrows.addView(arrow("\u25C0", Gravity.LEFT, true), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            arrows.addView(arrow("\u25B6", Gravity.RIGHT, false), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            arrowView = arrows;
            // Added as a header with no data that cannot be selected.
            addHeaderView(arrowView, null, false);
        }
        return super.init(minDate, maxDate);
    }

    /**
     * With selectMinDate, the first day of the range starts selected.
     */
    public FluentInitializer init(Date minDate, Date maxDate, boolean selectMinDate) {
        FluentInitializer initializer = init(minDate, maxDate);
        // With selectMinDate false this is the same as the two-argument init.
        return selectMinDate ? initializer.withSelectedDate(minDate) : initializer;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        dateSelectedListener = listener;
        // The field keeps the listener as this class's interface so the arrows can call
        // onArrowSelected; the library gets the same object for day selection.
        super.setOnDateSelectedListener(listener);
    }

    private TextView arrow(String text, int gravity, final boolean isPrevious) {
        TextView arrow = new TextView(getContext());
        arrow.setText(text);
        arrow.setTextSize(20);
        arrow.setGravity(gravity);
        // Padding is in pixels, while the text size of 20 is in scaled pixels.
        arrow.setPadding(24, 12, 24, 0);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after init still gets arrow taps;
                // with none, taps do nothing.
                if (dateSelectedListener != null)
                    dateSelectedListener.onArrowSelected(isPrevious);
            }
        });
        return arrow;
    }
}

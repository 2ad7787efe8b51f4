/*
 * A ListView that always measures itself at the full height of all its rows and ignores the height
 * its parent offers, so a scrolling parent sees its whole content.
 */
package com.solnevan.android.view.ExpandableViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewInScrollView extends ListView {
    public ListViewInScrollView(Context context) {
        super(context);
    }

    public ListViewInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewInScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListViewInScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure all items so the list can sit inside a ScrollView
        int measureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // The parent's heightMeasureSpec is never used; Integer.MAX_VALUE >> 2 is the largest size
        // a MeasureSpec can carry beside its mode bits.
        super.onMeasure(widthMeasureSpec, measureSpec);
    }
}

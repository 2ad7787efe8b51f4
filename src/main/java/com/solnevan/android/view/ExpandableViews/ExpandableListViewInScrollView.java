/*
 * An ExpandableListView for use inside a scrolling parent: onMeasure replaces the height spec with
 * an AT_MOST bound, either maxHeight when set or a bound large enough for every row.
 */
package com.solnevan.android.view.ExpandableViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class ExpandableListViewInScrollView extends ExpandableListView {

    public ExpandableListViewInScrollView(Context context) {
        super(context);
    }

    public ExpandableListViewInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableListViewInScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A maxHeight of 0 or more caps the height at that many pixels, and -1 means no cap. The
        // no-cap bound is Integer.MAX_VALUE >> 2 because MeasureSpec keeps the mode in the top two
        // bits, leaving 30 bits for the size.
        if(maxHeight>-1) {
            int heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightSpec);
        }else{
            // No max height: let the list grow to show all of its rows
            int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightSpec);
        }
    }

    private int maxHeight = -1;

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Only stores the value, which takes effect at the next measure pass.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}

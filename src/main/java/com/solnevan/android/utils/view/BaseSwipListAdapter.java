package com.solnevan.android.utils.view;

import android.widget.BaseAdapter;

/**
 * An adapter for a SwipeMenuListView that can turn the swipe menu off for some rows, and can ask
 * to be given no recycled view (e.g. when it serves the same row views every time).
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {
    public boolean getSwipEnableByPosition(int position) {
        return true;
    }

    public boolean reuseConvertView() {
        return true;
    }
}

package com.solnevan.android.utils.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The items that a swiped row shows at its right, built by a SwipeMenuCreator for the row's view
 * type.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();
    private final int viewType;

    public SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public int getViewType() {
        return viewType;
    }
}

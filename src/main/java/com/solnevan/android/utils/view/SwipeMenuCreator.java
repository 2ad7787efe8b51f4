package com.solnevan.android.utils.view;

/**
 * Fills the menu of a row; called once for each new row, with the row's view type set on the menu.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

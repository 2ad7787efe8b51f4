/*
 * Holds the settings of one swipe menu button, which SwipeMenuListView's RowLayout reads when it
 * builds the button view. Resource ids are resolved through the context at the moment they are
 * set.
 */
package com.solnevan.android.utils.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a background, a width in pixels, and an optional icon and title.
 */
public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private Drawable icon;
    private String title;
    /**
     * Zero means unset, and the row then keeps the TextView's default text size.
     */
    private int titleSize;
    /**
     * Stays 0, a fully transparent color, if never set.
     */
    private int titleColor;
    /**
     * Button width in pixels. A row's menu width is the sum of its items' widths, so an item width
     * of 0 gives an invisible button.
     */
    private int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /** A color or drawable resource. */
    public void setBackground(int resId) {
        // Resolved at once into a Drawable, so later resource changes are not seen.
        background = context.getResources().getDrawable(resId);
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setIcon(int resId) {
        icon = context.getResources().getDrawable(resId);
    }

    public void setTitle(int resId) {
        title = context.getString(resId);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** In sp. */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Drawable getBackground() {
        return background;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getWidth() {
        return width;
    }
}

/*
 * Wraps a drawable with DrawableCompat and sets a ColorStateList as its tint. It returns the
 * wrapper, which callers must use in place of the drawable they passed in.
 */
package com.solnevan.android.utils;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableTintUtil {
    public static Drawable tintListDrawable(Drawable drawable, ColorStateList colorStateList){

        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapDrawable, colorStateList);

        return wrapDrawable;
    }
}

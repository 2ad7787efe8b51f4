/*
 * Keeps the TitleEditText title behaviour but supplies the title_textview layout for the edit area
 * by overriding getEditViewResId.
 */
package com.solnevan.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.solnevan.android.R;

public class TitleTextView extends TitleEditText {

    public TitleTextView(Context context) {
        super(context);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected int getEditViewResId() {
        return R.layout.title_textview;
    }
}

/*
 * An autocomplete version of TitleEditText that swaps in its own edit layout resource and exposes
 * the editor as an AutoCompleteTextView.
 */
package com.solnevan.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.solnevan.android.R;

public class TitleAutoCompleteTextView extends TitleEditText {

    public TitleAutoCompleteTextView(Context context) {
        super(context);
    }

    public TitleAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleAutoCompleteTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The cast holds only while editText is an AutoCompleteTextView; any other editor type throws
     * ClassCastException here.
     */
    public AutoCompleteTextView getAutoCompleteTextView() {
        return (AutoCompleteTextView) editText;
    }

    @Override
    protected int getEditViewResId() {
        return R.layout.title_autocomplete;
    }
}

/*
 * A FrameLayout that inflates title_view into itself and wraps a content container with a title
 * label, an error line and an alert icon. XML attributes give the initial title text and a
 * TitleMode; setTitleMode applies a mode by showing or hiding the title. The title, the error line
 * and the icon are toggled through alpha rather than visibility, so their space in the layout
 * stays reserved.
 */
package com.solnevan.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnevan.android.R;

public class TitleView extends FrameLayout {
    private TitleMode titleMode;
    private TextView titleTextView;
    private TextView errorTextView;
    private FrameLayout containerLayout;
    private View alertIcon;
    
    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Inflation has to come first, because the findViewById lookups and initAttrs need the
     * inflated children.
     */
    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.title_view, this);
        
        titleTextView = (TextView) findViewById(R.id.title_view_title_textView);
        errorTextView = (TextView) findViewById(R.id.title_view_error_textView);
        containerLayout = (FrameLayout) findViewById(R.id.title_view_containerLayout);
        alertIcon = findViewById(R.id.title_view_alert_icon);
        
        initAttrs(attrs);
    }
    
    /**
     * Returns false in this class without checking anything.
     */
    public boolean checkEmptyAndShowError(boolean isFinalChecking) {
        return false;
    }

    private void initAttrs(AttributeSet attrs) {
        // When built from code without attributes, titleMode stays null and the title text stays
        // as the layout defines it.
        if (attrs == null) {
            return;
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TitleView);
        
        // Indices 0 and 1 are positions in the R.styleable.TitleView array, in the order its
        // attributes are declared. The mode defaults to 0 (AlwaysShowing), and an unknown value
        // leaves titleMode unchanged.
        int mode = a.getInt(0, 0);
        switch (mode) {
        case 0:
            titleMode = TitleMode.AlwaysShowing;
            break;
        case 1:
            titleMode = TitleMode.WhenEdited;
            break;
        default:
            break;
        }
        
        // Only the field and the text are set here; the title's alpha changes only when
        // setTitleMode, showTitle or hideTitle runs.
        titleTextView.setText(a.getString(1));
        // Returns the TypedArray to the framework, so it must not be read after this.
        a.recycle();
    }
    
    public void showTitle(Boolean animation) {
        // An already opaque title returns early, so a repeated call does not restart the
        // one-second fade-in; a null argument throws on unboxing.
        if (titleTextView.getAlpha() == 1) {
            return;
        }
        if (animation) {
            titleTextView.animate().alpha(1).setDuration(1000).start();
        } else {
            titleTextView.setAlpha(1);
        }
    }

    public void hideTitle(Boolean animation) {
        // The same early exit applies to a hidden title; the fade-out takes 600 ms.
        if (titleTextView.getAlpha() == 0) {
            return;
        }
        if (animation) {
            titleTextView.animate().alpha(0).setDuration(600).start();
        } else {
            titleTextView.setAlpha(0);
        }
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }
    
    public FrameLayout getContainerLayout() {
        return containerLayout;
    }
    
    public TitleMode getTitleMode() {
        return titleMode;
    }
    
    public void setTitleMode(TitleMode mode) {
        titleMode = mode;
        // A null mode throws here, because a switch on an enum dereferences it.
        switch (titleMode) {
        case AlwaysShowing:
            showTitle(false);
            break;
        case WhenEdited:
            hideTitle(false);
            break;
        default:
            break;
        }
    }
    
    public void showError(int msgId) {
        showError(msgId, true);
    }
    
    public void showError(CharSequence msg) {
        showError(msg, true);
    }
    
    public void showError(int msgId, boolean showAsterisk) {
        errorTextView.setText(msgId);
        errorTextView.setAlpha(1);
        // With showAsterisk false the icon is left as it was, not hidden.
        if (showAsterisk) {
            alertIcon.setAlpha(1);
        }
    }
    
    public void showError(CharSequence msg, boolean showAsterisk) {
        errorTextView.setText(msg);
        errorTextView.setAlpha(1);
        if (showAsterisk) {
            alertIcon.setAlpha(1);
        }
    }
    
    public void clearError() {
        // Resets the text and both alphas, undoing either showError overload.
        errorTextView.setText(null);
        errorTextView.setAlpha(0);
        alertIcon.setAlpha(0);
    }
    
    public void setEnable(boolean enabled) {
        // Only the border drawable changes; the child views stay enabled.
        getContainerLayout().setBackgroundResource(enabled ? R.drawable.bg_border_corner_blue: R.drawable.bg_border_corner_blue_disabled);
    }
}

package com.solnevan.android.utils.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner over a translucent cover, shown by adding it as the last child of the container, so
 * "showing" means "attached there" (the same pattern as AlertView).
 */
public class LoadView {
    private final ViewGroup container;
    private final FrameLayout view;

    public LoadView(Context context, ViewGroup container) {
        this.container = container;
        view = new FrameLayout(context);
        view.setClickable(true);
        setAlpha(50);
        ProgressBar progressBar = new ProgressBar(context);
        view.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** alpha: how opaque the white cover is, in percent. */
    public void setAlpha(int alpha) {
        view.setBackgroundColor(Color.argb(alpha * 255 / 100, 255, 255, 255));
    }

    /** Shows the spinner; forceShow brings it to the front again when it is already showing. */
    public void start(boolean forceShow) {
        if (view.getParent() != null) {
            if (!forceShow) {
                return;
            }
            container.removeView(view);
        }
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void stop(boolean immediately) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}

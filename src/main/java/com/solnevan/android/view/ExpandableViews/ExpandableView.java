/*
 * A FrameLayout that inflates a shell with a main area and an extended area, where the extended
 * area's visibility is the expanded state. triggerExtendedView toggles that visibility, swaps the
 * border drawable between two overridable hooks, and notifies the listener only on expansion.
 * Subclasses extend init() to place their own content into mainViewContainer or
 * extendedViewContainer. AnimatorUtil animates a view's layout height and ignores requests for a
 * view whose animation is still running.
 */
package com.solnevan.android.view.ExpandableViews;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solnevan.android.R;

import java.util.HashSet;
import java.util.Set;

public class ExpandableView extends FrameLayout {

    /**
     * Duration in milliseconds of the height animation started by refreshHeight().
     */
    protected int animDuration = 300;
    protected FrameLayout mainViewContainer, extendedViewContainer;
    protected View expandableViewLayout, extendedLayout, divier;
    protected int oriHeight = -1, extendHeight;
    private boolean isExtendedViewExpanded = false;

    public ExpandableView(Context context) {
        this(context, null);
    }

    public ExpandableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init() runs inside the constructor, so a subclass override runs before that subclass's
        // own field initializers, and those initializers then overwrite any value the override
        // assigned to the same fields.
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.expandableview, this);
        expandableViewLayout = findViewById(R.id.expandableView);
        mainViewContainer = (FrameLayout) findViewById(R.id.expandableView_mainView_container);
        extendedLayout = findViewById(R.id.expandableView_extendedLayout);
        divier = findViewById(R.id.expandableView_divider);
        extendedViewContainer = (FrameLayout) findViewById(R.id.expandableView_extendedView_container);
        // backgroundResource() is overridable, so a subclass border applies from the moment the
        // view is built.
        expandableViewLayout.setBackgroundResource(backgroundResource());
    }

    public void triggerExtendedView() {
        // Flips the visibility first; the isExtendedViewExpanded() calls below then read the new
        // state.
        extendedLayout.setVisibility(extendedLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        expandableViewLayout.setBackgroundResource(isExtendedViewExpanded() ? expandedBackgroundResource() : backgroundResource());
        mainViewContainer.setSelected(isExtendedViewExpanded());
        // Collapsing never notifies the listener.
        if (expandableViewListener != null && isExtendedViewExpanded()) {
            expandableViewListener.onExpandableViewSelected(this);
        }
    }

    public void expandExtendedView() {
        // The guard makes repeated calls harmless; without it, a second call would toggle the
        // panel shut.
        if (!isExtendedViewExpanded()) {
            triggerExtendedView();
        }
    }

    public void collapseExtendedView() {
        if (isExtendedViewExpanded()) {
            triggerExtendedView();
        }
    }

    public boolean isExtendedViewExpanded() {
        return extendedLayout.getVisibility() == View.VISIBLE;
    }

    public ExpandableViewListener getExpandableViewListener() {
        return expandableViewListener;
    }

    public void setExpandableViewListener(ExpandableViewListener expandableViewListener) {
        this.expandableViewListener = expandableViewListener;
    }

    // Re-measures with unconstrained height and animates from the current height to the new one
    protected void refreshHeight() {
        // Measuring at the exact width with no height limit gives the content's natural height.
        // For example, it might animate from 120 px to 360 px over animDuration.
        final int startHeight = getHeight();
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        AnimatorUtil.animHeightToView(ExpandableView.this, startHeight, getMeasuredHeight(), animDuration, null);
    }

    protected ExpandableViewListener expandableViewListener;

    public interface ExpandableViewListener {
        public void onExpandableViewSelected(ExpandableView expandableView);
    }


    public int backgroundResource() {
        return R.drawable.bg_border_rounded_corner_white;
    }

    public int expandedBackgroundResource() {
        return R.drawable.bg_border_rounded_corner_main;
    }

    /**
     * Tracks per view whether a height animation is running, in one static set shared by every
     * caller.
     */
    static class AnimatorUtil {

        // Views with a height animation currently running
        private static Set<View> viewSet = new HashSet<>();

        public static boolean animHeightToView(final View view, final int startHeight, final int endHeight, long duration, Animator.AnimatorListener animatorListener) {
            // Returns false and changes nothing while the same view is still animating; otherwise
            // it starts the animation and returns true.
            if (viewSet.contains(view)) {
                return false;
            }
            final ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, endHeight);
            // The same LayoutParams object is written on every frame, so only its height changes
            // during the animation.
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int val = (Integer) animation.getAnimatedValue();
                    layoutParams.height = val;
                    view.setLayoutParams(layoutParams);
                    view.requestLayout();
                }
            });
            if (animatorListener != null) {
                heightAnimator.addListener(animatorListener);
            }
            heightAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The view joins the set when the animation starts and leaves it at the end,
                    // which lets the next request for that view proceed.
                    viewSet.add(view);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewSet.remove(view);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            heightAnimator.setDuration(duration);
            heightAnimator.start();
            return true;
        }

    }
}

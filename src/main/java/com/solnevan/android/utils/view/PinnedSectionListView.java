/*
 * Draws a copy of the current section row over the top of the list after the children are drawn.
 * On each draw, updatePinnedView scans back from the first visible position to the nearest pinned
 * row. It builds a fresh view only when that section changes, and then works out how far the next
 * visible section pushes the copy up.
 */
package com.solnevan.android.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the section row of the rows on screen drawn at its top. Section rows are
 * those whose view type the adapter (a PinnedSectionListAdapter) calls pinned; the next section
 * pushes the pinned one up as it arrives.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedOffset;

    public PinnedSectionListView(Context context) {
        this(context, null);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first so that the pinned copy lands on top of them.
        super.dispatchDraw(canvas);
        updatePinnedView();
        if (pinnedView != null) {
            canvas.save();
            // pinnedOffset is zero or negative, so a pushed copy moves up past the list's top
            // padding.
            canvas.translate(getListPaddingLeft(), getListPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return adapter instanceof PinnedSectionListAdapter
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    /** Finds the section over the first row on screen and lays out its copy. */
    private void updatePinnedView() {
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition();
        View firstChild = getChildAt(0);
        int section = -1;
        // No copy is drawn while the list sits at its very top, because the first row is then
        // fully shown in place.
        if (adapter != null && firstChild != null && !(first == 0 && firstChild.getTop() >= getListPaddingTop())) {
            // The start is clamped to the adapter's last position, so the scan never asks the
            // adapter for a position past its end.
            for (int i = Math.min(first, adapter.getCount() - 1); i >= 0; i--) {
                if (isPinned(adapter, i)) {
                    section = i;
                    break;
                }
            }
        }
        if (section < 0) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            // With null as convertView the adapter builds a separate view for the copy. That view
            // is measured to the list's inner width and its own natural height.
            View view = adapter.getView(section, null, this);
            int width = getWidth() - getListPaddingLeft() - getListPaddingRight();
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            pinnedView = view;
            pinnedPosition = section;
        }
        // The next section on screen pushes the pinned copy up.
        pinnedOffset = 0;
        int height = pinnedView.getHeight();
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && isPinned(adapter, position)) {
                int top = getChildAt(i).getTop() - getListPaddingTop();
                // Example: a copy 40 px tall with the next section 25 px below the list top gives
                // an offset of -15, so the copy's bottom meets that section.
                if (top < height) {
                    pinnedOffset = top - height;
                }
                break;
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A size change can change the inner width, so the copy is dropped and rebuilt at the new
        // width on the next draw.
        if (changed) {
            pinnedView = null;
        }
    }
}

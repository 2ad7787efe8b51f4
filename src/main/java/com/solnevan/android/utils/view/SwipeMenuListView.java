/*
 * Adds swipe-to-reveal menus to a ListView by wrapping its adapter in MenuAdapter, which puts each
 * row view inside a RowLayout over that row's menu buttons. Touches reach track from both
 * onInterceptTouchEvent and onTouchEvent. For each gesture, track decides whether it is a vertical
 * scroll, a sideways swipe of the touched row, or a touch that only closes the open menu, and it
 * slides the row content by translation. At most one row is open at a time; openRow remembers it
 * and is cleared when that row is closed or rebound to new data.
 */
package com.solnevan.android.utils.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left to show a menu of buttons built by a SwipeMenuCreator. Each row
 * is the adapter's view laid over its menu; a sideways drag past half the menu's width leaves it
 * open. Positions given to the menu listener are the adapter's positions (header rows not
 * counted).
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    /** Told once per vertical drag which way the finger went: down (up scrolling) or up. */
    public interface OnDetectScrollListener {
        void onUpScrolling();

        void onDownScrolling();
    }

    /**
     * touchState for the current gesture: NONE until the drag passes the touch slop, then SCROLL
     * or SWIPE for the rest of it. CLOSING is set on DOWN.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_SCROLL = 2;
    /** A touch that closed an open menu; the list ignores the rest of it. */
    private static final int STATE_CLOSING = 3;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSwipeListener onSwipeListener;
    private OnMenuStateChangeListener onMenuStateChangeListener;
    private OnDetectScrollListener onDetectScrollListener;

    /**
     * How far in pixels a finger must move before a drag counts as a scroll or a swipe.
     */
    private final int touchSlop;
    /**
     * Starts at -1, so the first DOWN is never taken for a repeat of an earlier one.
     */
    private long downTime = -1;
    private float downX;
    private float downY;
    private int touchState;
    /**
     * Adapter position of the touched row, taken from the RowLayout when there is one, otherwise
     * from pointToPosition.
     */
    private int touchPosition;
    private RowLayout touchRow;
    /**
     * The row whose menu is open, or null.
     */
    private RowLayout openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // getAdapter then returns a wrapper, not the adapter passed in here.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener onMenuStateChangeListener) {
        this.onMenuStateChangeListener = onMenuStateChangeListener;
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
        this.onDetectScrollListener = onDetectScrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Sees the drags that start on a clickable child of a row.
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When track claims an event, the ListView's own scrolling and clicking are skipped for
        // that event.
        return track(ev) || super.onTouchEvent(ev);
    }

    /** Returns true while a sideways swipe owns the gesture. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The same DOWN may come through onInterceptTouchEvent and onTouchEvent.
                if (ev.getDownTime() == downTime) {
                    // A repeated DOWN reports the same claim as the first delivery, so a closing
                    // touch is claimed on both paths.
                    return touchState == STATE_CLOSING;
                }
                downTime = ev.getDownTime();
                downX = ev.getX();
                downY = ev.getY();
                touchState = STATE_NONE;
                // Outside any row this gives -1, getChildAt then returns null, and touchRow is
                // null. Header rows are not RowLayouts, so they give null as well.
                int position = pointToPosition((int) downX, (int) downY);
                View child = getChildAt(position - getFirstVisiblePosition());
                touchRow = child instanceof RowLayout ? (RowLayout) child : null;
                // RowLayout.position is the adapter position, which differs from the list position
                // when header views come first.
                touchPosition = touchRow == null ? position : touchRow.position;
                // A DOWN on another row, or on the open row left of its revealed menu, closes the
                // menu and claims the whole gesture. A DOWN on the buttons passes through so they
                // can be clicked. Example: width 1080 and offset -300 mean any x below 780 closes.
                if (openRow != null && (openRow != touchRow || downX < openRow.getWidth() + openRow.offset())) {
                    closeOpenRow();
                    touchState = STATE_CLOSING;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (touchState == STATE_CLOSING) {
                    return true;
                }
                if (touchState == STATE_NONE) {
                    // Vertical movement wins only when it passes the slop and is larger than the
                    // sideways movement: dx 5, dy 20 with slop 16 makes a scroll.
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        touchState = STATE_SCROLL;
                        if (onDetectScrollListener != null) {
                            // dy > 0 means the finger moved down the screen, which is reported as
                            // onUpScrolling.
                            if (dy > 0) {
                                onDetectScrollListener.onUpScrolling();
                            } else {
                                onDetectScrollListener.onDownScrolling();
                            }
                        }
                    } else if (Math.abs(dx) > touchSlop && touchRow != null && touchRow.canSwipe()) {
                        // Rows with swipe turned off or with an empty menu never reach this point.
                        // Their gesture stays NONE, so a later vertical drag can still become a
                        // scroll.
                        touchState = STATE_SWIPE;
                        ViewParent parent = getParent();
                        if (parent != null) {
                            // Keeps scrolling parents from taking over the rest of the swipe.
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        // The list drops its press / long-press of this gesture.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        if (onSwipeListener != null) {
                            onSwipeListener.onSwipeStart(touchPosition);
                        }
                    }
                }
                if (touchState == STATE_SWIPE) {
                    // Offsets are measured from where the row started, and an open row starts at
                    // minus its menu width. Example: menu 300, open row, dx +120 gives -180.
                    touchRow.slideTo((touchRow == openRow ? -touchRow.menuWidth() : 0) + dx);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // At the end of the gesture only a CLOSING touch is claimed. A scroll or a plain
                // tap resets to NONE and is left to the list.
                if (touchState != STATE_SWIPE) {
                    boolean closing = touchState == STATE_CLOSING;
                    touchState = STATE_NONE;
                    return closing;
                }
                touchState = STATE_NONE;
                // A CANCEL never opens the menu. On release it opens when more than half of it
                // shows: with a menu of 300, offset -160 opens and -140 does not.
                boolean open = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && -touchRow.offset() > touchRow.menuWidth() / 2f;
                if (onSwipeListener != null) {
                    onSwipeListener.onSwipeEnd(touchPosition);
                }
                if (open) {
                    touchRow.slideTo(-touchRow.menuWidth());
                    // onMenuOpen fires only when a different row becomes open, not when the open
                    // row is dragged and released open again.
                    if (openRow != touchRow) {
                        openRow = touchRow;
                        if (onMenuStateChangeListener != null) {
                            onMenuStateChangeListener.onMenuOpen(touchPosition);
                        }
                    }
                } else if (touchRow == openRow) {
                    // Releasing the open row short of half its menu closes it and reports
                    // onMenuClose.
                    closeOpenRow();
                } else {
                    // A row that was not open springs back with no menu callback.
                    touchRow.slideTo(0);
                }
                return true;
            default:
                // Other actions, such as a second finger, go to whoever owns the gesture.
                return touchState == STATE_SWIPE || touchState == STATE_CLOSING;
        }
    }

    /**
     * Only called while openRow is non-null.
     */
    private void closeOpenRow() {
        RowLayout row = openRow;
        openRow = null;
        row.slideTo(0);
        if (onMenuStateChangeListener != null) {
            onMenuStateChangeListener.onMenuClose(row.position);
        }
    }

    /**
     * A listener returning true keeps the menu open. A click on a row that is not the open one
     * leaves openRow as it is.
     */
    private void onMenuItemClick(RowLayout row, int index) {
        boolean keepOpen = onMenuItemClickListener != null
                && onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!keepOpen && row == openRow) {
            closeOpenRow();
        }
    }

    /** A row: the menu buttons at the right edge, and the adapter's view over them. */
    private class RowLayout extends FrameLayout {
        /**
         * Built once when the row is created and kept across recycling. The list recycles views
         * only within the view type MenuAdapter reports, which is the type the menu was built for.
         */
        private final SwipeMenu menu;
        private final LinearLayout menuView;
        private View contentView;
        private int position;
        private boolean swipEnable = true;

        RowLayout(Context context, SwipeMenu menu) {
            super(context);
            this.menu = menu;
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            // The menu is pinned to the right edge under the content, and moving the content left
            // uncovers it.
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                    Gravity.RIGHT));
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                menuView.addView(createItemView(context, menu.getMenuItems().get(i), i));
            }
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        private View createItemView(Context context, SwipeMenuItem item, final int index) {
            LinearLayout itemView = new LinearLayout(context);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackgroundDrawable(item.getBackground());
            // Width is the item's pixel width, and the height fills the row.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(),
                    LayoutParams.MATCH_PARENT));
            if (item.getIcon() != null) {
                ImageView icon = new ImageView(context);
                icon.setImageDrawable(item.getIcon());
                itemView.addView(icon);
            }
            if (item.getTitle() != null) {
                TextView title = new TextView(context);
                title.setText(item.getTitle());
                title.setGravity(Gravity.CENTER);
                title.setTextColor(item.getTitleColor());
                if (item.getTitleSize() > 0) {
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                itemView.addView(title);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index is fixed for each button, but row.position is read at click time, so a
                    // recycled row reports its current position.
                    onMenuItemClick(RowLayout.this, index);
                }
            });
            return itemView;
        }

        void bind(int position, View content, boolean swipEnable) {
            this.position = position;
            this.swipEnable = swipEnable;
            // Re-adding the same content is skipped. A new view is first detached from any old
            // parent, since a view can have only one parent.
            if (content != contentView) {
                if (contentView != null) {
                    removeView(contentView);
                }
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                contentView = content;
                addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // A rebound row is shown closed for its new data, so it stops being the open row
            // without any onMenuClose call.
            if (this == openRow) {
                openRow = null;
            }
            slideTo(0);
        }

        boolean canSwipe() {
            return swipEnable && !menu.getMenuItems().isEmpty();
        }

        /**
         * The sum of the item widths, recomputed on each call; it is the furthest the content can
         * slide.
         */
        int menuWidth() {
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                width += item.getWidth();
            }
            return width;
        }

        float offset() {
            return contentView.getTranslationX();
        }

        void slideTo(float x) {
            // Clamps x to the range from -menuWidth to 0, so the content never slides right or
            // past its menu.
            contentView.setTranslationX(Math.max(-menuWidth(), Math.min(0, x)));
        }
    }

    /** Hands the rows to the list wrapped in RowLayouts, one menu per row of the row's type. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Any recycled view handed back here is a RowLayout, since this adapter returns
            // nothing else.
            RowLayout row = (RowLayout) convertView;
            if (row == null) {
                // Each new row gets its own menu, built by the creator for this position's view
                // type.
                SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new RowLayout(parent.getContext(), menu);
            }
            boolean swipEnable = true;
            // The row's current content is offered to the wrapped adapter as convertView, unless a
            // BaseSwipListAdapter asks not to reuse it.
            View convertContent = row.contentView;
            if (adapter instanceof BaseSwipListAdapter) {
                swipEnable = ((BaseSwipListAdapter) adapter).getSwipEnableByPosition(position);
                if (!((BaseSwipListAdapter) adapter).reuseConvertView()) {
                    convertContent = null;
                }
            }
            // Any adapter that is not a BaseSwipListAdapter gets swipe enabled on every row.
            row.bind(position, adapter.getView(position, convertContent, parent), swipEnable);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the wrapped adapter, so its data change notices reach the
            // list directly.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}

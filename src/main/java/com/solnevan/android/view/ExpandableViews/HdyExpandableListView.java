/*
 * Shows an ExpandableListAdapter's groups as the rows of a plain ListView and expands a group by
 * adding its children to a LinearLayout inside the group row, found through the id resource named
 * by KEY_CHILDS_CONTAINER_ID_NAME. setExpandableListAdapter wraps the adapter in a BaseAdapter
 * that tags each row with its group position and sends row clicks to groupOnClickListener. That
 * listener collapses an expanded group, or expands a collapsed one that the group click listener
 * does not consume. A group counts as expanded exactly when its container holds child views:
 * expandGroup fills the container and animates its height up, and collapseGroup animates it down
 * and then empties it. Only rows currently on screen can be expanded or collapsed, and with the
 * height-update option the list resizes itself along with each animation.
 */
package com.solnevan.android.view.ExpandableViews;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class HdyExpandableListView extends ListView implements AdapterView.OnItemClickListener {
    /**
     * Keys of the map stored as each child view's tag, read back by childOnClickListener to report
     * that child's group and child positions.
     */
    private static final String KEY_GROUP_POSITION = "KEY_GROUP_POSITION";
    private static final String KEY_CHILD_POSITION = "KEY_CHILD_POSITION";
    /**
     * Id resource name looked up in the app's package; a group view must contain a LinearLayout
     * with this id, otherwise expand and collapse do nothing for it.
     */
    public final static String KEY_CHILDS_CONTAINER_ID_NAME = "hdyExpandableListViewChildsContainer";
    /**
     * Length in milliseconds of every expand and collapse animation, used for both the child
     * container and the list height.
     */
    public final static int ANIM_DURATION = 350;

    private ExpandableListAdapter expandableListAdapter;
    private ExpandableListView.OnGroupExpandListener onGroupExpandListener;
    private ExpandableListView.OnGroupClickListener onGroupClickListener;
    private ExpandableListView.OnGroupCollapseListener onGroupCollapseListener;
    private ExpandableListView.OnChildClickListener onChildClickListener;
    /**
     * When true, onMeasure lets the list take its whole content height and expand/collapse animate
     * the list's own height; init also reads it to hide the scroll bar, so set it before the
     * adapter for that part.
     */
    private boolean isUpdateHeightWhenExpandAndCollapse = false;
    /**
     * When true, expanding a group first collapses the other expanded groups that are on screen.
     */
    private boolean isCollapseOthersWhenExpand = false;

    public HdyExpandableListView(Context context) {
        super(context);
    }

    public HdyExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HdyExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HdyExpandableListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ExpandableListAdapter getExpandableListAdapter() {
        return expandableListAdapter;
    }

    public void setExpandableListAdapter(ExpandableListAdapter expandableListAdapter) {
        this.expandableListAdapter = expandableListAdapter;

        // A null adapter is stored but init is skipped, so setAdapter is not called.
        if (null == expandableListAdapter) {
            return;
        }

        init();
    }

    public ExpandableListView.OnGroupExpandListener getOnGroupExpandListener() {
        return this.onGroupExpandListener;
    }

    public void setOnGroupExpandListener(ExpandableListView.OnGroupExpandListener mListener) {
        this.onGroupExpandListener = mListener;
    }

    public ExpandableListView.OnGroupClickListener getOnGroupClickListener() {
        return this.onGroupClickListener;
    }

    public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener mListener) {
        this.onGroupClickListener = mListener;
    }

    public ExpandableListView.OnGroupCollapseListener getOnGroupCollapseListener() {
        return this.onGroupCollapseListener;
    }

    public void setOnGroupCollapseListener(ExpandableListView.OnGroupCollapseListener mListener) {
        this.onGroupCollapseListener = mListener;
    }

    public ExpandableListView.OnChildClickListener getOnChildClickListener() {
        return this.onChildClickListener;
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener mListener) {
        this.onChildClickListener = mListener;
    }

    public boolean isUpdateHeightWhenExpandAndCollapse() {
        return this.isUpdateHeightWhenExpandAndCollapse;
    }

    public void setUpdateHeightWhenExpandAndCollapse(boolean isUpdate) {
        this.isUpdateHeightWhenExpandAndCollapse = isUpdate;
    }

    public boolean isCollapseOthersWhenExpand() {
        return this.isCollapseOthersWhenExpand;
    }

    public void setCollapseOthersWhenExpand(boolean isCollapse) {
        this.isCollapseOthersWhenExpand = isCollapse;
    }

    /**
     * Installs a BaseAdapter whose rows are the groups, passing count, item and id straight to
     * expandableListAdapter; the transparent selector and cache color hint stop the ListView from
     * drawing its own highlight over rows.
     */
    private void init() {
        this.setSelector(android.R.color.transparent);
        this.setCacheColorHint(getContext().getResources().getColor(android.R.color.transparent));
        if (isUpdateHeightWhenExpandAndCollapse) {
            this.setVerticalScrollBarEnabled(false);
        }
        this.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return expandableListAdapter.getGroupCount();
            }

            @Override
            public Object getItem(int groupPosition) {
                return expandableListAdapter.getGroup(groupPosition);
            }

            @Override
            public long getItemId(int groupPosition) {
                return expandableListAdapter.getGroupId(groupPosition);
            }

            @Override
            public View getView(int groupPosition, View convertView, ViewGroup root) {
                // The old tag is the group position this recycled row last showed, or null for a
                // new row, and it is read before getGroupView reuses the row.
                Object oldTag = (null != convertView) ? convertView.getTag() : null;
                // Rows are always requested as not expanded; the expanded look comes only from the
                // children placed in the container.
                View groupView = expandableListAdapter.getGroupView(groupPosition, false, convertView, root);
                // A row reused from another group drops that group's children.
                if (!Integer.valueOf(groupPosition).equals(oldTag)) {
                    LinearLayout childsContainer = getChildsContainer(groupView);
                    if (null != childsContainer && childsContainer.getChildCount() > 0) {
                        childsContainer.removeAllViews();
                        // Height 0 keeps the emptied container from taking space and matches the
                        // state that expandGroup starts its animation from.
                        childsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                    }
                }
                // The row's own click listener takes row clicks, and the Integer tag is how
                // groupOnClickListener learns the group position.
                groupView.setClickable(true);
                groupView.setTag(Integer.valueOf(groupPosition));
                groupView.setOnClickListener(groupOnClickListener);
                return groupView;
            }
        });
    }

    /**
     * Nothing happens unless a group click listener is set; an expanded group collapses without
     * asking the listener, while a collapsed group expands only when onGroupClick returns false.
     * The listener gets null as the parent and 0 as the id.
     */
    private OnClickListener groupOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View groupView) {
            if (null == onGroupClickListener) {
                return;
            }

            int groupPosition = (Integer) groupView.getTag();

            if (HdyExpandableListView.this.isGroupExpanded(groupView)) {
                collapseGroup(groupPosition);
            } else if (!onGroupClickListener.onGroupClick(null, groupView, groupPosition, 0)) {
                expandGroup(groupPosition);
            }
        }
    };

    /**
     * Reports a click on a selectable child with the positions from its tag map and the id from
     * the adapter, passing null as the parent view.
     */
    private OnClickListener childOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View childView) {
            if (null != onChildClickListener) {
                @SuppressWarnings("unchecked") Map<String, Integer> data =
                        (Map<String, Integer>) childView.getTag();
                int groupPosition = data.get(KEY_GROUP_POSITION);
                int childPosition = data.get(KEY_CHILD_POSITION);
                onChildClickListener.onChildClick(null, childView, groupPosition, childPosition, expandableListAdapter.getChildId(groupPosition, childPosition));
            }
        }
    };

    /**
     * A group scrolled off screen reports false because its row view cannot be found.
     */
    public boolean isGroupExpanded(int groupPosition) {
        View groupView = getGroupViewByPosition(groupPosition);
        if (null == groupView) {
            return false;
        }
        return isGroupExpanded(groupView);
    }

    /**
     * Expanded state lives only in the container's child count, which collapseGroup clears when
     * its animation ends, so a group that is still collapsing counts as expanded.
     */
    private boolean isGroupExpanded(View groupView) {

        final ViewGroup childsContainer = getChildsContainer(groupView);

        if (null == childsContainer) {
            return false;
        }
        return childsContainer.getChildCount() > 0;
    }

    /**
     * Does nothing when the group row is off screen, has no container, or is already expanded.
     */
    public void expandGroup(final int groupPosition) {

        final View groupView = getGroupViewByPosition(groupPosition);

        if (null == groupView) {
            return;
        }

        final LinearLayout childsContainer = getChildsContainer(groupView);

        if (null == childsContainer) {
            return;
        }

        if (childsContainer.getChildCount() > 0) {
            return;
        }

        // Height 0 before the children are added keeps them hidden until the animation grows the
        // container.
        childsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

        // listChildsHeight sums the current heights of containers collapsed below, so the list
        // height changes only by the net difference.
        final int listOldHeight = getHeight();
        int listChildsHeight = 0;
        // Only rows on screen are found here, so expanded groups that are scrolled away stay open;
        // they are collapsed without list resizing because the single list animation below
        // accounts for their height.
        if (isCollapseOthersWhenExpand) {
            for (int i = 0; i < getAdapter().getCount(); i++) {
                View otherGroupView = getGroupViewByPosition(i);
                if ((otherGroupView != null) && (otherGroupView != groupView)) {
                    LinearLayout otherChildsContainer = getChildsContainer(otherGroupView);
                    if (otherChildsContainer != null) {
                        listChildsHeight += otherChildsContainer.getHeight();
                    }
                    collapseGroup(i, false);
                }
            }
        }

        // Child views are always created fresh with a null convertView and added in order;
        // isLastChild is true only for the final position.
        for (int childPosition = 0; childPosition < expandableListAdapter.getChildrenCount(groupPosition); childPosition++) {
            final int numberOfChilds = expandableListAdapter.getChildrenCount(groupPosition);
            View childView = expandableListAdapter.getChildView(groupPosition, childPosition, (childPosition == numberOfChilds - 1), null, childsContainer);
            if (null == childView) {
                continue;
            }
            // Each child carries its own positions in a tag map, because the shared
            // childOnClickListener has no other way to tell which child was clicked.
            Map<String, Integer> data = new HashMap<String, Integer>();
            data.put(KEY_GROUP_POSITION, groupPosition);
            data.put(KEY_CHILD_POSITION, childPosition);
            childView.setTag(data);
            // Every added child is clickable, but only selectable ones get the listener, so clicks
            // on the others give no callback.
            childView.setClickable(true);
            childsContainer.addView(childView);
            if (expandableListAdapter.isChildSelectable(groupPosition, childPosition)) {
                childView.setOnClickListener(childOnClickListener);
            }
        }

        // Measuring at the group's exact width with an unspecified height gives the container's
        // full natural height, which is the animation target.
        childsContainer.measure(MeasureSpec.makeMeasureSpec(groupView.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int childsHeight = childsContainer.getMeasuredHeight();
        // Example: the new children measure 300 and an open group of 200 was collapsed, so the
        // list grows by 100; when no others are collapsed it grows by the full 300.
        final int listNeedChangeHeight = childsHeight - listChildsHeight;

        // These same params objects are changed in place on every animation frame and set again to
        // request layout.
        final ViewGroup.LayoutParams childsContainerLayoutParams = childsContainer.getLayoutParams();
        final ViewGroup.LayoutParams listLayoutParams = this.getLayoutParams();

        final ValueAnimator childsAnimator = ValueAnimator.ofInt(0, childsHeight);
        childsAnimator.setDuration(ANIM_DURATION);
        childsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                childsContainerLayoutParams.height = (Integer) animation.getAnimatedValue();
                childsContainer.setLayoutParams(childsContainerLayoutParams);
            }
        });
        childsAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The expand listener fires once the container reaches full height, not when
                // expansion starts.
                if (onGroupExpandListener != null) {
                    onGroupExpandListener.onGroupExpand(groupPosition);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        childsAnimator.start();

        // The list animator runs alongside the container animator with the same duration, so the
        // list and row heights change together.
        if (isUpdateHeightWhenExpandAndCollapse) {
            ValueAnimator listAnimator = ValueAnimator.ofInt(listOldHeight, listOldHeight
                    + listNeedChangeHeight);
            listAnimator.setDuration(ANIM_DURATION);
            listAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    listLayoutParams.height = (Integer) animation.getAnimatedValue();
                    HdyExpandableListView.this.setLayoutParams(listLayoutParams);
                }
            });
            listAnimator.start();
        }

    }

    /**
     * Shrinks the container from its current laid-out height to 0 and removes the child views only
     * afterwards; it returns early for an off-screen row, a missing container, or a group that is
     * already collapsed.
     */
    private void collapseGroup(final int groupPosition, final boolean isUpdateListHeight) {

        final View groupView = getGroupViewByPosition(groupPosition);

        if (null == groupView) {
            return;
        }
        final LinearLayout childsContainer = getChildsContainer(groupView);

        if (null == childsContainer) {
            return;
        }
        if (childsContainer.getChildCount() == 0) {
            return;
        }

        final int listOldHeight = getHeight();
        final int childsHeight = childsContainer.getHeight();

        final ViewGroup.LayoutParams childsContainerLayoutParams = childsContainer.getLayoutParams();
        final ViewGroup.LayoutParams listLayoutParams = this.getLayoutParams();

        final ValueAnimator childsAnimator = ValueAnimator.ofInt(childsHeight, 0);
        childsAnimator.setDuration(ANIM_DURATION);
        childsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                childsContainerLayoutParams.height = (Integer) animation.getAnimatedValue();
                childsContainer.setLayoutParams(childsContainerLayoutParams);
                // The list shrinks by as much as the container has shrunk so far; example:
                // container 200, list 800, animated value 50 gives delta 150 and a list height of
                // 650.
                if (isUpdateListHeight) {
                    int delta = childsHeight - (Integer) animation.getAnimatedValue();
                    listLayoutParams.height = listOldHeight - delta;
                    HdyExpandableListView.this.setLayoutParams(listLayoutParams);
                }
            }
        });
        childsAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the children is what makes the group count as collapsed; the container
                // is left at height 0.
                childsContainer.removeAllViews();
                if (null != onGroupCollapseListener) {
                    onGroupCollapseListener.onGroupCollapse(groupPosition);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        childsAnimator.start();
    }

    /**
     * The public collapse follows the height-update option, while expandGroup calls the private
     * form with false.
     */
    public void collapseGroup(int groupPosition) {
        collapseGroup(groupPosition, isUpdateHeightWhenExpandAndCollapse);
    }

    /**
     * Looks up the id by name on every call; 0 means the app defines no such id resource, and the
     * view that is found must be a LinearLayout or the cast throws.
     */
    private LinearLayout getChildsContainer(View groupView) {
        int childsContainerId = getContext().getResources().getIdentifier(KEY_CHILDS_CONTAINER_ID_NAME, "id", getContext().getPackageName());
        if (childsContainerId == 0) {
            return null;
        }
        View childsContainerView = groupView.findViewById(childsContainerId);
        if (null == childsContainerView) {
            return null;
        }
        return ((LinearLayout) childsContainerView);
    }

    private int getChildsHeight(View groupView) {
        LinearLayout childsContainer = getChildsContainer(groupView);
        if (null == childsContainer) {
            return 0;
        }
        childsContainer.measure(MeasureSpec.makeMeasureSpec(groupView.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return childsContainer.getMeasuredHeight();
    }

    /**
     * Maps an adapter position to an on-screen row; example: first visible 3 with 5 row views
     * covers positions 3 to 7, so position 5 is child index 2, and anything outside that range
     * gives null.
     */
    public View getGroupViewByPosition(int groupPosition) {
        int firstVisiblePosition = getFirstVisiblePosition();
        int lastVisiblePosition = getChildCount() + firstVisiblePosition - 1;
        if (groupPosition < firstVisiblePosition || groupPosition > lastVisiblePosition) {
            return null;
        }
        return getChildAt(groupPosition - firstVisiblePosition);
    }

    /**
     * Row clicks are handled by the listener set on each group view, so this callback does
     * nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Any item click listener passed here is dropped; group and child clicks go through the
     * expandable listener setters instead.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits beside the two mode bits of a
        // MeasureSpec; with the option off, the parent's spec is used unchanged.
        if (isUpdateHeightWhenExpandAndCollapse) {
            // Let the list take the full height of its content
            int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

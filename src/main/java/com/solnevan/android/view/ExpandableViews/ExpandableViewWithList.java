/*
 * Shows a two-level pick list, built from a JSON array, inside the extended area of an
 * ExpandableView; it highlights the chosen group or child and stores that item's ids in the
 * default shared preferences. setData filters the array and initDefault maps stored ids back to
 * positions. The first triggerExtendedView inflates every row once through setupViews and attaches
 * an adapter that hands out those prebuilt rows. Clicks pass through onGroupClick and onChildClick
 * to setGroupSelected and setChildSelected, which recolor titles, move selectedGroupPosition and
 * selectedChildPosition, and call saveSelection. Only one group stays expanded at a time, and a
 * position of -1 means nothing is selected.
 */
package com.solnevan.android.view.ExpandableViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevan.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own ExpandableListView for expand, collapse, group click and child click; init
 * registers this instance for all four.
 */
public class ExpandableViewWithList extends ExpandableView implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    /**
     * When true, a selection made by a click closes the extended view if it is open; init sets it
     * to true.
     */
    private boolean autoHideExtendedViewAfterSelected;
    private OnGroupSeletedListener onGroupSeletedListener;
    private OnChildSeletedListener onChildSeletedListener;

    protected String keyGroupSharedPreferences;
    protected String keyChildSharedPreferences;

    /**
     * Field names read from each JSON entry; setData filters by keyId at the moment it runs, so
     * changing keyId afterwards does not refilter the current data.
     */
    private String keyId = "Id";
    private String keyName = "Value";
    private String keySubList = "SubList";
    /**
     * Created in init; its adapter stays null until the first triggerExtendedView, and that null
     * check is how lazy setup and clearSelection know whether rows exist yet.
     */
    protected ExpandableListViewInScrollView expandableListView;
    protected JSONArray data;
    /**
     * Index i holds the row for data entry i, and childViews.get(i) holds the rows of that entry's
     * sub list in order; setupViews rebuilds both.
     */
    protected List<View> groupViews = new ArrayList<View>();
    protected List<List<View>> childViews = new ArrayList<List<View>>();
    /**
     * Group the list last expanded; onGroupExpand collapses it when a different group opens.
     */
    protected int expandedPosition = 0;
    /**
     * Both are -1 when nothing is selected; a child position only has meaning together with the
     * group position it belongs to.
     */
    protected int selectedGroupPosition;
    protected int selectedChildPosition;
    /**
     * Reads counts from data and returns the prebuilt rows; reloadData replaces it with a fresh
     * instance.
     */
    protected BaseExpandableListAdapter adapter = new ExpandableListAdapter();

    public ExpandableViewWithList(Context context) {
        super(context);
    }

    public ExpandableViewWithList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableViewWithList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        //set default
        selectedChildPosition = -1;
        selectedGroupPosition = -1;
        autoHideExtendedViewAfterSelected = true;

        //setup expandable list
        expandableListView = new ExpandableListViewInScrollView(getContext());
        // Removes the default indicator, dividers and selector highlight so the inflated rows draw
        // their own arrow and title colors.
        expandableListView.setGroupIndicator(null);
        expandableListView.setDivider(null);
        expandableListView.setChildDivider(null);
        expandableListView.setDividerHeight(0);
        expandableListView.setSelector(R.color.transparent);
        // All four callbacks come back to this view, which tracks selection and arrow state
        // itself.
        expandableListView.setOnGroupExpandListener(this);
        expandableListView.setOnGroupCollapseListener(this);
        expandableListView.setOnGroupClickListener(this);
        expandableListView.setOnChildClickListener(this);
        extendedViewContainer.addView(expandableListView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeySubList() {
        return keySubList;
    }

    public void setKeySubList(String keySubList) {
        this.keySubList = keySubList;
    }

    /**
     * get the data using to set up
     *
     * @return the data using to set up
     */
    public JSONArray getData() {
        return data;
    }

    /**
     * set the data using to set up
     *
     * @param data a JSONArray has format: [{keyId:, keyName:, keySubList:[]}]
     */
    public void setData(JSONArray data) {
        // The array is stored before filtering, so if any JSON read below fails the unfiltered
        // array is kept.
        this.data = data;
        if (data != null) {
            try {
                // If the first entry has id "0" or an empty id, drop every entry with such an id
                if (data.getJSONObject(0).getString(keyId).equals("0") || TextUtils.isEmpty(data.getJSONObject(0).getString(keyId))) {
                    // Example: ids "0", "5", "" become just "5"; ids "3", "0" are kept unchanged
                    // because the first id is neither "0" nor empty. An empty array makes
                    // getJSONObject(0) throw, which is caught and leaves the array as given.
                    JSONArray filterData = new JSONArray();

                    for(int i=0; i<data.length(); i++ ) {
                        // An entry without keyId makes getString throw, which abandons the whole
                        // filter and leaves the original array in place.
                        if(!data.getJSONObject(i).getString(keyId).equals("0") && !TextUtils.isEmpty(data.getJSONObject(i).getString(keyId))) {
                            filterData.put(data.getJSONObject(i));
                        }
                    }
                    this.data = filterData;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * set up view when trigger
     *
     * @param dataSetUp a JSONArray to set up the list
     */
    protected void setupViews(JSONArray dataSetUp) {
        // Clears both lists so repeated calls rebuild from scratch rather than appending.
        groupViews.clear();
        childViews.clear();
        for (int i = 0; dataSetUp != null && i < dataSetUp.length(); i++) {
            View groupView = LayoutInflater.from(getContext()).inflate(R.layout.expandable_group_list_item, null);
            // The arrow starts hidden and becomes visible only when the sub list has at least one
            // item; onGroupExpand and onGroupCollapse swap its image only when it is visible.
            groupView.findViewById(R.id.ddlGroupListItem_downArrow).setVisibility(View.GONE);
            // Both lists get their entry before any JSON read, so a failed read still leaves one
            // entry per group and indices stay aligned with data.
            groupViews.add(groupView);
            List<View> childView = new ArrayList<View>();
            childViews.add(childView);
            try {
                JSONObject dataGroup = dataSetUp.getJSONObject(i);
                if (dataGroup.has(keySubList)) {
                    JSONArray subItems = dataGroup.getJSONArray(keySubList);
                    if(subItems.length() > 0) {
                        groupView.findViewById(R.id.ddlGroupListItem_downArrow).setVisibility(View.VISIBLE);
                    }
                    for (int j = 0; j < subItems.length(); j++) {
                        View subItemView = LayoutInflater.from(getContext()).inflate(R.layout.expandable_child_list_item, null);
                        ((TextView) subItemView.findViewById(R.id.ddlGroupListSubitem_title)).setText(dataGroup.getJSONArray(keySubList).getJSONObject(j).getString(keyName));
                        childView.add(subItemView);
                    }
                }
                ((TextView) groupView.findViewById(R.id.ddlGroupListItem_title)).setText(dataGroup.getString(keyName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get flag if this ExpandableViewWithList auto hide itself after a child selected
     *
     * @return true if auto hide, otherwise false.
     */
    public boolean isAutoHideExtendedViewAfterSelected() {
        return autoHideExtendedViewAfterSelected;
    }

    /**
     * set flag if this ExpandableViewWithList auto hide itself after a child selected
     *
     * @param autoHideExtendedViewAfterSelected true if auto hide, otherwise false.
     */
    public void setAutoHideExtendedViewAfterSelected(boolean autoHideExtendedViewAfterSelected) {
        this.autoHideExtendedViewAfterSelected = autoHideExtendedViewAfterSelected;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Highlight and stored ids are updated before closing and before the listener runs, so a
        // listener calling getSelectedChildId sees the new child.
        setChildSelected(groupPosition, childPosition);
        if(autoHideExtendedViewAfterSelected && isExtendedViewExpanded()){
            triggerExtendedView();
        }
        if (onChildSeletedListener != null) {
            onChildSeletedListener.onChildSeleted(groupPosition, childPosition);
        }
        // Returning true tells the list the click was handled.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Only groups without children are selectable; others just expand
        if (adapter.getChildrenCount(groupPosition) == 0) {
            // selectedGroupPosition still names the previously selected group here, so this clears
            // the old child's highlight inside its own group before setGroupSelected moves the
            // group.
            if (selectedChildPosition > -1) {
                ((TextView) childViews.get(selectedGroupPosition).get(selectedChildPosition)
                        .findViewById(R.id.ddlGroupListSubitem_title))
                        .setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
                selectedChildPosition = -1;
            }
            setGroupSelected(groupPosition);
            if(autoHideExtendedViewAfterSelected && isExtendedViewExpanded()){
                triggerExtendedView();
            }
            if (onGroupSeletedListener != null) {
                onGroupSeletedListener.onGroupSeleted(groupPosition);
            }
            // Returning true marks the click as handled, so a childless group is selected instead
            // of being toggled.
            return true;
        }
        // Returning false lets ExpandableListView expand or collapse the group as usual, which
        // then calls onGroupExpand or onGroupCollapse.
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Restores the down arrow only on groups that have children, since the arrow stays hidden
        // on the others.
        ImageView downArrow = (ImageView) groupViews.get(groupPosition).findViewById(R.id.ddlGroupListItem_downArrow);
        if(downArrow.getVisibility() == View.VISIBLE) {
            downArrow.setImageResource(R.drawable.icon_down_arrow);
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Keeps a single group open: if group 2 is open and group 4 opens, group 2 is collapsed
        // and expandedPosition becomes 4.
        if (groupPosition != expandedPosition) {
            if (expandableListView.isGroupExpanded(expandedPosition)) {
                expandableListView.collapseGroup(expandedPosition);
            }
        }
        expandedPosition = groupPosition;

        // Points the arrow up on the newly opened group when it has children.
        ImageView downArrow = (ImageView) groupViews.get(groupPosition).findViewById(R.id.ddlGroupListItem_downArrow);
        if(downArrow.getVisibility() == View.VISIBLE) {
            downArrow.setImageResource(R.drawable.icon_up_blue_arrow);
        }
    }

    /**
     * set a group selected
     *
     * @param groupPositionSelected position of selected group
     */
    public void setGroupSelected(int groupPositionSelected) {
        // Resets the previously selected group's title to the normal color selector before
        // highlighting the new one in blue.
        int selectedPosition = selectedGroupPosition;
        if (selectedPosition > -1) {
            ((TextView) groupViews.get(selectedPosition)
                    .findViewById(R.id.ddlGroupListItem_title))
                    .setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
        }
        ((TextView) groupViews.get(groupPositionSelected)
                .findViewById(R.id.ddlGroupListItem_title))
                .setTextColor(getResources().getColor(R.color.text_blue));

        // The position is updated before saveSelection because saveSelection looks up ids by the
        // current positions.
        selectedGroupPosition = groupPositionSelected;
        saveSelection();
    }

    /**
     * set a child selected
     *
     * @param groupPositionSelected position of selected group
     * @param childPositionSelected position of selected child
     */
    public void setChildSelected(int groupPositionSelected, int childPositionSelected) {
        // The previous child is looked up in the previous group, since selectedGroupPosition has
        // not changed yet.
        int selectedPosition = selectedChildPosition;
        if (selectedPosition > -1) {
            ((TextView) childViews.get(selectedGroupPosition).get(selectedPosition)
                    .findViewById(R.id.ddlGroupListSubitem_title))
                    .setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
        }
        // setGroupSelected saves once with the new group and the old child position; the
        // saveSelection call below then stores the finished pair.
        setGroupSelected(groupPositionSelected);
        ((TextView) childViews.get(groupPositionSelected).get(childPositionSelected)
                .findViewById(R.id.ddlGroupListSubitem_title))
                .setTextColor(getResources().getColor(R.color.text_blue));

        // Set after the highlight so getSelectedChildId reads the new child when saveSelection
        // runs.
        selectedChildPosition = childPositionSelected;
        saveSelection();
    }

    /**
     * clear the selection
     */
    public void clearSelection() {
        // Rows exist only once the adapter is attached, so recoloring is skipped before the first
        // triggerExtendedView; positions are reset either way.
        if (expandableListView.getAdapter() != null) {
            //clear selected group
            if (selectedGroupPosition > -1) {
                ((TextView) groupViews.get(selectedGroupPosition)
                        .findViewById(R.id.ddlGroupListItem_title))
                        .setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
            }
            //clear selected child
            if (selectedChildPosition > -1) {
                ((TextView) childViews.get(selectedGroupPosition).get(selectedChildPosition)
                        .findViewById(R.id.ddlGroupListSubitem_title))
                        .setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
            }
        }

        //reset index
        selectedGroupPosition = -1;
        selectedChildPosition = -1;
        // Both ids are now null, so saveSelection removes both preference keys.
        saveSelection();
    }

    /**
     * get group id of selected group
     *
     * @return id of selected group
     */
    public String getSelectedGroupId() {
        // The id is read from data by position, so it belongs to whatever entry currently sits at
        // that index.
        if (selectedGroupPosition > -1) {
            try {
                return data.getJSONObject(selectedGroupPosition).getString(keyId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * get child id of selected child
     *
     * @return id of selected child
     */
    public String getSelectedChildId() {
        // A child id needs both positions, because the child is looked up inside the selected
        // group's sub list.
        if (selectedChildPosition > -1 && selectedGroupPosition > -1) {
            try {
                // If the group has no sub list, getJSONArray throws, the exception is caught, and
                // null is returned.
                return data.getJSONObject(selectedGroupPosition).getJSONArray(keySubList).getJSONObject(selectedChildPosition).getString(keyId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * set default selection from share preferences
     */
    public void initDefault() {
        // Reads the stored group and child ids written earlier by saveSelection under the
        // configured keys.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String defaultGroupId = preferences.getString(keyGroupSharedPreferences, null);
        String defaultChildId = preferences.getString(keyChildSharedPreferences, null);
        // With no stored group there is nothing to restore, and a stored child without a group is
        // ignored.
        if (defaultGroupId == null) return;
        try {
            // data must already be set. This only sets positions, with no highlighting; the first
            // triggerExtendedView paints them. Stored ids that no longer appear in data leave the
            // positions unchanged.
            for (int i = 0; i < data.length(); i++) {
                if (defaultGroupId.equals(data.getJSONObject(i).getString(keyId))) {
                    selectedGroupPosition = i;
                    if (defaultChildId != null && data.getJSONObject(i).has(keySubList)) {
                        JSONArray subItems = data.getJSONObject(i).getJSONArray(keySubList);
                        for (int j = 0; j < subItems.length(); j++) {
                            if (defaultChildId.equals(subItems.getJSONObject(j).getString(keyId))) {
                                // Only the first matching child is taken.
                                selectedChildPosition = j;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * save current selection into share preferences
     */
    protected void saveSelection() {
        // Ids, not positions, are stored, so initDefault can find the same items even after
        // reordering or filtering.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        String groupId = getSelectedGroupId();
        // A null id removes its key instead of storing a value, so clearing a selection also
        // clears what initDefault would restore.
        if (groupId == null) {
            editor.remove(keyGroupSharedPreferences);
        } else {
            editor.putString(keyGroupSharedPreferences, groupId);
        }
        String childId = getSelectedChildId();
        if (childId == null) {
            editor.remove(keyChildSharedPreferences);
        } else {
            editor.putString(keyChildSharedPreferences, childId);
        }
        // commit writes synchronously, and this runs on every selection change.
        editor.commit();
    }

    /**
     * get key of group share preferences using to set up default selection of group
     *
     * @return key of group share preferences using to set up default selection of group
     */
    public String getKeyGroupSharedPreferences() {
        return keyGroupSharedPreferences;
    }

    /**
     * set key of group share preferences using to set up default selection of group
     *
     * @param keyGroupSharedPreferences key of group share preferences using to set up default selection of group
     */
    public void setKeyGroupSharedPreferences(String keyGroupSharedPreferences) {
        this.keyGroupSharedPreferences = keyGroupSharedPreferences;
    }

    /**
     * get key of child share preferences using to set up default selection of child
     *
     * @return key of child share preferences using to set up default selection of child
     */
    public String getKeyChildSharedPreferences() {
        return keyChildSharedPreferences;
    }

    /**
     * set key of child share preferences using to set up default selection of child
     *
     * @param keyChildSharedPreferences key of child share preferences using to set up default selection of child
     */
    public void setKeyChildSharedPreferences(String keyChildSharedPreferences) {
        this.keyChildSharedPreferences = keyChildSharedPreferences;
    }

    @Override
    public void triggerExtendedView() {
        //setup view if not set
        if(expandableListView.getAdapter() == null) {
            setupViews(data);
            expandableListView.setAdapter(adapter);

            //Check if selected
            if (selectedChildPosition > -1) {
                setChildSelected(selectedGroupPosition, selectedChildPosition);
            } else if (selectedGroupPosition > -1) {
                setGroupSelected(selectedGroupPosition);
            }
        }

        // The superclass handling runs after the list is ready.
        super.triggerExtendedView();
    }

    /**
     * reload the data inside the list
     *
     */
    public void reloadData() {
        // Reset positions, rebuild the views and attach a new adapter
        expandedPosition = -1;
        // Positions are reset without calling saveSelection, so the stored ids remain until the
        // next selection change.
        selectedChildPosition = -1;
        selectedGroupPosition = -1;
        setupViews(data);
        // A new adapter makes the list query counts and rows again; because it is non-null, later
        // triggerExtendedView calls do not rebuild the rows.
        adapter = new ExpandableListAdapter();
        expandableListView.setAdapter(adapter);
    }

    public void setExpandableListViewMaxHeight(int height) {
        expandableListView.setMaxHeight(height);
    }

    /**
     * Serves the rows built by setupViews instead of inflating on demand; its counts come straight
     * from data and must match those row lists.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts come from the sub list length; a group without a sub list, or a failed read,
            // reports zero children, which makes onGroupClick treat it as selectable.
            if (data != null) {
                try {
                    JSONObject itemGroup = data.getJSONObject(groupPosition);
                    if (itemGroup.has(keySubList)) {
                        return itemGroup.getJSONArray(keySubList).length();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            // Returns the prebuilt row and ignores convertView, so every child keeps its own view
            // and its highlight color.
            return childViews.get(groupPosition).get(childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // One group per data entry, or none when data is null.
            if (data != null) {
                return data.length();
            }
            return 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every id is 0 and hasStableIds is false, so the list relies on positions rather than
            // ids.
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Returns the prebuilt group row, whose title color and arrow image carry the
            // selection and expansion state.
            return groupViews.get(groupPosition);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    public OnGroupSeletedListener getOnGroupSeletedListener() {
        return onGroupSeletedListener;
    }

    public void setOnGroupSeletedListener(OnGroupSeletedListener onGroupSeletedListener) {
        this.onGroupSeletedListener = onGroupSeletedListener;
    }

    public OnChildSeletedListener getOnChildSeletedListener() {
        return onChildSeletedListener;
    }

    public void setOnChildSeletedListener(OnChildSeletedListener onChildSeletedListener) {
        this.onChildSeletedListener = onChildSeletedListener;
    }

    /**
     * Called after the highlight and stored ids are updated, and after the view has closed when
     * auto hide applies.
     */
    public interface OnGroupSeletedListener {
        public void onGroupSeleted(int position);
    }

    /**
     * Receives the group position together with the child position inside that group, both taken
     * from the click.
     */
    public interface OnChildSeletedListener {
        public void onChildSeleted(int groupPosition, int childPosition);
    }
}

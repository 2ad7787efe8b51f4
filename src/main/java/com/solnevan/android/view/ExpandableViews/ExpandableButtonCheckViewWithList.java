/*
 * Keeps a multi-select choice over a JSON list of groups, each of which may hold a sub-list of
 * children, and mirrors that choice in the row views and the button text. Taps reach
 * setGroupSelected or setChildSelected. These toggle an id in selectedIdSet and a name in
 * selectedNameSet, recolour the rows, rewrite the button text through refreshButtonTitle and
 * persist the ids through saveSelection. A child whose id is "0" is stored under its group's id,
 * so it and the group share one entry. initDefault replays the saved ids through the same toggles,
 * and clearSelection resets the sets, the rows and the stored key together.
 */
package com.solnevan.android.view.ExpandableViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solnevan.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Multi-select version of the list button. The choice is kept as a set of ids and a list of names,
 * and the ids are saved to the default SharedPreferences under keyGroupSharedPreferences.
 */
public class ExpandableButtonCheckViewWithList extends ExpandableButtonViewWithList {
    /**
     * Ids as stored, after a "0" child id has been replaced by its group id; the TreeSet drops
     * duplicates and keeps string order, which fixes the order of getSelectedIds.
     */
    protected Set<String> selectedIdSet;
    protected Collection<String> selectedNameSet;

    public ExpandableButtonCheckViewWithList(Context context) {
        super(context);
    }

    public ExpandableButtonCheckViewWithList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableButtonCheckViewWithList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void init() {
        super.init();

        setAutoHideExtendedViewAfterSelected(false);

        selectedIdSet = new TreeSet<>();
        // One name per ticked item, so unticking one of two items with the same name keeps the
        // other's.
        selectedNameSet = new ArrayList<>();
    }

    @Override
    public void setChildSelected(int groupPosition, int childPosition) {
        String selectedId = null;
        String selectedName = null;
        try {
            selectedId = data.getJSONObject(groupPosition).getJSONArray(getKeySubList()).getJSONObject(childPosition).getString(getKeyId());
            // An id of "0" is replaced by the group's own id, so that child and the group touch
            // the same entry; e.g. group "12" with children "0" and "34" stores "12" for the first
            // child.
            if(selectedId.equals("0")){
               selectedId = data.getJSONObject(groupPosition).getString(getKeyId());
            }
            selectedName = data.getJSONObject(groupPosition).getJSONArray(getKeySubList()).getJSONObject(childPosition).getString(getKeyName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a lookup threw, selectedId is still null and the tap changes nothing.
        if (selectedId != null) {
            TextView titleLabel = groupViews.get(groupPosition).findViewById(R.id.ddlGroupListItem_title);
            // Whether this tap ticks or unticks is decided by the set, not by the row's colour or
            // tick.
            final boolean wasChecked = selectedIdSet.contains(selectedId);
            if (wasChecked) {
                setChildCheck(groupPosition, childPosition, false);

                // After an untick the group title stays blue while any other child of the group is
                // still held; "0" ids are resolved to the group id the same way as above, so a
                // held group also keeps it blue.
                try {
                    JSONArray subList = data.getJSONObject(groupPosition).getJSONArray(getKeySubList());
                    boolean titleIsBlue = false;
                    for (int i = 0; i < subList.length(); i++) {
                        String subId = subList.getJSONObject(i).getString(getKeyId());
                        if (subId.equals("0")) {
                            subId = data.getJSONObject(groupPosition).getString(getKeyId());
                        }
                        if (selectedIdSet.contains(subId)) {
                            titleIsBlue = true;
                            break;
                        }
                    }

                    if (titleIsBlue == false) {
                        titleLabel.setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On a tick the group title turns blue at once, with no scan needed.
                setChildCheck(groupPosition, childPosition, true);
                titleLabel.setTextColor(getResources().getColor(R.color.text_blue));
            }

            // Dispatches to the protected refreshButtonTitle of this class or of a subclass such
            // as ExpandableLocationsView; the parent's method of the same name is private and is
            // not reached from here.
            refreshButtonTitle();
        }
    }

    /**
     * Sets one child to a given state instead of toggling: it updates both collections, the
     * child's title colour and its tick, then saves, and leaves the group title to the caller.
     * Callers check the set first, because adding an id already present leaves the set unchanged
     * but still appends the name, and removing takes out only the first equal name.
     */
    protected void setChildCheck(int groupPosition, int childPosition, final boolean selected) {
        String selectedId = null;
        String selectedName = null;
        try {
            selectedId = data.getJSONObject(groupPosition).getJSONArray(getKeySubList()).getJSONObject(childPosition).getString(getKeyId());
            if(selectedId.equals("0")){
                selectedId = data.getJSONObject(groupPosition).getString(getKeyId());
            }

            selectedName = data.getJSONObject(groupPosition).getJSONArray(getKeySubList()).getJSONObject(childPosition).getString(getKeyName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View itemView = childViews.get(groupPosition).get(childPosition);
        TextView titleLabel = itemView.findViewById(R.id.ddlGroupListSubitem_title);
        View tickArrow = itemView.findViewById(R.id.ddlGroupListSubitem_tick);

        if (selected) {
            selectedIdSet.add(selectedId);
            selectedNameSet.add(selectedName);

            titleLabel.setTextColor(getResources().getColor(R.color.text_blue));
            tickArrow.setVisibility(View.VISIBLE);
        } else {
            selectedIdSet.remove(selectedId);
            selectedNameSet.remove(selectedName);

            titleLabel.setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
            tickArrow.setVisibility(View.GONE);
        }

        // Saving after every change keeps the stored ids equal to selectedIdSet, including during
        // initDefault's replay.
        saveSelection();
    }

    @Override
    public void setGroupSelected(int groupPosition) {
        String selectedId = null;
        String selectedName = null;
        try {
            selectedId = data.getJSONObject(groupPosition).getString(getKeyId());
            selectedName = data.getJSONObject(groupPosition).getString(getKeyName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The group's own id is toggled with no "0" handling; a group whose first child has id "0"
        // shares this entry with that child, but only the group row's tick and colour change here.
        if (selectedId != null) {
            View groupView = groupViews.get(groupPosition);
            TextView titleLabel = groupView.findViewById(R.id.ddlGroupListItem_title);
            View tickArrow = groupView.findViewById(R.id.ddlGroupListItem_tick);

            final boolean wasChecked = selectedIdSet.contains(selectedId);
            if (wasChecked) {
                selectedIdSet.remove(selectedId);
                selectedNameSet.remove(selectedName);

                titleLabel.setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
                tickArrow.setVisibility(View.GONE);
            } else {
                selectedIdSet.add(selectedId);
                selectedNameSet.add(selectedName);

                titleLabel.setTextColor(getResources().getColor(R.color.text_blue));
                tickArrow.setVisibility(View.VISIBLE);
            }

            refreshButtonTitle();
        }

        // Runs even when the id lookup failed, rewriting the stored ids unchanged.
        saveSelection();
    }

    /**
     * Counts come from selectedNameSet, not selectedIdSet. No names sets null text, which the
     * parent's text watcher turns into a hidden clear button; one name shows that name; three
     * names show "3 Selected".
     */
    protected void refreshButtonTitle() {
        if (selectedNameSet.size() == 0) {
            getButton().setText(null);
        } else if (selectedNameSet.size() == 1) {
            String name = selectedNameSet.iterator().next();
            getButton().setText(name);
        } else {
            getButton().setText(selectedNameSet.size() + " Selected");
        }
    }

    /**
     * Returns null because the choice is held as a set and is read through getSelectedIds instead.
     */
    @Override
    public String getSelectedGroupId() {
        return null;
    }

    @Override
    public String getSelectedChildId() {
        return null;
    }

    /**
     * Joins ids in the set's string order with a comma after each, so {"12","3"} gives "12,3," and
     * an empty set gives "".
     */
    public String getSelectedIds() {
        StringBuilder result = new StringBuilder();
        for (String id : selectedIdSet) {
            result.append(id + ",");
        }
        return result.toString();
    }

    /**
     * Does not call the parent's clearSelection but resets every group and child row itself; the
     * null checks let it run before the row views have been built.
     */
    @Override
    public void clearSelection() {
        selectedNameSet.clear();
        selectedIdSet.clear();

        if (groupViews != null) {
            for (View groupView : groupViews) {
                TextView titleLabel = groupView.findViewById(R.id.ddlGroupListItem_title);
                titleLabel.setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
                View tickArrow = groupView.findViewById(R.id.ddlGroupListItem_tick);
                tickArrow.setVisibility(View.GONE);
            }
        }
        if (childViews != null) {
            for (List<View> childViewSubList : childViews) {
                for (View childView : childViewSubList) {
                    TextView titleLabel = childView.findViewById(R.id.ddlGroupListSubitem_title);
                    titleLabel.setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
                    View tickArrow = childView.findViewById(R.id.ddlGroupListSubitem_tick);
                    tickArrow.setVisibility(View.GONE);
                }
            }
        }
        refreshButtonTitle();
        clearButton.setVisibility(View.GONE);

        saveSelection();
    }

    @Override
    protected void saveSelection() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // An empty set removes the key instead of storing an empty set, so a later initDefault
        // reads null and restores nothing.
        if (selectedIdSet.isEmpty()) {
            editor.remove(keyGroupSharedPreferences);
        } else {
           // a copy: the preferences keep the set they are given and would not see later changes
           editor.putStringSet(keyGroupSharedPreferences, new TreeSet<>(selectedIdSet));
        }
        // commit writes to storage before returning.
        editor.commit();
    }

    /**
     * Rebuilds the choice by replaying the stored ids through the toggle methods, so it expects
     * selectedIdSet not to hold them yet; a second call would untick what the first ticked. It
     * does not call the parent's initDefault.
     */
    @Override
    public void initDefault() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> selectedIds = sharedPreferences.getStringSet(keyGroupSharedPreferences, null);
        if(selectedIds == null){
            return ;
        }
        // The rows must exist before the toggles, since those look up groupViews and childViews by
        // position.
        if (expandableListView.getAdapter() == null) {
            setupViews(data);
            expandableListView.setAdapter(adapter);
        }

        try {
            for (int i = 0; i < data.length(); i++) {
                String selectedId = data.getJSONObject(i).getString(getKeyId());
                // A saved group id is restored through the group row when the group has no
                // sub-list or an empty one. Otherwise it goes through child 0, which
                // setChildSelected maps back to the group id when that child's id is "0".
                if (selectedIds.contains(selectedId)) {
                    if(data.getJSONObject(i).has(getKeySubList()) == false){
                        setGroupSelected(i);
                    }else if(data.getJSONObject(i).getJSONArray(getKeySubList()).length() == 0){
                        setGroupSelected(i);
                    }else {
                        setChildSelected(i, 0);
                    }
                }
                // Children are then matched by their own ids; e.g. saved {"12","34"} with group
                // "12" holding children "0" and "34" ticks child 0 (stored as "12") and then child
                // "34".
                if (data.getJSONObject(i).has(getKeySubList())) {
                    JSONArray subArray = data.getJSONObject(i).getJSONArray(getKeySubList());
                    for (int j = 0; j < subArray.length(); j++) {
                        String subSelectedId = subArray.getJSONObject(j).getString(getKeyId());
                        if (selectedIds.contains(subSelectedId)) {
                            setChildSelected(i, j);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

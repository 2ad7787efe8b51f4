/*
 * Two tappable header areas share one dropdown list provided by ExpandableViewWithList, and each
 * header has its own JSON array and its own key names. Tapping a header copies that header's array
 * and keys into the inherited list, records the active header in dataFlag, and expands the panel.
 * Tapping the active header again collapses the panel, while tapping the other header with the
 * panel open swaps the data without collapsing. Selections made in the list rewrite the active
 * header's label and are stored in that header's slot of selectedIds. Both slots are then passed
 * together to OnSelectedListener.
 */
package com.solnevan.android.view.ExpandableViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.model.SelectedId;

import org.json.JSONArray;
import org.json.JSONException;

public class ExpandableTwoButtonsViewWithList extends ExpandableViewWithList implements View.OnClickListener, ExpandableViewWithList.OnGroupSeletedListener, ExpandableViewWithList.OnChildSeletedListener {

    /**
     * Keys for reading button 1's JSON objects; they reach the inherited key setters only when
     * button 1's data is loaded, so a change here takes effect on the next tap of layout1.
     */
    private String keyId1 = "Id";
    private String keyName1 = "Value";
    private String keySubList1 = "SubList";

    /**
     * Keys for button 2's JSON objects, applied the same way when layout2 loads its data.
     */
    private String keyId2 = "Id";
    private String keyName2 = "Value";
    private String keySubList2 = "SubList";

    /**
     * Each array only supplies the shared list once reloadData(int) assigns it to the inherited
     * data field.
     */
    private JSONArray data1, data2;
    private TextView text1, text2;
    private ImageView arrow1, arrow2;
    private View layout1, layout2, divider;
    // 0 = nothing loaded yet, 1 = first button's data, 2 = second button's data
    private int dataFlag = 0;

    /**
     * Slot 0 holds button 1's choice and slot 1 holds button 2's, indexed by dataFlag - 1, so each
     * button keeps its own selection while the other is shown.
     */
    private SelectedId[] selectedIds;

    public ExpandableTwoButtonsViewWithList(Context context) {
        super(context);
    }

    public ExpandableTwoButtonsViewWithList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableTwoButtonsViewWithList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();

        // The two-button layout is inflated into the inherited mainViewContainer, which must
        // already exist, so super.init() is called first.
        LayoutInflater.from(getContext()).inflate(R.layout.expandableview_two_buttons, mainViewContainer);

        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);

        arrow1 = (ImageView) findViewById(R.id.downArrow1);
        arrow2 = (ImageView) findViewById(R.id.downArrow2);

        divider = findViewById(R.id.divider);
        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);

        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);

        // One SelectedId per button, matching the two possible dataFlag values.
        selectedIds = new SelectedId[]{new SelectedId(), new SelectedId()};

        // The view listens to its own list so that each group or child pick is forwarded to
        // onSelectedListener.
        setOnGroupSeletedListener(this);
        setOnChildSeletedListener(this);
    }

    @Override
    public void onClick(View v) {
        // Example: with the panel open on button 1's list (dataFlag 1), tapping layout2 swaps in
        // data2 and keeps the panel open, while tapping layout1 collapses it.
        switch (v.getId()) {
            case R.id.layout1:
                if (isExtendedViewExpanded()) {
                    if (dataFlag == 1) {
                        collapseExtendedView();
                    } else if (dataFlag == 2) {
                        reloadData(1);
                        // The panel stays open here, so triggerExtendedView, which normally sets
                        // these flags, does not run, and the flags are set by hand.
                        layout1.setSelected(true);
                        layout2.setSelected(false);
                    }
                } else {
                    // Data is loaded before expanding so that triggerExtendedView sees the new
                    // dataFlag when it marks the selected button.
                    reloadData(1);
                    expandExtendedView();
                }
                break;
            case R.id.layout2:
                if (isExtendedViewExpanded()) {
                    if (dataFlag == 2) {
                        collapseExtendedView();
                    } else if (dataFlag == 1) {
                        reloadData(2);
                        layout1.setSelected(false);
                        layout2.setSelected(true);
                    }
                } else {
                    reloadData(2);
                    expandExtendedView();
                }
                break;
        }
    }

    /**
     * Any flag other than 1 or 2 leaves the data, keys and dataFlag unchanged.
     */
    private void reloadData(int flag) {
        switch (flag) {
            case 1:
                // The array and keys are swapped in before the inherited reloadData() so that the
                // reload reads the new array with the matching key names.
                data = data1;
                setKeyId(keyId1);
                setKeyName(keyName1);
                setKeySubList(keySubList1);
                dataFlag = 1;
                reloadData();
                break;
            case 2:
                data = data2;
                setKeyId(keyId2);
                setKeyName(keyName2);
                setKeySubList(keySubList2);
                dataFlag = 2;
                reloadData();
                break;
        }
    }

    @Override
    public void triggerExtendedView() {
        super.triggerExtendedView();
        // The call to super has already toggled visibility, so these reads give the new state. On
        // collapse, both buttons are deselected and the divider turns grey.
        divider.setBackgroundResource(isExtendedViewExpanded() ? R.color.main_color : R.color.light_grey);
        layout1.setSelected(isExtendedViewExpanded() && dataFlag == 1);
        layout2.setSelected(isExtendedViewExpanded() && dataFlag == 2);
    }

    @Override
    public void setChildSelected(int groupPosition, int childPosition) {
        super.setChildSelected(groupPosition, childPosition);
        refreshButtonTitle();
        if (dataFlag > 0) {
            selectedIds[dataFlag - 1].setSectionId(getSelectedGroupId());
            selectedIds[dataFlag - 1].setRowId(getSelectedChildId());
        }
    }

    @Override
    public void setGroupSelected(int groupPosition) {
        super.setGroupSelected(groupPosition);
        refreshButtonTitle();
        if (dataFlag > 0) {
            selectedIds[dataFlag - 1].setSectionId(getSelectedGroupId());
            // A group-only pick clears any row id left from an earlier child pick in the same
            // slot.
            selectedIds[dataFlag - 1].setRowId(null);
        }
    }


    @Override
    public void onGroupSeleted(int groupPosition) {
        if (onSelectedListener != null) {
            onSelectedListener.onSelected(this, selectedIds);
        }
    }

    @Override
    public void onChildSeleted(int groupPosition, int childPosition) {
        if (onSelectedListener != null) {
            onSelectedListener.onSelected(this, selectedIds);
        }
    }

    /**
     * A child pick takes precedence over a group pick: the label is read from
     * data[group][subListKey][child][nameKey]. For example, group 2 and child 0 show the name of
     * the first entry in the third group's sub-list. On a JSONException the old label stays, and
     * with nothing selected the label is cleared.
     */
    private void refreshButtonTitle() {
        TextView textView = dataFlag == 1 ? text1 : text2;
        if (selectedChildPosition > -1) {
            try {
                JSONArray subList = data.getJSONObject(selectedGroupPosition).getJSONArray(getKeySubList());
                textView.setText(subList.getJSONObject(selectedChildPosition).getString(getKeyName()));
                textView.setTextColor(getContext().getResources().getColorStateList(R.color.highlighted_text_color_selector));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (selectedGroupPosition > -1) {
            try {
                textView.setText(data.getJSONObject(selectedGroupPosition).getString(getKeyName()));
                textView.setTextColor(getContext().getResources().getColorStateList(R.color.highlighted_text_color_selector));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            textView.setText(null);
        }
    }

    public String getKeyId1() {
        return keyId1;
    }

    public void setKeyId1(String keyId1) {
        this.keyId1 = keyId1;
    }

    public String getKeyName1() {
        return keyName1;
    }

    public void setKeyName1(String keyName1) {
        this.keyName1 = keyName1;
    }

    public String getKeySubList1() {
        return keySubList1;
    }

    public void setKeySubList1(String keySubList1) {
        this.keySubList1 = keySubList1;
    }

    public String getKeyId2() {
        return keyId2;
    }

    public void setKeyId2(String keyId2) {
        this.keyId2 = keyId2;
    }

    public String getKeyName2() {
        return keyName2;
    }

    public void setKeyName2(String keyName2) {
        this.keyName2 = keyName2;
    }

    public String getKeySubList2() {
        return keySubList2;
    }

    public void setKeySubList2(String keySubList2) {
        this.keySubList2 = keySubList2;
    }

    public JSONArray getData1() {
        return data1;
    }

    /**
     * This only stores the array; the visible list keeps its old contents until layout1 is tapped
     * and reloadData(1) runs.
     */
    public void setData1(JSONArray data1) {
        this.data1 = data1;
    }

    public JSONArray getData2() {
        return data2;
    }

    /**
     * As with setData1, the new array is used only on the next load through layout2.
     */
    public void setData2(JSONArray data2) {
        this.data2 = data2;
    }

    public TextView getText1() {
        return text1;
    }

    public TextView getText2() {
        return text2;
    }

    /**
     * Returns the same array the view keeps writing into, so its contents change as the user picks
     * items.
     */
    public SelectedId[] getSelectedIds() {
        return selectedIds;
    }

    @Override
    public int backgroundResource() {
        return R.drawable.bg_border_jobsnearby_expandablebuttons;
    }

    @Override
    public int expandedBackgroundResource() {
        return R.drawable.bg_border_highlighted_jobsnearby_expandablebuttons;
    }

    /**
     * While null, selections update titles and selectedIds but no listener is called.
     */
    private OnSelectedListener onSelectedListener;

    public OnSelectedListener getOnSelectedListener() {
        return onSelectedListener;
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    /**
     * Receives the view together with both buttons' slots, in button order.
     */
    public interface OnSelectedListener {
        public void onSelected(ExpandableTwoButtonsViewWithList view, SelectedId[] selectedId);
    }
}

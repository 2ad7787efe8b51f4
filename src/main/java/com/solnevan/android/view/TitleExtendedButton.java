/*
 * Provides a titled drop-down selector built from a JSONArray of objects, each with an id, a
 * display value and an optional sub-list, read under configurable key names. setData builds one
 * row per element, tagged with the element's id string and its index. The button toggles the panel
 * of rows. Clicking a row that has a sub-list inserts its sub-rows right after it; at most one row
 * is expanded at a time, and indexSet tracks which one. Clicking a leaf row sets the button text,
 * records selectedId and selectedSubId, closes the panel and notifies the listener. Emptiness is
 * judged by selectedId.
 */
package com.solnevan.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.utils.UnitConverter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitleExtendedButton extends TitleView implements View.OnClickListener {
    private Button button;
    private LinearLayout extendedView;
    private LinearLayout extendedViewContainer;
    private ImageView arrow;
    private JSONArray data;
    /**
     * Every object in the data is read with these key names, at setData time and on later
     * expansion. Set them before setData.
     */
    private String keyId = "Id";
    private String keyValue = "Value";
    private String keySubList = "SubList";
    /**
     * For a sub-item selection, selectedId holds the parent's id, because sub-rows carry their
     * parent's id as their tag, and selectedSubId holds the sub-item's own id. Both are null when
     * nothing is selected.
     */
    private String selectedId;
    private String selectedSubId;
    private OnItemSelectedListener onItemSelectedListener;

    /**
     * Indexes in the data of the rows whose sub-rows are currently inserted. onClick collapses any
     * open one before expanding another, so the set holds at most one entry.
     */
    private Set<Integer> indexSet = new HashSet<Integer>();
    private TextWatcher textWatcher;

    public TitleExtendedButton(Context context) {
        this(context, null);
    }

    public TitleExtendedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleExtendedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.extended_button,
                getContainerLayout());
        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);

        extendedView = (LinearLayout) findViewById(R.id.extendedView);
        extendedViewContainer = (LinearLayout) findViewById(R.id.extendedView_container);

        arrow = (ImageView) findViewById(R.id.arrow);

        setTitleMode(getTitleMode());
        initAttrs(attrs);
    }

    public void setDefault(String defaultId){
        // The lookup matches only top-level rows or inserted sub-rows by their tag. An unknown or
        // null id leaves the selection unchanged. Unlike a click, this path does not notify the
        // listener or clear the error.
        View child = findViewInExtendedViewByTag(defaultId);
        if(child != null){
            clearSelected();
            selectedId = defaultId;
            button.setText(((TextView) child.findViewById(R.id.listItem_title)).getText());
            child.setSelected(true);
        }

    }
    private void initAttrs(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray type = getContext().obtainStyledAttributes(attrs,
                R.styleable.TitleExtendedButton);
        button.setHint(type.getString(0));
        button.setText(type.getString(1));

        // Same mapping as in TitleDatePicker: 0 or unset means left-aligned, 1 means centered, and
        // any other value keeps the layout's gravity.
        switch (type.getInt(2, 0)) {
            case 0:
                setButtonTextLeft();
                break;
            case 1:
                setButtonTextCenter();
                break;
            default:
                break;
        }
        type.recycle();
    }

    // 设置文本在按钮在左边
    public void setButtonTextLeft(){
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); //设置左对齐，居中
        button.setPadding(UnitConverter.dip2px(getContext(), 10),0,UnitConverter.dip2px(getContext(), 20),0);
    }
    // 设置文本在按钮在中间
    public void setButtonTextCenter(){
        button.setGravity(Gravity.CENTER);
        button.setPadding(UnitConverter.dip2px(getContext(), 20),0,UnitConverter.dip2px(getContext(), 20),0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                if (extendedView.getVisibility() == View.GONE) {
                    extendedView.setVisibility(View.VISIBLE);
                    arrow.setSelected(true);
                } else {
                    extendedView.setVisibility(View.GONE);
                    arrow.setSelected(false);
                    // Closing the panel also collapses any open sub-list, so the panel reopens
                    // with top-level rows only.
                    if (indexSet.size() > 0) {
                        collapseData(indexSet.iterator().next());
                    }
                }
                break;

            default:
                // Only top-level rows carry tag_index. Sub-rows lack it and always go to
                // selectView.
                if (v.getTag(R.id.tag_index) != null) {
                    int subId = (Integer) v.getTag(R.id.tag_index);
                    if (hasSubList(subId)) {
                        // Clicking the expanded parent again collapses it. Clicking a different
                        // parent first collapses the open one so that the child positions used by
                        // expandData stay aligned with data indexes.
                        if (indexSet.contains(subId)) {
                            collapseData(subId);
                        } else {
                            //如果之前展示有sublist则关闭他
                            if (indexSet.size() > 0) {
                                collapseData(indexSet.iterator().next());
                            }
                            expandData(subId);
                        }
                    } else {
                        selectView(v);
                    }
                } else {
                    selectView(v);
                }
                break;
        }
    }

    private void selectView(View v) {
        // clearSelected unhighlights the previous row and resets both ids before the new ones are
        // written below.
        clearSelected();
        TextView tv = (TextView) v.findViewById(R.id.listItem_title);
        button.setText(tv.getText());
        extendedView.setVisibility(View.GONE);
        arrow.setSelected(false);
        // For a sub-row this tag is the parent's id (set in expandData), not the sub-item's id.
        selectedId = v.getTag().toString();
        v.setSelected(true);
        clearError();
        // A sub-row selection also highlights its parent row. The parent is found first because it
        // comes before its sub-rows, which share its tag. Collapsing then removes the sub-rows,
        // the clicked one included; the highlight returns through selectedSubId when the list is
        // expanded again.
        if (v.getTag(R.id.tag_sub_id) != null) {
            selectedSubId = v.getTag(R.id.tag_sub_id).toString();
            View parentView = findViewInExtendedViewByTag(selectedId);
            parentView.setSelected(true);
            collapseData((Integer) parentView.getTag(R.id.tag_index));
        }
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this);
        }
    }
    // 展开数据
    private void expandData(int id) {
        JSONArray subList;
        try {
            // getJSONArray throws if the key is missing, and the exception is only logged. The
            // click path checks hasSubList before calling this.
            subList = data.getJSONObject(id).getJSONArray(keySubList);
            //改变箭头的状态
            View child = findViewInExtendedViewByTag(data.getJSONObject(id)
                    .getString(keyId));
            ImageView image = (ImageView) child
                    .findViewById(R.id.arrowImage);
            image.setImageResource(R.drawable.icon_up_blue_arrow);

            for (int i = 0; i < subList.length(); i++) {
                JSONObject subListObj = subList.getJSONObject(i);
                //subid为tag_sub_id ,在调用时需要用到此name
                View subView = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_subitem_text, null);
                TextView titleTextView = (TextView) subView
                        .findViewById(R.id.listItem_title);
                titleTextView.setText(subListObj.getString(keyValue));
                subView.setTag(data.getJSONObject(id).getString(keyId));
                subView.setTag(R.id.tag_sub_id, subListObj.getString(keyId));
                subView.setClickable(true);
                subView.setOnClickListener(this);

                // When a sub-list is expanded again, the sub-row that was chosen before gets its
                // highlight back, matched on both the parent id and the sub id.
                if (selectedSubId != null) {
                    if (selectedId.equals(data.getJSONObject(id)
                            .getString(keyId))
                            && selectedSubId.equals(subListObj.getString(keyId))) {
                        subView.setSelected(true);
                    }
                }
                // The row for data index id sits at child position id, because no other list is
                // expanded. Sub-rows therefore go to id+1, id+2 and so on. For example, with three
                // items where item 1 has two subs, the children become row0, row1, sub, sub, row2.
                extendedViewContainer.addView(subView, id + i + 1);
            }
            indexSet.add(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //关闭数据
    private void collapseData(int id) {
        try {
            //改变箭头的状态
            View child = findViewInExtendedViewByTag(data.getJSONObject(id)
                    .getString(keyId));
            ImageView image = (ImageView) child
                    .findViewById(R.id.arrowImage);
            image.setImageResource(R.drawable.icon_down_arrow);
            //关闭subView
            JSONArray subList = data.getJSONObject(id).getJSONArray(keySubList);
            // Removes exactly as many children as the sub-list has entries, starting just after
            // the parent. This assumes the data and key names have not changed since the list was
            // expanded.
            extendedViewContainer.removeViews(id + 1, subList.length());
            indexSet.remove(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        // clearSelected already nulls selectedId. The panel's visibility and any expanded sub-list
        // are left as they are.
        clearSelected();
        selectedId = null;
        button.setText(null);
    }

    @Override
    public void setTitleMode(TitleMode titleMode) {

        super.setTitleMode(titleMode);

        if (titleMode == TitleMode.WhenEdited) {
            if (textWatcher == null) {
                // Created once and reused so the else branch removes the same instance. Every
                // change to the button text shows or hides the title, whether it comes from a
                // selection, clear or setDefault.
                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (TextUtils.isEmpty(s)) {
                            hideTitle(true);
                        } else {
                            showTitle(true);
                        }
                    }
                };
            }
            button.addTextChangedListener(textWatcher);
        } else {
            button.removeTextChangedListener(textWatcher);
        }
    }

    // 初始化TextView
    private void initDataViews() {
        // With null data this returns early, and any rows already built stay in place.
        if (data == null) {
            return;
        }
        // Rebuilds every row. Row i gets the id string as its plain tag (compared with equals
        // during lookup) and i as tag_index, so child positions match data indexes while nothing
        // is expanded.
        extendedViewContainer.removeAllViews();
        for (int i = 0; i < data.length(); i++) {
            View v = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_item_text, null);
            TextView tv = (TextView) v.findViewById(R.id.listItem_title);
            try {
                tv.setText(data.getJSONObject(i).getString(keyValue));
                v.setTag(data.getJSONObject(i).getString(keyId));
                v.setTag(R.id.tag_index, i);
            } catch (Exception e) {
                e.printStackTrace();
                // a row without its Id or Value stays in place but cannot be selected
                v.setEnabled(false);
            }

            v.setClickable(true);
            v.setOnClickListener(this);
            // The arrow appears only for rows whose sub-list exists and is non-empty.
            if (hasSubList(i)) {
                v.findViewById(R.id.arrowImage).setVisibility(View.VISIBLE);
            }
            extendedViewContainer.addView(v);
        }
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
        // Any expansion is forgotten because its views are discarded with the rebuild. selectedId,
        // selectedSubId and the button text keep their previous values.
        indexSet.clear();
        initDataViews();

    }

    public Button getButton() {
        return button;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeySubList() {
        return keySubList;
    }

    public void setKeySubList(String keySubList) {
        this.keySubList = keySubList;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public String getSelectedSubId() {
        return selectedSubId;
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public void setOnItemSelectedListener(
            OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Called only after a selection made by clicking, including sub-item selections. It is not
     * called from setDefault or clear.
     */
    public static interface OnItemSelectedListener {
        void onItemSelected(TitleExtendedButton titleExtendedButton);
    }

    /**
     * Linear scan over direct children. The first tag equal to id wins, so a parent row is found
     * before its sub-rows, which share its tag.
     */
    protected View findViewInExtendedViewByTag(String id) {
        if (id == null) {
            return null;
        }
        View v;
        for (int i = 0; i < extendedViewContainer.getChildCount(); i++) {
            v = extendedViewContainer.getChildAt(i);
            if (id.equals(v.getTag())) {
                return v;
            }
        }
        return null;
    }

    protected void clearSelected() {
        // Only the row matching selectedId (the parent row for a sub selection) is unhighlighted.
        // Both ids are reset even when no row matches.
        View v = findViewInExtendedViewByTag(selectedId);
        if (v != null) {
            v.setSelected(false);
        }
        selectedId = null;
        selectedSubId = null;
    }

    @Override
    public boolean checkEmptyAndShowError(boolean isAnimated) {
        // Emptiness depends on selectedId, not on the button text, so text that comes only from
        // the XML attribute still counts as empty.
        if (selectedId == null) {
            showError(getContext().getString(R.string.please_select,
                    getTitleTextView().getText()), isAnimated);
            return true;
        }
        return super.checkEmptyAndShowError(isAnimated);
    }

    //判断是否有子数据
    private boolean hasSubList(int id) {
        JSONArray subList;
        try {
            // Returns true only when the key is present and holds a non-empty array. A non-array
            // value or an index out of range throws, is logged, and ends in false.
            if (data.getJSONObject(id).has(keySubList)) {
                subList = data.getJSONObject(id).getJSONArray(keySubList);

                if (subList != null && subList.length() > 0) {
                    return true;
                }
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}

/*
 * Turns the expandable list into a drop-down-like control. A button row inflated into
 * mainViewContainer shows the picked item's name, tapping the row opens or closes the list, and a
 * clear button resets the choice. The selection positions and the list data come from the parent;
 * after each group or child pick, after a clear and after initDefault, this class rereads them
 * into the button text. The clear button's visibility follows that text through a text watcher.
 */
package com.solnevan.android.view.ExpandableViews;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevan.android.R;

import org.json.JSONException;

public class ExpandableButtonViewWithList extends ExpandableViewWithList {
    private TextView button;
    private ImageView iconImageView;
    protected View clearButton;

    public ExpandableButtonViewWithList(Context context) {
        super(context);
    }

    public ExpandableButtonViewWithList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableButtonViewWithList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void init() {
        super.init();

        LayoutInflater.from(getContext()).inflate(R.layout.expandableview_button, mainViewContainer);
        button = mainViewContainer.findViewById(R.id.recentSearchListItem_keyword);
        iconImageView = mainViewContainer.findViewById(R.id.recentSearchListItem_arrow);

        clearButton = mainViewContainer.findViewById(R.id.recentSearchListItem_clearBtn);
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clearSelection();
            }
        });

        button.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Empty text, including the null set by refreshButtonTitle or clearSelection,
                // hides the clear button, and any name shows it.
                clearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });

        mainViewContainer.setClickable(true);
        mainViewContainer.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
               triggerExtendedView();
            }
        });
    }

    public void triggerExtendedView() {
        super.triggerExtendedView();

        // When super has just closed the list, an expanded group at expandedPosition is collapsed
        // too, so no group is left open while the list is hidden.
        if (!isExtendedViewExpanded() && expandableListView.isGroupExpanded(expandedPosition)) {
            expandableListView.collapseGroup(expandedPosition);
        }
    }

    public void setChildSelected(int groupPosition, int childPosition) {
        super.setChildSelected(groupPosition, childPosition);
        refreshButtonTitle();
    }

    public void setGroupSelected(int groupPosition) {
        super.setGroupSelected(groupPosition);
        refreshButtonTitle();
    }

    /**
     * A position of -1 means nothing picked, and a child pick wins over its group. For example,
     * group 2 with child 1 shows child 1's name, and group 2 with child -1 shows the group's name.
     * Being private, it is not overridden by the protected refreshButtonTitle of
     * ExpandableButtonCheckViewWithList.
     */
    private void refreshButtonTitle() {
        if (selectedChildPosition > -1) {
            try {
                button.setText(data.getJSONObject(selectedGroupPosition).getJSONArray(getKeySubList()).getJSONObject(selectedChildPosition).getString(getKeyName()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (selectedGroupPosition > -1) {
            try {
                button.setText(data.getJSONObject(selectedGroupPosition).getString(getKeyName()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            button.setText(null);
        }
    }

    public void clearSelection() {
        super.clearSelection();
        button.setText(null);
        clearButton.setVisibility(View.GONE);
    }

    public void initDefault() {
        super.initDefault();
        refreshButtonTitle();
    }

    public TextView getButton() {
        return button;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

}

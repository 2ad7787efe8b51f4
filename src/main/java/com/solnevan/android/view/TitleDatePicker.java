/*
 * Provides a titled date field: a button shows the chosen date and opens or closes a panel that
 * holds a DatePicker and an arrow icon. Each date change in the picker is written into the button
 * text as yyyy-MM-dd. In WhenEdited title mode, a text watcher on the button shows the title while
 * there is text and hides it when the text is empty. The constructor runs in a fixed order:
 * inflate, look up the child views, apply the title mode, then read the XML attributes. That way
 * any text set from XML already passes through the watcher.
 */
package com.solnevan.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solnevan.android.R;
import com.solnevan.android.utils.UnitConverter;

import java.util.Calendar;

public class TitleDatePicker extends TitleView implements View.OnClickListener {
    private Button button;
    private LinearLayout extendedView;
    private ImageView arrow;
    private DatePicker datePicker;
    private TextWatcher textWatcher;

    public TitleDatePicker(Context context) {
        this(context, null);
    }

    public TitleDatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout is inflated into the container that TitleView supplies, so the findViewById
        // calls below find these children inside this view; they have to run after this line.
        LayoutInflater.from(context).inflate(R.layout.title_date_picker, getContainerLayout());

        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);

        extendedView = (LinearLayout) findViewById(R.id.extendedView);

        arrow = (ImageView) findViewById(R.id.arrow);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        // The picker starts at January 1 (Calendar months count from 0) of the current year minus
        // 30. init does not write the button text; the listener fires only on later changes, so
        // the button keeps its hint until the user picks a date.
        datePicker.init(Calendar.getInstance().get(Calendar.YEAR) - 30, 0, 1, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                // The Calendar keeps the current time of day and only year, month and day are
                // replaced; the format string uses the date fields alone, so the time has no
                // effect on the output.
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                CharSequence s = DateFormat.format("yyyy-MM-dd", c);
                button.setText(s);
            }
        });

        // Re-applies the mode TitleView already holds, so that in WhenEdited mode the watcher is
        // in place before initAttrs sets the button text.
        setTitleMode(getTitleMode());
        initAttrs(attrs);
    }

    private void initAttrs(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        // Attributes are read by position in the styleable: 0 is the hint, 1 the text, 2 the
        // alignment. getInt falls back to 0, so an unset alignment means left-aligned; any value
        // other than 0 or 1 leaves the layout's own gravity.
        TypedArray type = getContext().obtainStyledAttributes(attrs, R.styleable.TitleDatePicker);
        button.setHint(type.getString(0));
        button.setText(type.getString(1));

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
        // The TypedArray must be recycled after reading and must not be used again afterwards.
        type.recycle();
    }

    // 设置文本在按钮在左边
    public void setButtonTextLeft() {
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // 设置左对齐，居中
        // Padding of 10dp left and 20dp right, converted to pixels by UnitConverter.dip2px; the
        // centered variant uses 20dp on both sides.
        button.setPadding(UnitConverter.dip2px(getContext(), 10), 0, UnitConverter.dip2px(getContext(), 20), 0);
    }

    // 设置文本在按钮在中间
    public void setButtonTextCenter() {
        button.setGravity(Gravity.CENTER);
        button.setPadding(UnitConverter.dip2px(getContext(), 20), 0, UnitConverter.dip2px(getContext(), 20), 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                // Only GONE counts as closed; any other visibility, INVISIBLE included, is treated
                // as open, so a click hides the panel. The arrow's selected state follows the
                // panel's state.
                if (extendedView.getVisibility() == View.GONE) {
                    extendedView.setVisibility(View.VISIBLE);
                    arrow.setSelected(true);
                } else {
                    extendedView.setVisibility(View.GONE);
                    arrow.setSelected(false);
                }
                break;

            default:
                break;
        }
    }

    public void clear() {
        // Only the button text is cleared; the picker keeps its date. In WhenEdited mode this
        // empty text hides the title through the watcher.
        button.setText(null);
    }

    @Override
    public void setTitleMode(TitleMode titleMode) {
        super.setTitleMode(titleMode);
        if (titleMode == TitleMode.WhenEdited) {
            // The watcher is created once and reused, so the remove call in the else branch
            // removes the same instance that was added.
            if (textWatcher == null) {
                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs on every text change, not only when the text flips between empty
                        // and non-empty: empty text hides the title, anything else shows it.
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

    public Button getButton() {
        return button;
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    @Override
    public boolean checkEmptyAndShowError(boolean isAnimated) {
        // Empty button text counts as missing input. The error uses the please_select string
        // filled with the title text, and true is returned to mean empty. Otherwise the check is
        // left to TitleView.
        if (TextUtils.isEmpty(button.getText())) {
            showError(getContext().getString(R.string.please_select, getTitleTextView().getText()), isAnimated);
            return true;
        }
        return super.checkEmptyAndShowError(isAnimated);
    }
}

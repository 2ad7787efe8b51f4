/*
 * A titled button field built on TitleView: it inflates title_button into the container layout,
 * applies hint, text and gravity from XML, and takes part in the parent's title and error
 * handling. In the WhenEdited title mode, a shared TextWatcher shows the title while the button
 * has text and hides it when empty. A second watcher clears any shown error as soon as text
 * appears. checkEmptyAndShowError reports an empty button as an error before deferring to the
 * parent check.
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
import android.widget.Button;

import com.solnevan.android.R;
import com.solnevan.android.utils.UnitConverter;

/**
 * <pre>
 * 
 * 提供一个带标题的button
 *  
 * xml attributes：
 * - button_text：button的显示文字
 *         button_hint：button的hint
 *         button_gravity：文字针对button的居左/居中
 *         </pre>
 * 
 */
public class TitleButton extends TitleView {

    private Button button;
    /**
     * Created once and reused, so the same instance that was added can later be removed when the
     * mode changes.
     */
    private TextWatcher textWatcher;

    public TitleButton(Context context) {
        this(context, null);
    }

    public TitleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.title_button,
                getContainerLayout());

        button = (Button) findViewById(R.id.titleButton_button);

        // Left alignment is the default; initAttrs may switch it to centered afterwards.
        setButtonTextLeft();
        // Re-applies the current mode now that button exists, because the override below adds or
        // removes a watcher on it.
        setTitleMode(getTitleMode());
        initAttrs(attrs);

        button.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text clears the error; clearing the text leaves any error in
                // place.
                if (!TextUtils.isEmpty(s)) {
                    clearError();
                }
            }

        });

    }

    private void initAttrs(AttributeSet attrs) {
        // With no XML attributes, hint and text stay unset and the left alignment from the
        // constructor stands.
        if (attrs == null) {
            return;
        }

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.TitleButton);
        // Indices 0, 1 and 2 read hint, text and gravity by position in R.styleable.TitleButton,
        // so they must match the order of that styleable's entries.
        button.setHint(a.getString(0));
        button.setText(a.getString(1));

        int gravity = a.getInt(2, 0);
        // 0 picks left and 1 picks center; any other value keeps the left alignment already set.
        switch (gravity) {
        case 0:
            setButtonTextLeft();
            break;
        case 1:
            setButtonTextCenter();
            break;
        }
        // The TypedArray must be recycled after reading; nothing is obtained on the null-attrs
        // path, so that path has nothing to recycle.
        a.recycle();
    }

    public void setButtonTextLeft() {
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Left mode pads 10dp on the left and 20dp on the right; top and bottom padding are reset
        // to 0.
        button.setPadding(UnitConverter.dip2px(getContext(), 10), 0,
                UnitConverter.dip2px(getContext(), 20), 0);
    }

    public void setButtonTextCenter() {
        button.setGravity(Gravity.CENTER);
        // Center mode pads 20dp on both sides, again zeroing top and bottom.
        button.setPadding(UnitConverter.dip2px(getContext(), 20), 0,
                UnitConverter.dip2px(getContext(), 20), 0);
    }

    @Override
    public void setTitleMode(TitleMode mode) {
        super.setTitleMode(mode);

        if (mode == TitleMode.WhenEdited) {
            if (textWatcher == null) {
                textWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Empty text hides the title and any text shows it; the true and false
                        // arguments are passed through to the parent unchanged.
                        if (TextUtils.isEmpty(s)) {
                            hideTitle(true);
                        } else {
                            showTitle(false);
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

    @Override
    public boolean checkEmptyAndShowError(boolean anim) {
        // An empty button fails the check. For a title "City", the error is the please_select
        // string formatted with "City", and true signals the failure. Non-empty text falls through
        // to the parent's check.
        if (TextUtils.isEmpty(button.getText())) {
            String error = getContext().getString(R.string.please_select,
                    getTitleTextView().getText());
            showError(error, anim);
            return true;
        }

        return super.checkEmptyAndShowError(anim);
    }
}

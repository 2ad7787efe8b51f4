/*
 * Provides a titled text input paired with a button. The button only receives a label from XML;
 * callers reach it through getButton. A watcher that is always registered clears the error once
 * the text is non-empty. In WhenEdited mode a second watcher shows the title while there is text
 * and hides it when the text is empty. Empty text fails checkEmptyAndShowError with the
 * please_input message, and setEnable passes the enabled state to the EditText only.
 */
package com.solnevan.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;

import com.solnevan.android.R;

public class TitleFieldButtonView extends TitleView {
    private Button button;
    private EditText editText;
    private TextWatcher textWatcher;

    public TitleFieldButtonView(Context context) {
        this(context, null);
    }

    public TitleFieldButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleFieldButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must provide R.id.button and R.id.editText; both lookups depend on this
        // inflation into the container.
        LayoutInflater.from(context).inflate(R.layout.title_field_button_view, getContainerLayout());
        button = (Button) findViewById(R.id.button);
        editText = (EditText) findViewById(R.id.editText);

        // Always registered. Typing clears the error; emptying the field does not restore it.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s)) {
                    clearError();
                }
            }
        });

        setTitleMode(getTitleMode());
        initAttrs(attrs);
    }

    private void initAttrs(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // Attributes are read by position: 0 is the button label, 1 the hint and 2 the field text.
        // The text is set after setTitleMode, so XML text already shows the title in WhenEdited
        // mode.
        TypedArray type = getContext().obtainStyledAttributes(attrs, R.styleable.TitleFieldButtonView);
        button.setText(type.getString(0));
        editText.setText(type.getString(2));
        editText.setHint(type.getString(1));
        type.recycle();
    }

    @Override
    public void setTitleMode(TitleMode titleMode) {
        super.setTitleMode(titleMode);
        if (titleMode == TitleMode.WhenEdited) {
            // Created once and reused so that removal in the else branch matches the instance that
            // was added.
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
                        // Checked on every change, not only on empty/non-empty crossings: the
                        // title follows whether the field currently has text.
                        if (TextUtils.isEmpty(s)) {
                            hideTitle(true);
                        } else {
                            showTitle(true);
                        }
                    }
                };
            }
            editText.addTextChangedListener(textWatcher);
        } else {
            editText.removeTextChangedListener(textWatcher);
        }
    }

    public Button getButton() {
        return button;
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    public boolean checkEmptyAndShowError(boolean isAnimated) {
        // Only the EditText counts; the button label plays no part in the empty check.
        if (TextUtils.isEmpty(editText.getText())) {
            showError(getContext().getString(R.string.please_input,
                    getTitleTextView().getText()), isAnimated);
            return true;
        }
        return super.checkEmptyAndShowError(isAnimated);
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        // The paired button is not enabled or disabled here.
        getEditText().setEnabled(enable);
    }
}

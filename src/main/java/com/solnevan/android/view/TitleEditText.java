/*
 * Provides a titled single text input. It inflates the layout returned by getEditViewResId, which
 * subclasses may override, into TitleView's container. A watcher that is always registered clears
 * the error once the text is non-empty. In WhenEdited mode a second watcher shows or hides the
 * title, but only when the text changes between empty and non-empty. Empty text fails
 * checkEmptyAndShowError with the please_input message, and setEnable passes the enabled state on
 * to the EditText.
 */
package com.solnevan.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.solnevan.android.R;

public class TitleEditText extends TitleView {
	protected EditText editText;
	protected TextWatcher textWatcher;

	public TitleEditText(Context context) {
		this(context, null);
	}

	public TitleEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// getEditViewResId is called from inside the constructor, so a subclass override runs
		// before that subclass's own fields are initialized. The layout it returns must contain
		// R.id.title_editText.
		LayoutInflater.from(context).inflate(getEditViewResId(),
				getContainerLayout());

		editText = (EditText) findViewById(R.id.title_editText);
		// This watcher stays registered in every title mode. Typing clears the error, but emptying
		// the field does not bring the error back.
		editText.addTextChangedListener(new TextWatcher() {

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

		TypedArray type = getContext().obtainStyledAttributes(attrs,
				R.styleable.TitleEditText);
		editText.setHint(type.getString(0));
		editText.setText(type.getString(1));
		type.recycle();
	}

	public EditText getEditText() {
		return editText;
	}

	@Override
	public void setTitleMode(TitleMode titleMode) {
		super.setTitleMode(titleMode);

		if (titleMode == TitleMode.WhenEdited) {
			if (textWatcher == null) {
				textWatcher = new TextWatcher() {
					private boolean isTextEmptyBefore;

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						// Records whether the field was empty before the edit so that
						// afterTextChanged can tell when the text crosses between empty and
						// non-empty.
						isTextEmptyBefore = TextUtils.isEmpty(editText
								.getText());
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Only these crossings act. Typing the first character (empty before,
						// non-empty after) shows the title; deleting the last one hides it; edits
						// that keep the text non-empty do nothing.
						if (TextUtils.isEmpty(s) && !isTextEmptyBefore) { // 输入变成Empty：隐藏Title
							hideTitle(true);
						} else if (!TextUtils.isEmpty(s)
								&& isTextEmptyBefore) {
							showTitle(true);
						}
					}
				};
			}
			// Removing before adding means repeated calls with WhenEdited leave one registration
			// rather than stacking duplicates.
			editText.removeTextChangedListener(textWatcher);
			editText.addTextChangedListener(textWatcher);
		} else {
			editText.removeTextChangedListener(textWatcher);
		}
	}

	/**
	 * Override hook for the inflated layout. Any replacement layout must still provide
	 * R.id.title_editText.
	 */
	protected int getEditViewResId() {
		return R.layout.title_edittext;
	}

	@Override
	public boolean checkEmptyAndShowError(boolean isAnimated) {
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
		editText.setEnabled(enable);
	}
}

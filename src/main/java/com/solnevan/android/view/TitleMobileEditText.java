/*
 * A labelled phone-number field that pairs an area-code picker with a number box, and checks,
 * splits and joins the two parts. Tapping the area code shows or hides a list of three choices;
 * picking one copies its code and closes the list. Typing into the box clears any error shown. In
 * WhenEdited mode the title is shown and hidden as the box goes between empty and filled.
 * Validation runs in two steps: checkEmptyAndShowError for an empty box, then
 * checkPhoneNumberFormat for the pattern of the chosen area.
 */
package com.solnevan.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cbo.util.ValidateUtil;

import com.solnevan.android.R;

public class TitleMobileEditText extends TitleView
		implements View.OnClickListener {

	/**
	 * Holds the three area choices; hidden while its visibility is GONE.
	 */
	private View extendedView;

	private TextView areaCode;

	private EditText mobileNumberEditText;

	public TitleMobileEditText(Context context) {
		this(context, null);
	}

	public TitleMobileEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleMobileEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The layout is inflated into the parent's container before any findViewById below, since
		// those lookups need the inflated views.
		LayoutInflater.from(context).inflate(R.layout.title_mobile_edittext,
				getContainerLayout());
		areaCode = (TextView) findViewById(R.id.areaCode);
		mobileNumberEditText = (EditText) findViewById(R.id.mobileNumber);
		extendedView = findViewById(R.id.extendedView);

		areaCode.setOnClickListener(this);
		findViewById(R.id.areaHK).setOnClickListener(this);
		findViewById(R.id.areaMacau).setOnClickListener(this);
		findViewById(R.id.areaChina).setOnClickListener(this);

		// Reapplies the current mode now that the edit text exists, so the WhenEdited watcher can
		// be attached to it.
		setTitleMode(getTitleMode());

		mobileNumberEditText.addTextChangedListener(new TextWatcher() {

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
				// Only non-empty text clears the error, so deleting the number leaves an error in
				// place.
				if (!TextUtils.isEmpty(s)) {
					clearError();
				}
			}
		});

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.areaHK:
		case R.id.areaMacau:
		case R.id.areaChina:
			// Each choice row holds a child tagged "AreaCode"; its text, such as "+852", becomes
			// the shown code.
			TextView textView = (TextView) view.findViewWithTag("AreaCode");
			areaCode.setText(textView.getText());
			extendedView.setVisibility(View.GONE);
			break;
		case R.id.areaCode:
			if (extendedView.getVisibility() == View.GONE) {
				extendedView.setVisibility(View.VISIBLE);
			} else {
				extendedView.setVisibility(View.GONE);
			}

			break;
		}
	}

	/**
	 * Built once and reused, so switching modes adds or removes this same watcher instance.
	 */
	private TextWatcher textWatcher;

	@Override
	public void setTitleMode(TitleMode titleMode) {
		super.setTitleMode(titleMode);
		if (titleMode == TitleMode.WhenEdited) {
			if (textWatcher == null) {
				textWatcher = new TextWatcher() {

					// Set before each edit so afterTextChanged can tell the empty-to-filled and
					// filled-to-empty changes apart from other edits.
					private boolean isTextEmptyBefore;

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						isTextEmptyBefore =
								TextUtils.isEmpty(mobileNumberEditText
										.getText());
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Only the two edges change the title: deleting the last digit hides it
						// and typing the first shows it; editing "9123" to "91234" does neither.
						if (TextUtils.isEmpty(s) && !isTextEmptyBefore) {
							hideTitle(true);
						} else {
							if (!TextUtils.isEmpty(s) && isTextEmptyBefore) {
								showTitle(true);
							}
						}

					}
				};
			}
			mobileNumberEditText.addTextChangedListener(textWatcher);
		} else {
			mobileNumberEditText.removeTextChangedListener(textWatcher);
		}
	}

	public EditText getMobileNumberEditText() {
		return mobileNumberEditText;
	}
	
	public String getAreaCode() {
		return areaCode.getText().toString();
	}
	
	public void setAreaCode(String text) {
		areaCode.setText(text);
	}

	@Override
	public boolean checkEmptyAndShowError(boolean scrollToFirstErrorView) {
		// Returns true when an error was shown, so true means the field failed.
		if (TextUtils.isEmpty(mobileNumberEditText.getText())) {
			showError(
					getContext().getString(R.string.please_input,
							getTitleTextView().getText()),
					scrollToFirstErrorView);
			return true;
		}
		return super.checkEmptyAndShowError(scrollToFirstErrorView);
	}

	public boolean checkPhoneNumberFormat(boolean scrollToFirstErrorView) {
		boolean isFormatCorrect = true;
		String areaCode = getAreaCode();
		String mobileNumber = mobileNumberEditText.getText().toString();
		// An area code that is none of the three leaves isFormatCorrect true, so such input always
		// passes.
		if ("+852".equals(areaCode)) {
			isFormatCorrect = ValidateUtil.isValidHKMobileNumber(mobileNumber);
		} else if ("+853".equals(areaCode)) {
			isFormatCorrect = ValidateUtil.isValidMacauMobileNumber(mobileNumber);
		} else if ("+86".equals(areaCode)) {
			isFormatCorrect = ValidateUtil.isValidChinaMobileNumber(mobileNumber);
		}

		if (!isFormatCorrect) {
			showError(
					getContext().getString(R.string.format_wrong,
							getTitleTextView().getText()),
					scrollToFirstErrorView);
		}

		return isFormatCorrect;
	}

	public void setMobileNumberWithAreaCode(String mobileNumberWithAreaCode) {
		if (TextUtils.isEmpty(mobileNumberWithAreaCode)) {
			return;
		}
		// Splits a stored number, e.g. "+85291234567" gives area "+852" and box "91234567"; input
		// with none of these prefixes fills the box and leaves the area code as it was.
		if (mobileNumberWithAreaCode.startsWith("+852")) {
			setAreaCode("+852");
			mobileNumberEditText.setText(mobileNumberWithAreaCode.replaceFirst(
					"\\+852", ""));
		} else if (mobileNumberWithAreaCode.startsWith("+853")) {
			setAreaCode("+853");
			mobileNumberEditText.setText(mobileNumberWithAreaCode.replaceFirst(
					"\\+853", ""));
		} else if (mobileNumberWithAreaCode.startsWith("+86")) {
			setAreaCode("+86");
			mobileNumberEditText.setText(mobileNumberWithAreaCode.replaceFirst(
					"\\+86", ""));
		} else {
			mobileNumberEditText.setText(mobileNumberWithAreaCode);
		}
	}
	
	public String getMobileNumberWithAreaCode() {
		// Plain concatenation with no separator, the reverse of setMobileNumberWithAreaCode:
		// "+852" and "91234567" give "+85291234567".
		return getAreaCode() + mobileNumberEditText.getText().toString();
	}
}

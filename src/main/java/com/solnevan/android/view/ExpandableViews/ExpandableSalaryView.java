/*
 * Presents an expected salary range as a collapsible row: the main row shows a summary text with a
 * clear button, and the expanded part offers a monthly/hourly pair of tabs and two number pickers.
 * The range is held as two indexes into monthlyArray or hourlyArray, with isHourly choosing which,
 * and -1 in either index means no selection. init inflates both parts, loads the stored indexes
 * and unit through initDefault, then builds the pickers from them. Later changes from a picker, a
 * tab or the clear button update the fields and the summary text and are written to default shared
 * preferences by saveSelection.
 */
package com.solnevan.android.view.ExpandableViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.view.NumberPicker;

public class ExpandableSalaryView extends ExpandableView {

	private static final String[] monthlyMinArray = new String[] { "0", "5,000", "10,000", "15,000", "20,000", "25,000", "30,000", "35,000", "40,000", "45,000", "50,000", "55,000", "60,000", "65,000", "70,000", "75,000", "80,000", "85,000", "90,000", "95,000" };

	private static final String[] monthlyMaxArray = new String[] { "10,000", "15,000", "20,000", "25,000", "30,000", "35,000", "40,000", "45,000", "50,000", "55,000", "60,000", "65,000", "70,000", "75,000", "80,000", "85,000", "90,000", "95,000", "100,000" };

	private static final String[] hourlyMinArray = new String[] { "32.5", "40", "50", "60", "70", "80", "90" };

	private static final String[] hourlyMaxArray = new String[] { "40", "50", "60", "70", "80", "90", "100" };

	/**
	 * Values shown by the pickers and returned by the getters in hourly mode; a stored index
	 * selects into this array, so index 2 is "50".
	 */
	private static final String[] hourlyArray = new String[] { "30", "40", "50", "60", "70", "80", "90" };

	/**
	 * Monthly counterpart of hourlyArray, written without separators; its 20 entries give indexes
	 * 0 to 19, and index 2 is "15000".
	 */
	private static final String[] monthlyArray = new String[] { "5000", "10000", "15000", "20000", "25000", "30000", "35000", "40000", "45000", "50000", "55000", "60000", "65000", "70000", "75000", "80000", "85000", "90000", "95000", "100000" };

	/**
	 * Chooses which of the two arrays the indexes refer to; it is restored from and saved to
	 * preferences together with them.
	 */
	private boolean isHourly;
	private TextView button;
	private ImageView iconImageView;

	private View clearButton;
	/**
	 * Picker index of the lower bound, or -1 when nothing is selected; expectedSalaryTo follows
	 * the same rule for the upper bound.
	 */
	private int expectedSalaryFrom;
	private int expectedSalaryTo;

	public ExpandableSalaryView(Context context) {
		super(context);
	}

	public ExpandableSalaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableSalaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init() {
		super.init();

		// The summary text, icon and clear button are looked up by ids from this inflated layout.
		LayoutInflater.from(getContext()).inflate(R.layout.expandableview_button, mainViewContainer);
		button = (TextView) mainViewContainer.findViewById(R.id.recentSearchListItem_keyword);
		iconImageView = (ImageView) mainViewContainer.findViewById(R.id.recentSearchListItem_arrow);
		clearButton = mainViewContainer.findViewById(R.id.recentSearchListItem_clearBtn);

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearSelection();
			}
		});

		button.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible only while the summary has text, so it hides
				// whenever refreshButtonTitle or clearSelection sets the text to null.
				clearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
			}
		});

		mainViewContainer.setClickable(true);
		// A tap anywhere on the main row toggles the expanded picker area through the base class.
		mainViewContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				triggerExtendedView();
			}
		});

		// The stored range and unit are read first, so the tabs and pickers below start from them.
		initDefault();

		LayoutInflater.from(getContext()).inflate(R.layout.expandable_salary_extendedlayout, extendedViewContainer);
		final TextView monthlyTextView = (TextView) extendedViewContainer.findViewById(R.id.expectedSalaryListItem_leftChoice);
		final TextView hourlyTextView = (TextView) extendedViewContainer.findViewById(R.id.expectedSalaryListItem_rightChoice);
		// Tab selection mirrors isHourly; the tab click handlers use isSelected to ignore taps on
		// the tab that is already active.
		monthlyTextView.setSelected(!isHourly);
		hourlyTextView.setSelected(isHourly);

		final NumberPicker minPicker = (NumberPicker) extendedViewContainer.findViewById(R.id.expectedSalaryListItem_minNumber);
		final NumberPicker maxPicker = (NumberPicker) extendedViewContainer.findViewById(R.id.expectedSalaryListItem_maxNumber);

		if (isHourly) {
			changeExpectedSalaryChoice(minPicker, maxPicker, hourlyArray);
		}
		else {
			changeExpectedSalaryChoice(minPicker, maxPicker, monthlyArray);
		}

		// Keeps min no greater than max: moving the minimum to 5 while the maximum is 3 pushes the
		// maximum to 5, giving the range 5 to 5. Both fields are then read back so they match what
		// the pickers show.
		minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal > maxPicker.getValue()) {
					maxPicker.setValue(newVal);
				}
				expectedSalaryFrom = newVal;
				expectedSalaryTo = maxPicker.getValue();
				refreshButtonTitle();
				saveSelection();
			}
		});

		// Mirror of the minimum rule: a maximum moved below the minimum pulls the minimum down to
		// the same index.
		maxPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (newVal < minPicker.getValue()) {
					minPicker.setValue(newVal);
				}
				expectedSalaryFrom = minPicker.getValue();
				expectedSalaryTo = newVal;
				refreshButtonTitle();
				saveSelection();
			}
		});

		monthlyTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching the unit resets the range to indexes 2 and 3: 15000 to 20000 monthly,
				// or 50 to 60 hourly. This happens before the pickers are rebuilt so they start
				// there; the title and the stored range follow.
				if (!v.isSelected()) {
					expectedSalaryFrom = 2;
					expectedSalaryTo = 3;
					isHourly = false;
					v.setSelected(true);
					hourlyTextView.setSelected(false);
					changeExpectedSalaryChoice(minPicker, maxPicker, monthlyArray);
					refreshButtonTitle();
					saveSelection();
				}
			}
		});

		// Same reset and rebuild as the monthly tab, for the hourly unit.
		hourlyTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!v.isSelected()) {
					expectedSalaryFrom = 2;
					expectedSalaryTo = 3;
					isHourly = true;
					v.setSelected(true);
					monthlyTextView.setSelected(false);
					changeExpectedSalaryChoice(minPicker, maxPicker, hourlyArray);
					refreshButtonTitle();
					saveSelection();
				}
			}
		});

		// Blocking descendant focus keeps any child view of the pickers from taking focus.
		minPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		maxPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

	}

	/**
	 * Missing keys read as -1, which refreshButtonTitle and the pickers treat as no selection, and
	 * the unit defaults to monthly. It has to run after the main row is inflated, because
	 * refreshButtonTitle writes to button.
	 */
	private void initDefault() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		expectedSalaryFrom = preferences.getInt("K_ADVANCED_SEARCH_EXPECTED_SALARY_FROM", -1);
		expectedSalaryTo = preferences.getInt("K_ADVANCED_SEARCH_EXPECTED_SALARY_TO", -1);
		isHourly = preferences.getBoolean("K_ADVANCED_SEARCH_IS_HOURLY", false);

		refreshButtonTitle();
	}

	private void saveSelection() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = preferences.edit();

		// A complete range stores both indexes and the unit; if either index is -1, as after
		// clearSelection, all three keys are removed, so initDefault later reads the -1 defaults
		// and monthly.
		if (expectedSalaryTo > -1 && expectedSalaryFrom > -1) {
			editor.putInt("K_ADVANCED_SEARCH_EXPECTED_SALARY_FROM", expectedSalaryFrom);
			editor.putInt("K_ADVANCED_SEARCH_EXPECTED_SALARY_TO", expectedSalaryTo);
			editor.putBoolean("K_ADVANCED_SEARCH_IS_HOURLY", isHourly);
		}
		else {
			editor.remove("K_ADVANCED_SEARCH_EXPECTED_SALARY_FROM");
			editor.remove("K_ADVANCED_SEARCH_EXPECTED_SALARY_TO");
			editor.remove("K_ADVANCED_SEARCH_IS_HOURLY");
		}
		// commit writes the change synchronously on the calling thread.
		editor.commit();
	}

	private void refreshButtonTitle() {
		// An index below zero on either side means no range: the text is emptied and the clear
		// button hidden.
		if (expectedSalaryFrom < 0 || expectedSalaryTo < 0) {
			button.setText(null);
			clearButton.setVisibility(View.GONE);
			return;
		}
		if (isHourly) {
			// With isHourly true and indexes 2 and 3, this shows the hourly label, "HK$50", the
			// localized "to" and "60", joined by single spaces.
			button.setText(getResources().getString(R.string.hourly) + " " + "HK$" + hourlyArray[expectedSalaryFrom] + " " + getResources().getString(R.string.to) + " " + hourlyArray[expectedSalaryTo]);
		}
		else {
			button.setText(getResources().getString(R.string.monthly) + " " + "HK$" + monthlyArray[expectedSalaryFrom] + " " + getResources().getString(R.string.to) + " " + monthlyArray[expectedSalaryTo]);
		}
	}

	private void changeExpectedSalaryChoice(NumberPicker minPicker, NumberPicker maxPicker, String[] array) {
		// Both pickers return to index 0 before the range changes, so a value from the previous
		// unit can never exceed the new maximum. For example, a monthly index of 18 is above the
		// hourly maximum of 6.
		minPicker.setValue(0);
		maxPicker.setValue(0);

		minPicker.setDisplayedValues(array);
		maxPicker.setDisplayedValues(array);
		// The highest reachable index is length - 1: 19 for monthlyArray (20 entries) and 6 for
		// hourlyArray (7 entries).
		minPicker.setMaxValue(array.length - 1);
		maxPicker.setMaxValue(array.length - 1);
		// With no stored selection the pickers open at the full span, index 0 and the last index
		// (19 monthly, 6 hourly); these positions reach the fields only once a picker changes.
		minPicker.setValue(expectedSalaryFrom < 0 ? 0 : expectedSalaryFrom);
		maxPicker.setValue(expectedSalaryTo < 0 ? array.length - 1 : expectedSalaryTo);

		minPicker.setWrapSelectorWheel(false);
		maxPicker.setWrapSelectorWheel(false);
	}

	/**
	 * Sets both indexes to -1, empties the summary and saves, which removes the stored keys; the
	 * pickers keep their positions and isHourly is left unchanged.
	 */
	public void clearSelection() {
		expectedSalaryFrom = -1;
		expectedSalaryTo = -1;
		button.setText(null);
		clearButton.setVisibility(View.GONE);
		saveSelection();
	}

	public TextView getButton() {
		return button;
	}

	public ImageView getIconImageView() {
		return iconImageView;
	}

	/**
	 * Tells callers which array getSalaryFrom and getSalaryTo read from.
	 */
	public boolean isHourly() {
		return isHourly;
	}

	/**
	 * @return the selected minimum salary, or null if none is selected
	 */
	public String getSalaryFrom() {
		// Returns the plain number string rather than a comma-formatted one, e.g. "15000" for
		// monthly index 2.
		if (expectedSalaryFrom > -1) {
			return isHourly ? hourlyArray[expectedSalaryFrom] : monthlyArray[expectedSalaryFrom];
		}

		return null;
	}

	/**
	 * @return the selected maximum salary, or null if none is selected
	 */
	public String getSalaryTo() {
		if (expectedSalaryTo > -1) {
			return isHourly ? hourlyArray[expectedSalaryTo] : monthlyArray[expectedSalaryTo];
		}

		return null;
	}
}

/*
 * Binds bean fields to Android widgets and back. Each widget's tag holds the field name, and
 * ClassUtil moves values by that name. The class also has spinner and radio selection helpers,
 * picker and Date conversion, visibility toggles, keyboard hiding, and a one-character backspace.
 * setViewValue fills views from a bean, and setObjectValue reads views back into a bean. Both
 * dispatch on the view's exact class.
 */
package cbo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ViewUtil {

	/**
	 * Default map key read from spinner items when no other key is given.
	 */
	private static final String FROM[] = { "Value" };
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static void setSpinnerData(Activity context, Spinner spinner, String[] fromText, int[] resource, List<Map<String, ?>> data) {

		SimpleAdapter adapter = new SimpleAdapter(context, data, android.R.layout.simple_spinner_item, fromText, resource);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter);
	}

	/**
	 * Each id must resolve to a view whose tag is set, since the tag's string is the field name. A
	 * null field value leaves that view untouched. Class checks use exact equality, so a subclass
	 * of these widgets matches no branch and is skipped.
	 */
	public static void setViewValue(Activity context, Object bean, int... resource) {

		for (int rs : resource) {
			View v = context.findViewById(rs);
			Object o = ClassUtil.getValue(bean, v.getTag().toString());
			if (o == null) {
				continue;
			}
			if (Spinner.class.equals(v.getClass())) {
				setSpinnerSelected((Spinner) v, o);
			} else if (EditText.class.equals(v.getClass())) {
				setEditTextText((EditText) v, o);
			} else if (TextView.class.equals(v.getClass())) {
				setTextViewValue((TextView) v, o);
			} else if(ImageView.class.equals(v.getClass())){
				setImageView((ImageView)v, o);
			}
		}
	}
	
	public static void setImageView(ImageView v, Object value){
		Bitmap bitmap=null;
		// Accepts encoded image bytes or a ready Bitmap. Any other type, or bytes that do not
		// decode, leaves the image unchanged.
		if(byte[].class.equals(value.getClass())){
			byte[] bytes=(byte[])value;
			bitmap=BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}else if(Bitmap.class.equals(value.getClass())){
			bitmap=(Bitmap)value;
		}
		
		if(bitmap!=null){
			v.setImageBitmap(bitmap);
		}
	}

	public static void setTextViewValue(TextView v, Object value) {
		v.setText(value.toString());
	}

	public static void setEditTextText(EditText v, Object value) {
		v.setText(value.toString());
	}

	public static void setSpinnerSelected(Spinner v, Object value) {
		// No break, so if several items match, the last match stays selected.
		for (int i = 0; i < v.getCount(); i++) {
			Object o = v.getItemAtPosition(i);
			// Map items are compared by their "Value" entry. A missing entry throws inside the
			// try, and that item is skipped after the stack trace prints.
			if (o instanceof Map<?, ?>) {
				try {
					if (((Map<?, ?>) v.getItemAtPosition(i)).get(FROM[0]).equals(value)) {
						v.setSelection(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Other items match by equality or by string form, so value "3" selects an item
				// that is the Integer 3.
				if (value.equals(o) || value.equals(o.toString())) {
					v.setSelection(i, true);
				}
			}
		}
	}

	public static void setRadioGroupSelected(RadioGroup v, String value) {
		// Non-RadioButton children fail the cast and are skipped. The first button whose label
		// equals value is checked.
		for (int i = 0; i < v.getChildCount(); i++) {
			try {
				RadioButton button = ((RadioButton) v.getChildAt(i));
				if (value.equals(button.getText().toString())) {
					button.setChecked(true);
					break;
				}
			} catch (Exception ex) {
				continue;
			}
		}
	}

	public static void setRadioGroupSelectedByTag(RadioGroup v, String value) {
		for (int i = 0; i < v.getChildCount(); i++) {
			try {
				RadioButton button = ((RadioButton) v.getChildAt(i));
				// Same as setRadioGroupSelected but compares each button's tag string. A button
				// with no tag throws and is skipped.
				if (value.equals(button.getTag().toString())) {
					button.setChecked(true);
					break;
				}
			} catch (Exception ex) {
				continue;
			}
		}
	}

	/**
	 * Returns the first checked RadioButton child, or null if none is checked.
	 */
	public static RadioButton getSeletedChildFromRadioGroup(RadioGroup v) {
		for (int i = 0; i < v.getChildCount(); i++) {
			try {
				RadioButton button = ((RadioButton) v.getChildAt(i));
				if (button.isChecked()) {
					return button;
				}
			} catch (Exception ex) {
				continue;
			}
		}
		return null;
	}

	public static void setObjectValue(Activity activity, Object obj, int... resource) {
		setObjectValue(activity, obj, null, resource);
	}

	/**
	 * When from is null, spinners give up their selected map's "Value" entry. Otherwise they give
	 * the entry under from.
	 */
	public static void setObjectValue(Activity activity, Object obj, String from, int... resource) {
		for (int rs : resource) {
			View v = activity.findViewById(rs);
			String strId = v.getTag().toString();
			if (Spinner.class.equals(v.getClass())) {
				setObjectValue((Spinner) v, from, obj, strId);
			} else if (EditText.class.equals(v.getClass())) {
				setObjectValue((EditText) v, obj, strId);
			} else if (TextView.class.equals(v.getClass())) {
				setObjectValue((TextView) v, obj, strId);
			}
		}
	}

	public static void setObjectValue(TextView v, Object obj, String field) {
		ClassUtil.setValue(obj, field, v.getText().toString());
	}

	public static void setObjectValue(EditText v, Object obj, String field) {
		ClassUtil.setValue(obj, field, v.getText().toString());
	}

	public static void setObjectValue(Spinner v, String from, Object obj, String field) {
		// The selected spinner item must be a Map, as produced by setSpinnerData's SimpleAdapter.
		Map<String, ?> map = (Map<String, ?>) v.getSelectedItem();
		ClassUtil.setValue(obj, field, from == null ? map.get(FROM[0]) : map.get(from));
	}

	public static void setViewVisibility(int visibility, View... viewArray) {
		for (View v : viewArray) {
			v.setVisibility(visibility);
		}
	}

	public static void setViewVisibility(Activity activity, int visibility, int... id) {
		for (int i : id) {
			activity.findViewById(i).setVisibility(visibility);
		}
	}

	public static Date getDateFromTimePicker(TimePicker timePicker) {
		// Only hour and minute come from the picker. Date, seconds and milliseconds stay those of
		// the current moment.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		return calendar.getTime();
	}

	public static void setDatePickerDate(DatePicker datePicker, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar and DatePicker both use zero-based months, so MONTH passes across unchanged.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	public static Date getDatePickerDate(DatePicker datePicker) {
		// Keeps the current time of day. Only year, month and day are replaced.
		Calendar calendar = Calendar.getInstance();
		int year = datePicker.getYear();
		int month = datePicker.getMonth();
		int day = datePicker.getDayOfMonth();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		return calendar.getTime();
	}

	public static void hideInput(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}	

	public static void hideKeoard(Activity activity) {

		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Takes the window token from the focused view, so the activity needs a current focus.
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void backspace(EditText editText) {

		Editable editable = editText.getText();

		int i = editable.length();

		// Deletes the single character before the selection end. For "abc" with the cursor at 3,
		// "c" is removed. With a range selected, only the character before its end goes, not the
		// whole range.
		if (i > 0 && editText.getSelectionEnd() > 0) {
			editable.delete(editText.getSelectionEnd() - 1, editText.getSelectionEnd());
		}

	}

}

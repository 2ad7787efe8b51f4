/*
 * Shows a form for editing up to five employment history entries and saves them to the local
 * database from DB.getDb(). The stored items are loaded into data, and one inflated form view per
 * item is kept in employmentHistoryViewList at the same index. MyAdapter hands those prebuilt
 * views to the swipe list. Typed values live only in the views until save, when validate checks
 * them and saveItems copies them back into the items before they are stored. Whether an entry is
 * "current" or has a "to" date is held only as the alpha (1 or 0) of two tick views, which every
 * handler reads and writes.
 */
package com.solnevan.android.activity.resume;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cbo.util.DateUtil;

import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.model.resume.LatestEmploymentItem;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.HttpUtil.OnFinishListener;
import com.solnevan.android.utils.UnitConverter;
import com.solnevan.android.utils.view.BaseSwipListAdapter;
import com.solnevan.android.utils.view.SwipeMenu;
import com.solnevan.android.utils.view.SwipeMenuCreator;
import com.solnevan.android.utils.view.SwipeMenuItem;
import com.solnevan.android.utils.view.SwipeMenuListView;
import com.solnevan.android.utils.view.SwipeMenuListView.OnMenuItemClickListener;
import com.solnevan.android.view.TitleAutoCompleteTextView;
import com.solnevan.android.view.TitleButton;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.TitleTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LatestEmploymentHistoryActivity extends BaseActivity {
	private boolean isEdit = false;
	private MenuItem menuEdit;
	/**
	 * Index-aligned with employmentHistoryViewList: item i is edited through view i, so every add
	 * or remove must change both lists at the same position.
	 */
	private List<LatestEmploymentItem> data;
	/**
	 * Initial capacity 5 matches the entry limit enforced in onClickAdd.
	 */
	private List<View> employmentHistoryViewList;
	private MyAdapter adapter;
	private SwipeMenuListView swipeMenuListView;
	private SharedPreferences sp;
	private View bottomView;
	private View touchedView;
	private int touchedPosition = 0;
	/**
	 * Entries removed by swipe are only queued here; they are deleted from the database in
	 * onClickSave, so leaving without saving keeps them stored.
	 */
	private List<LatestEmploymentItem> deletedData = new ArrayList<LatestEmploymentItem>();
	/**
	 * Shared by both autocomplete fields of every entry; each successful response clears and
	 * refills it, so the latest response replaces all earlier suggestions.
	 */
	private List<String> autoCompleteResponseList = new ArrayList<String>();
	/**
	 * Pickers write month+1, a dash, then the year, e.g. March 2021 becomes "3-2021"; DateUtil
	 * converts between that text and Date with this pattern.
	 */
	private static final String DATE_FORMAT = "MM-yyyy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest_employment_history);
		initData();
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports a screen view on every resume, not only on first creation.
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.LatestEmploymentHistoryActivity), this);

		// Focuses the first entry's company field and asks for the keyboard; the list holds at
		// least one view after initData and initViews.
		if (employmentHistoryViewList.size() > 0) {
			TitleEditText companyNameEdt = (TitleEditText) employmentHistoryViewList.get(0)
					.findViewById(R.id.latestEmploymentHistory_companyName);
			showSoftInputFromWindow(companyNameEdt.getEditText());
		}
	}

	/**
	 * Loads every stored item and guarantees at least one, so the screen always starts with a form
	 * to fill.
	 */
	private void initData() {
		try {
			// If findAll throws, data keeps its null default, which the check below replaces with
			// an empty list.
			data = DB.getDb().findAll(LatestEmploymentItem.class);
		} catch (Exception e) {
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
		}
		if (data == null)
			data = new ArrayList<LatestEmploymentItem>();
		// An empty database yields one blank item, so a new user sees one empty form.
		if (data.size() < 1)
			data.add(new LatestEmploymentItem());
		employmentHistoryViewList = new ArrayList<View>(5);
	}

	/**
	 * Views must be built before the list view so the adapter's first getCount already sees them.
	 */
	private void initViews() {
		bottomView = findViewById(R.id.employmentHistory_bottomView);

		initListItemView();
		initListView();
	}

	/**
	 * Builds one view per item and fills it from the item, so the view list ends up the same
	 * length and order as data.
	 */
	private void initListItemView() {
		if (data == null)
			return;
		// Clearing first means view i is appended at index i in the loop below, which the get(i)
		// call depends on.
		employmentHistoryViewList.clear();
		for (int i = 0; i < data.size(); i++) {
			addEmployHistoryView();
			LatestEmploymentItem item = data.get(i);
			View itemView = employmentHistoryViewList.get(i);
			TitleAutoCompleteTextView companyNameRat = (TitleAutoCompleteTextView) itemView
					.findViewById(R.id.latestEmploymentHistory_companyName);
			companyNameRat.getAutoCompleteTextView().setText(item.getCompanyName());
			TitleAutoCompleteTextView title = (TitleAutoCompleteTextView) itemView
					.findViewById(R.id.latestEmploymentHistory_title);
			title.getAutoCompleteTextView().setText(item.getTitle());

			((TitleTextView) itemView.findViewById(R.id.latestEmploymentHistory_txt_jobDuties)).getEditText()
					.setText(item.getJobDuties());
			if (item.getFrom() != null) {
				String fromDate = DateUtil.dateToString(DATE_FORMAT, item.getFrom());
				if (!TextUtils.isEmpty(fromDate)) {
					TitleButton txt_from = (TitleButton) itemView
							.findViewById(R.id.latestEmploymentHistory_txt_from);
					txt_from.getButton().setText(fromDate);
				}
			}

			// A current item gets the current tick at alpha 1; otherwise the to tick is set only
			// when a to date exists and formats to non-empty text.
			if (item.isCurrent()) {
				View currentTick = itemView
						.findViewById(R.id.latestEmploymentHistory_currentTick);
				currentTick.setAlpha(1f);

				TextView currentText = (TextView) itemView
						.findViewById(R.id.latestEmploymentHistory_current_text);
				currentText.setTextColor(getResources().getColor(R.color.language_tick_color));
			} else {
				// No to date leaves both ticks unselected; since this is the loop's last step,
				// continue only skips the to-date display.
				if (item.getTo() == null)
					continue;
				String toDate = DateUtil.dateToString(DATE_FORMAT, item.getTo());
				if (!TextUtils.isEmpty(toDate)) {
					TextView toDateText = (TextView) itemView
							.findViewById(R.id.latestEmploymentHistory_to_date_text);
					toDateText.setText(toDate);

					View toTick = itemView.findViewById(R.id.latestEmploymentHistory_toTick);
					toTick.setAlpha(1f);

					TextView toText = (TextView) itemView.findViewById(R.id.latestEmploymentHistory_to_text);
					toText.setTextColor(getResources().getColor(R.color.language_tick_color));
				}
			}
		}
	}

	/**
	 * Sets up the swipe list with a single delete button per row and attaches the adapter.
	 */
	private void initListView() {
		swipeMenuListView = (SwipeMenuListView) findViewById(R.id.swipeMenuListView);
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(LatestEmploymentHistoryActivity.this);
				deleteItem.setBackground(R.color.joblisting_share);
				deleteItem
						.setWidth(UnitConverter.dp2px(LatestEmploymentHistoryActivity.this, 60));
				deleteItem.setTitle(R.string.delete);
				deleteItem.setTitleSize(8);
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setIcon(R.drawable.icon_delete_garbage);
				menu.addMenuItem(deleteItem);
			}
		};
		swipeMenuListView.setMenuCreator(creator);

		swipeMenuListView.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The creator adds only one button, so index 0 is delete.
				if (index == 0) {
					// At least one entry must remain; otherwise the view and item at the same
					// position are removed together and the item is queued for database deletion.
					if (employmentHistoryViewList.size() > 1) {
						employmentHistoryViewList.remove(position);
						LatestEmploymentItem item = data.get(position);
						deletedData.add(item);
						data.remove(position);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(LatestEmploymentHistoryActivity.this,
								getString(R.string.at_least_one), Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		});

		// The adapter serves views straight from employmentHistoryViewList.
		adapter = new MyAdapter();
		swipeMenuListView.setAdapter(adapter);
	}

	/**
	 * Shows or hides each entry's delete image, disables or enables everything else in the entry,
	 * and swaps the menu title and bottom bar.
	 */
	private void openEditMode(boolean open) {
		for (View itemView : employmentHistoryViewList) {
			View deleteImg = itemView
					.findViewById(R.id.latestEmploymentHistory_delete_img);
			deleteImg.setVisibility(open ? View.VISIBLE : View.GONE);
			// Runs before deleteImg.setEnabled and itemView.setEnabled, which then override the
			// recursive call for those two views.
			enableDisableView(itemView, !open);
			deleteImg.setEnabled(open);
			itemView.setEnabled(true);
		}
		menuEdit.setTitle(open == true ? R.string.DONE : R.string.Edit);
		bottomView.setVisibility(open == true ? View.GONE : View.VISIBLE);
	}

	/**
	 * Sets the enabled state on the view and, depth-first, on every descendant.
	 */
	private void enableDisableView(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int idx = 0; idx < group.getChildCount(); idx++) {
				enableDisableView(group.getChildAt(idx), enabled);
			}
		}
	}

	/**
	 * Adds a blank entry and focuses its company field; with five entries already present it only
	 * shows a toast.
	 */
	public void onClickAdd(View view) {
		if (data != null && data.size() >= 5) {
			Toast.makeText(this, getString(R.string.max_reach, 5), Toast.LENGTH_SHORT).show();
			return;
		}
		GoogleAnalyticsUtil.SendEvent(getString(R.string.latest_employment_history), "Add_Click");
		// View and item are appended together so both lists keep the same length.
		addEmployHistoryView();
		addEmployHistoryItem();
		adapter.notifyDataSetChanged();
		// The new entry is the last one, at index size - 1.
		swipeMenuListView.smoothScrollToPosition(employmentHistoryViewList.size() - 1);
		View lastItemView = employmentHistoryViewList.get(employmentHistoryViewList.size() - 1);
		TitleEditText companyNameEdt = (TitleEditText) lastItemView
				.findViewById(R.id.latestEmploymentHistory_companyName);
		showSoftInputFromWindow(companyNameEdt.getEditText());
	}

	private void addEmployHistoryItem() {
		LatestEmploymentItem item = new LatestEmploymentItem();
		data.add(item);
	}

	private void addEmployHistoryView() {
		View view = getItemView();
		employmentHistoryViewList.add(view);
	}

	/**
	 * Inflates a new entry form and wires its date, current and to controls plus the autocomplete
	 * and focus listeners.
	 */
	private View getItemView() {
		View itemView = getLayoutInflater().inflate(R.layout.employment_history_list_item, null);

		TitleButton txt_from = (TitleButton) itemView.findViewById(R.id.latestEmploymentHistory_txt_from);
		txt_from.getButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onClickFrom(view);
			}
		});

		View currentLayout = itemView.findViewById(R.id.latestEmploymentHistory_current_layout);
		currentLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickCurrent(v);
			}
		});

		View toLayout = itemView.findViewById(R.id.latestEmploymentHistory_to_layout);
		toLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickTo(v);
			}
		});
		TitleAutoCompleteTextView titleRat = (TitleAutoCompleteTextView) itemView
				.findViewById(R.id.latestEmploymentHistory_title);
		final AutoCompleteTextView titleAutoCompleteTextView = titleRat.getAutoCompleteTextView();
		// The keyboard shows a "next" action so the user can move to the following field.
		titleAutoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		titleAutoCompleteTextView.setDropDownBackgroundResource(R.drawable.bg_rounded_corner_white_main_border);
		// Runs on both gaining and losing focus; either way it sets the window to keep the
		// keyboard visible.
		titleAutoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				showSoftInput();
			}
		});
		titleAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence input, int arg1, int arg2, int arg3) {
				// Each non-empty change sends one request with the lowercased text, URL-encoded,
				// as the word parameter.
				if (input != null && input.length() > 0) {
					final String word = input.toString().toLowerCase();
					HttpUtil.getInstance().httpGetString(
							AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_AUTOCOMPLETE) + "&word=" + Uri.encode(word), null,
							new OnFinishListener() {

								@Override
								public void onFinish(String result) {
									// Drops stale responses: typing "ab" sends "a" then "ab", and
									// if the reply for "a" arrives after the text is "ab", it is
									// ignored.
									if (!word.equals(titleAutoCompleteTextView.getText().toString().toLowerCase())) {
										return;
									}
									// Expects a JSON object whose "Keywords" array holds objects
									// with a "Keyword" string; any parse failure is swallowed and
									// the previous suggestions stay.
									try {
										JSONArray keywords = ((JSONObject) new JSONTokener(result)
												.nextValue()).getJSONArray("Keywords");
										// An empty array leaves the shared list and the current
										// adapter unchanged.
										if (keywords.length() > 0) {
											autoCompleteResponseList.clear();
											for (int i = 0; i < keywords.length(); i++) {
												JSONObject jobj = keywords.getJSONObject(i);
												String content = jobj.getString("Keyword");
												autoCompleteResponseList.add(content);

												// The adapter wraps the shared list, so later
												// responses from any field change the same backing
												// data.
												ArrayAdapter<String> adapter = new ArrayAdapter<String>(
														LatestEmploymentHistoryActivity.this,
														R.layout.auto_complete_item,
														autoCompleteResponseList);
												titleAutoCompleteTextView.setAdapter(adapter);
											}
										}
									} catch (Exception e) {
									}

								}
							}, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		TitleAutoCompleteTextView companyNameRat = (TitleAutoCompleteTextView) itemView
				.findViewById(R.id.latestEmploymentHistory_companyName);
		final AutoCompleteTextView companyNameAutoCompleteTextView = companyNameRat
				.getAutoCompleteTextView();
		companyNameAutoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		companyNameAutoCompleteTextView
				.setDropDownBackgroundResource(R.drawable.bg_rounded_corner_white_main_border);
		companyNameAutoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				showSoftInput();
			}
		});
		// Same request, stale check and parsing as the title field, writing into the same shared
		// suggestion list.
		companyNameAutoCompleteTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence input, int arg1, int arg2, int arg3) {
				if (input != null && input.length() > 0) {
					final String word = input.toString().toLowerCase();
					HttpUtil.getInstance().httpGetString(
							AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_AUTOCOMPLETE) + "&word=" + Uri.encode(word), null,
							new OnFinishListener() {

								@Override
								public void onFinish(String result) {
									if (!word.equals(companyNameAutoCompleteTextView.getText().toString().toLowerCase())) {
										return;
									}
									try {
										JSONArray keywords = ((JSONObject) new JSONTokener(result)
												.nextValue()).getJSONArray("Keywords");
										if (keywords.length() > 0) {
											autoCompleteResponseList.clear();
											for (int i = 0; i < keywords.length(); i++) {
												JSONObject jobj = keywords.getJSONObject(i);
												String content = jobj.getString("Keyword");
												autoCompleteResponseList.add(content);

												ArrayAdapter<String> adapter = new ArrayAdapter<String>(
														LatestEmploymentHistoryActivity.this,
														R.layout.auto_complete_item,
														autoCompleteResponseList);
												companyNameAutoCompleteTextView.setAdapter(adapter);
											}
										}
									} catch (Exception e) {
									}

								}
							}, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		TitleTextView jobDuties = (TitleTextView) itemView
				.findViewById(R.id.latestEmploymentHistory_txt_jobDuties);
		// Like the other fields, any focus change sets the keyboard to stay visible.
		jobDuties.getEditText().setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				showSoftInput();
			}
		});
		return itemView;
	}

	/**
	 * Validates every entry, copies view values into the items, stores them, deletes queued
	 * removals, then closes the screen.
	 */
	public void onClickSave(View view) {
		GoogleAnalyticsUtil.SendEvent(getString(R.string.MobileResumeActivity), "Save_Click");

		if (!validate())
			return;

		saveItems();

		try {
			// Stores the whole list; if it throws, queued deletions are skipped and the exception
			// is only printed.
			DB.getDb().saveOrUpdateAll(data);
			for (LatestEmploymentItem item : deletedData) {
				// Only items with a positive id are deleted; a failure on one is ignored and the
				// loop moves on to the next.
				if (item.get_id() > 0)
					try {
						DB.getDb().delete(item);
					} catch (DbException e1) {
					}
			}

			Toast.makeText(this, R.string.save, Toast.LENGTH_SHORT).show();
		} catch (DbException e) {
			e.printStackTrace();
		}

		// Sits after the catch, so the screen closes even when storing failed.
		LatestEmploymentHistoryActivity.this.finish();
	}

	/**
	 * Copies each view's text into the item at the same index; the to date is read only when
	 * current is off, so a current item keeps whatever to value it already had.
	 */
	private void saveItems() {
		for (int i = 0; i < data.size(); i++) {
			LatestEmploymentItem item = data.get(i);
			View itemView = employmentHistoryViewList.get(i);
			AutoCompleteTextView companyNameAutoCompleteTextView = ((TitleAutoCompleteTextView) itemView
					.findViewById(R.id.latestEmploymentHistory_companyName))
					.getAutoCompleteTextView();
			item.setCompanyName(companyNameAutoCompleteTextView.getText().toString());
			AutoCompleteTextView titleAutoCompleteTextView = ((TitleAutoCompleteTextView) itemView
					.findViewById(R.id.latestEmploymentHistory_title)).getAutoCompleteTextView();
			item.setTitle(titleAutoCompleteTextView.getText().toString());
			item.setJobDuties(((TitleTextView) itemView
					.findViewById(R.id.latestEmploymentHistory_txt_jobDuties)).getEditText()
					.getText().toString());
			item.setFrom(DateUtil.stringToDate(
					DATE_FORMAT,
					((TitleButton) itemView.findViewById(R.id.latestEmploymentHistory_txt_from))
							.getButton().getText().toString()));
			View currentTick = itemView.findViewById(R.id.latestEmploymentHistory_currentTick);
			// The tick's alpha is the only record of the current choice: 1 means current.
			boolean isCurrent = currentTick.getAlpha() == 1f ? true : false;
			item.setCurrent(isCurrent);
			if (!isCurrent) {
				TextView toDateText = (TextView) itemView
						.findViewById(R.id.latestEmploymentHistory_to_date_text);
				item.setTo(DateUtil.stringToDate(DATE_FORMAT, toDateText.getText().toString()));
			}
		}
	}

	/**
	 * Checks every entry even after a failure so all errors show at once, then scrolls to the
	 * first entry that failed.
	 */
	private boolean validate() {
		View alertView = null;
		boolean allValid = true;
		for (View itemView : employmentHistoryViewList) {
			TitleAutoCompleteTextView companyNameRat = (TitleAutoCompleteTextView) itemView
					.findViewById(R.id.latestEmploymentHistory_companyName);
			// A true result marks the entry invalid; the ternary never turns allValid back to true
			// once it is false.
			allValid = companyNameRat.checkEmptyAndShowError(true) ? false : allValid;
			TitleAutoCompleteTextView title = (TitleAutoCompleteTextView) itemView
					.findViewById(R.id.latestEmploymentHistory_title);
			if (title.checkEmptyAndShowError(true)) {
				swipeMenuListView.smoothScrollToPosition(employmentHistoryViewList
						.indexOf(itemView));
				allValid = false;
			}

			TitleButton txt_from = (TitleButton) itemView
					.findViewById(R.id.latestEmploymentHistory_txt_from);
			// Parsed before the empty check so it can be compared with the to date further down.
			Date fromDate = DateUtil.stringToDate(DATE_FORMAT, txt_from.getButton().getText()
					.toString());
			if (txt_from.checkEmptyAndShowError(true)) {
				txt_from.showError(R.string.please_select_the_date);
				allValid = false;
			}
			TextView toDateText = (TextView) itemView
					.findViewById(R.id.latestEmploymentHistory_to_date_text);
			View currentTick = itemView.findViewById(R.id.latestEmploymentHistory_currentTick);
			boolean isCurrent = currentTick.getAlpha() == 1f ? true : false;
			// The to date is required only when current is off; a missing one shows the alert icon
			// and text, and a from after to puts an error on from, e.g. "6-2020" to "3-2020".
			if (!isCurrent) {
				Date toDate = DateUtil.stringToDate(DATE_FORMAT, toDateText.getText().toString());
				if (toDate == null) {
					itemView.findViewById(R.id.to_date_alert_icon).setAlpha(1f);
					itemView.findViewById(R.id.to_date_error_textView).setAlpha(1f);
					allValid = false;
				} else if (fromDate != null && fromDate.after(toDate)) {
					txt_from.showError(getString(R.string.from_date_cannot_larger_than_to_date));
					allValid = false;
				}
			}

			TitleTextView jobDuties = (TitleTextView) itemView
					.findViewById(R.id.latestEmploymentHistory_txt_jobDuties);
			allValid = jobDuties.checkEmptyAndShowError(true) ? false : allValid;

			// allValid stays false after the first failure, so this records the first entry whose
			// checks failed.
			if (!allValid && alertView == null)
				alertView = itemView;
		}
		if (alertView != null) {
			swipeMenuListView.smoothScrollToPosition(employmentHistoryViewList.indexOf(alertView));
		}
		return allValid;
	}

	/**
	 * Opens a month-and-year picker set to today and writes the chosen month and year onto the
	 * tapped from button.
	 */
	public void onClickFrom(View view) {
		final TextView dateFromText = (TextView) view;
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int max = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear starts at zero and the int addition runs before the string
						// join: picking March 2021 gives 2 + 1 = 3, then "3-2021".
						String yearSelected = monthOfYear + 1 + "-" + year;
						if (!TextUtils.isEmpty(yearSelected)) {
							dateFromText.setText(yearSelected);
							dateFromText.setError(null);
						} else {
							View typeTitleView = (View) dateFromText.getParent();

							View toTick = typeTitleView
									.findViewById(R.id.latestEmploymentHistory_toTick);
							toTick.setAlpha(0f);

							TextView toText = (TextView) typeTitleView
									.findViewById(R.id.latestEmploymentHistory_to_text);
							toText.setTextColor(getResources().getColor(R.color.main_text_grey_color));
						}
					}
				}, year, max, day) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				// Hide the day spinner so only month and year can be picked
				int daySpinnerId = getContext().getResources().getIdentifier("android:id/day", null,
						null);
				if (daySpinnerId != 0) {
					View daySpinner = findViewById(daySpinnerId);
					if (daySpinner != null) {
						daySpinner.setVisibility(View.GONE);
					}
				}
			}
		};

		// Dates later than now cannot be picked.
		dateDialog.getDatePicker().setMaxDate(new Date().getTime());
		dateDialog.show();
	}

	/**
	 * Toggles the current tick; turning it on while a to date is selected turns the to tick off
	 * and clears the to date, so at most one of the two stays selected.
	 */
	public void onClickCurrent(View view) {
		View itemParent = getParentContentLayout(view);
		if (itemParent != null) {
			// Any earlier to-date alert in this entry is hidden, and the from error is cleared
			// only when from already has text.
			itemParent.findViewById(R.id.to_date_error_textView).setAlpha(0f);
			itemParent.findViewById(R.id.to_date_alert_icon).setAlpha(0f);
			TitleButton from = (TitleButton) itemParent
					.findViewById(R.id.latestEmploymentHistory_txt_from);
			if (!TextUtils.isEmpty(from.getButton().getText().toString())) {
				from.clearError();
			}
		}

		View currentTick = view.findViewById(R.id.latestEmploymentHistory_currentTick);
		TextView currentText = (TextView) view.findViewById(R.id.latestEmploymentHistory_current_text);

		// The new state is the opposite of the current alpha: 1 becomes off, anything else becomes
		// on.
		boolean isCurrent = currentTick.getAlpha() == 1f ? false : true;
		currentTick.setAlpha(isCurrent ? 1f : 0f);
		currentText.setTextColor(getResources().getColor(
				isCurrent ? R.color.language_tick_color : R.color.main_text_grey_color));

		// The to layout is looked up through the current layout's parent, so both must sit under
		// the same parent view.
		View toLayout = ((View) view.getParent())
				.findViewById(R.id.latestEmploymentHistory_to_layout);
		View toTick = toLayout.findViewById(R.id.latestEmploymentHistory_toTick);
		// The to tick is switched off whenever it was on, whether the current tick has just been
		// turned on or off.
		boolean isEnabled = toTick.getAlpha() == 0f ? false : true;
		if (isEnabled) {
			toTick.setAlpha(0f);

			TextView toText = (TextView) toLayout.findViewById(R.id.latestEmploymentHistory_to_text);
			toText.setTextColor(getResources().getColor(R.color.main_text_grey_color));

			TextView toDate = (TextView) toLayout
					.findViewById(R.id.latestEmploymentHistory_to_date_text);
			toDate.setText(null);
			toDate.setError(null);
		}
	}

	/**
	 * Toggles the to tick, clears the to date, turns current off, and opens a picker only when to
	 * has just been turned on.
	 */
	public void onClickTo(View view) {
		View itemParent = getParentContentLayout(view);
		if (itemParent != null) {
			itemParent.findViewById(R.id.to_date_error_textView).setAlpha(0f);
			itemParent.findViewById(R.id.to_date_alert_icon).setAlpha(0f);
			TitleButton from = (TitleButton) itemParent
					.findViewById(R.id.latestEmploymentHistory_txt_from);
			if (!TextUtils.isEmpty(from.getButton().getText().toString())) {
				from.clearError();
			}
		}

		View toTick = view.findViewById(R.id.latestEmploymentHistory_toTick);
		TextView toText = (TextView) view.findViewById(R.id.latestEmploymentHistory_to_text);
		final TextView dateToText = (TextView) view
				.findViewById(R.id.latestEmploymentHistory_to_date_text);

		boolean isTo = toTick.getAlpha() == 1f ? false : true;
		toTick.setAlpha(isTo ? 1f : 0f);
		toText.setTextColor(getResources().getColor(
				isTo ? R.color.language_tick_color : R.color.main_text_grey_color));

		// Cleared on every tap: with "5-2019" shown, one tap turns to off and empties it, and a
		// second tap turns it on and asks for a new date.
		dateToText.setText(null);

		View currentLayout = ((View) view.getParent())
				.findViewById(R.id.latestEmploymentHistory_current_layout);
		View currentTick = currentLayout.findViewById(R.id.latestEmploymentHistory_currentTick);
		boolean isCurrent = currentTick.getAlpha() == 1f ? true : false;
		if (isCurrent) {
			currentTick.setAlpha(0f);
			TextView currentText = (TextView) currentLayout
					.findViewById(R.id.latestEmploymentHistory_current_text);
			currentText.setTextColor(getResources().getColor(R.color.main_text_grey_color));
		}

		// If the picker is dismissed without a choice, the to tick stays on with empty date text.
		if (isTo) {
			final Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int max = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dateDialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,
								int dayOfMonth) {
							String yearSelected = monthOfYear + 1 + "-" + year;
							if (!TextUtils.isEmpty(yearSelected)) {
								dateToText.setText(yearSelected);
								dateToText.setError(null);
							} else {
								View typeTitleView = (View) dateToText.getParent();

								View toTick = typeTitleView
										.findViewById(R.id.latestEmploymentHistory_toTick);
								toTick.setAlpha(0f);

								TextView toText = (TextView) typeTitleView
										.findViewById(R.id.latestEmploymentHistory_to_text);
								toText.setTextColor(getResources().getColor(
										R.color.main_text_grey_color));
							}
						}
					}, year, max, day) {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);

					// Hide the day spinner so only month and year can be picked
					int daySpinnerId = getContext().getResources().getIdentifier(
							"android:id/day", null, null);
					if (daySpinnerId != 0) {
						View daySpinner = findViewById(daySpinnerId);
						if (daySpinner != null) {
							daySpinner.setVisibility(View.GONE);
						}
					}
				}
			};

			// As for the from date, months after the present are not selectable.
			dateDialog.getDatePicker().setMaxDate(new Date().getTime());
			dateDialog.show();
		}
	}

	/**
	 * Walks up the ancestors until it finds the entry's content layout, or returns null when none
	 * has that id.
	 */
	private View getParentContentLayout(View view) {
		ViewParent viewParent = view.getParent();
		while (viewParent != null) {
			if (((View) viewParent).getId() == R.id.employmentHistory_content_layout) {
				return (View) viewParent;
			} else {
				viewParent = viewParent.getParent();
			}
		}
		return null;
	}

	/**
	 * Makes the field focusable, focuses it, then sets the window's keyboard mode.
	 */
	private void showSoftInputFromWindow(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		showSoftInput();
	}

	/**
	 * Changes the window's soft input mode to always visible rather than showing the keyboard
	 * directly.
	 */
	private void showSoftInput() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Serves the prebuilt entry views: getView ignores convertView and returns the stored view for
	 * the position, so each entry keeps its own view and typed text.
	 */
	private class MyAdapter extends BaseSwipListAdapter {

		@Override
		public int getCount() {
			// The row count follows the view list, which matches data in length.
			return employmentHistoryViewList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return employmentHistoryViewList.get(position);
		}

		@Override
		public boolean reuseConvertView() {
			return false;
		}
	}
}

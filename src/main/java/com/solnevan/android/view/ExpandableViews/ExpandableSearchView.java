/*
 * Provides a keyword search field that can expand into one of two panels: a choice between
 * searching by job title or by keyword, and a list of past and suggested keywords. Typing in the
 * focused field queries the local database for up to two matching past searches and requests
 * suggestions from the autocomplete URL, filling historyList and suggestedList. KeywordAdapter
 * shows the history entries first, then the suggestions, and refreshSearchHistoryAndAutoComplete
 * decides whether the list opens or the expanded area closes. The typed text and the title/keyword
 * choice are restored from default shared preferences in initDefault and written back by saveEdit
 * and setOptionBy. saveEdit also records the keyword with the current date in the database
 * history.
 */
package com.solnevan.android.view.ExpandableViews;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.model.KeywordForSearch;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExpandableSearchView extends ExpandableView {

	private EditText editText;
	private View clearButton;
	private View optionLayout;
	private View optionByTitle;
	private View optionByKeyword;
	private KeywordAdapter adapter;
	/**
	 * Database matches for the current text, shown before suggestedList; both lists are cleared or
	 * refilled as the text changes.
	 */
	private List<String> historyList;
	private List<String> suggestedList;
	private ListView listView;

	public ExpandableSearchView(Context context) {
		super(context);
	}

	public ExpandableSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init() {
		super.init();

		LayoutInflater.from(getContext()).inflate(R.layout.expandableview_search_edit, mainViewContainer);
		// Both panels share extendedViewContainer: the options inflated here and the keyword list
		// added later in init. The handlers switch their visibility so that one of them shows.
		LayoutInflater.from(getContext()).inflate(R.layout.keyword_search_option, extendedViewContainer);

		optionLayout = extendedViewContainer.findViewById(R.id.advancedSearchItem_searchByList);
		optionByTitle = optionLayout.findViewById(R.id.advancedSearchItem_searchByJobTitleLayout);
		optionByKeyword = optionLayout.findViewById(R.id.advancedSearchItem_searchByKeywordLayout);

		editText = (EditText) mainViewContainer.findViewById(R.id.advSearch_keywordEdt);
		ImageView iconImageView = (ImageView) mainViewContainer.findViewById(R.id.recentSearchListItem_arrow);
		iconImageView.setImageResource(R.drawable.icon_search_selector);

		clearButton = mainViewContainer.findViewById(R.id.advSearch_clearBtn);

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearEdit();
			}
		});
		// Done moves focus away from the field; returning false leaves the action unconsumed, so
		// the default editor handling still runs.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					clearEditTextFocus();
				}
				return false;
			}
		});
		// Gaining focus highlights the row and tells the listener this view was selected; losing
		// focus closes any open expanded area.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				expandableViewLayout.setBackgroundResource(hasFocus ? R.drawable.bg_border_rounded_corner_main : R.drawable.bg_border_rounded_corner_white);
				mainViewContainer.setSelected(hasFocus);
				if (hasFocus) {
					if (expandableViewListener != null) {
						expandableViewListener.onExpandableViewSelected(ExpandableSearchView.this);
					}
				}
				else {
					if (isExtendedViewExpanded()) {
						triggerExtendedView();
					}
				}
			}
		});

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				clearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);

				// Text set while the field is unfocused, such as from initDefault or a list tap,
				// only updates the clear button and starts no lookups.
				if (!editText.isFocused()) {
					return;
				}
				// Emptying the text clears both lists, and refreshSearchHistoryAndAutoComplete
				// then collapses the expanded area because their total is zero.
				if (TextUtils.isEmpty(s)) {
					historyList.clear();
					suggestedList.clear();
					adapter.notifyDataSetChanged();
					refreshSearchHistoryAndAutoComplete();
				}
				else {
					loadSearchHistory(s);
					loadSuggestedKeyword(s);
				}
			}
		});

		View filterBtn = mainViewContainer.findViewById(R.id.advSearch_filterBtn);
		// The filter button toggles the expanded area and, when it ends up open, shows the option
		// panel in place of the keyword list.
		filterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				triggerExtendedView();
				optionLayout.setVisibility(isExtendedViewExpanded() ? View.VISIBLE : View.GONE);
				listView.setVisibility(View.GONE);
			}
		});

		View.OnClickListener optionClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Either option is saved through setOptionBy, then the expanded area is toggled,
				// closing it when the filter button had opened it.
				boolean isByTitle = v == optionByTitle;
				setOptionBy(isByTitle);
				triggerExtendedView();
			}
		};
		optionByTitle.setOnClickListener(optionClickListener);
		optionByKeyword.setOnClickListener(optionClickListener);

		historyList = new ArrayList<String>();
		suggestedList = new ArrayList<String>();

		listView = new ListViewInScrollView(getContext());
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setSelector(R.color.transparent);
		// The list is added to the same container as the options, full width and as tall as its
		// content.
		extendedViewContainer.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		adapter = new KeywordAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Focus is moved away before the tapped text is set, so the text watcher returns
				// early and no new lookup starts for the chosen word.
				TextView textView = (TextView) view.findViewById(R.id.title_textView);
				clearEditTextFocus();
				editText.setText(textView.getText());
			}
		});

		// Runs last because setting the text fires the text watcher, and setOptionBy needs the
		// option views.
		initDefault();
	}

	/**
	 * Exactly one option is marked selected and shows its tick; the title option's selected state
	 * is what saveSearchBy stores and isByTitle returns.
	 */
	public void setOptionBy(boolean isByTitle) {
		optionByTitle.setSelected(isByTitle);
		optionByTitle.findViewById(R.id.advancedSearchItem_searchByJobTitleTick).setVisibility(isByTitle ? View.VISIBLE : View.INVISIBLE);
		optionByKeyword.setSelected(!isByTitle);
		optionByKeyword.findViewById(R.id.advancedSearchItem_searchByKeywordTick).setVisibility(isByTitle ? View.INVISIBLE : View.VISIBLE);

		saveSearchBy();
	}

	private void initDefault() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		editText.setText(preferences.getString("K_ADVANCED_SEARCH_KEYWORD", ""));
		// With nothing stored, the text is empty and the search is by title.
		boolean isByTitle = preferences.getBoolean("K_ADVANCED_SEARCH_KEYWORD_IS_BY_TITLE", true);
		setOptionBy(isByTitle);
	}

	public void clearEdit() {
		editText.setText(null);
		clearButton.setVisibility(View.GONE);
		saveEdit();
	}

	/**
	 * Stores the raw text, then adds it to the database history; an empty or blank text still
	 * overwrites the stored keyword, as clearEdit does, but saveKeywordToHistory skips it.
	 */
	public void saveEdit() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("K_ADVANCED_SEARCH_KEYWORD", editText.getText().toString());
		editor.commit();

		saveKeywordToHistory(editText.getText().toString());
	}

	private void saveSearchBy() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("K_ADVANCED_SEARCH_KEYWORD_IS_BY_TITLE", optionByTitle.isSelected());
		editor.commit();

	}

	public EditText getEditText() {
		return editText;
	}

	@Override
	public void triggerExtendedView() {
		// While the field has focus only extendedLayout's visibility is flipped here; otherwise
		// the base class handles the toggle.
		if (editText.isFocused()) {
			extendedLayout.setVisibility(extendedLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
		else {
			super.triggerExtendedView();
		}

	}

	/**
	 * The list is cleared first so an empty or blank input leaves no old matches. The lower-cased,
	 * trimmed text is matched anywhere in the stored word with LIKE, sorted on search_date with
	 * the descending flag set, at most two rows; "dev" would match both "developer" and "web dev".
	 */
	private void loadSearchHistory(CharSequence s) {
		historyList.clear();
		adapter.notifyDataSetChanged();
		if (TextUtils.isEmpty(s)) {
			return;
		}
		String keyword = s.toString().toLowerCase().trim();
		if (TextUtils.isEmpty(keyword)) {
			return;
		}
		try {
			List<KeywordForSearch> list = DB.getDb().findAll(Selector.from(KeywordForSearch.class).where("word", "LIKE", "%" + keyword + "%").orderBy("search_date", true).limit(2));
			if (list != null) {
				for (KeywordForSearch word : list) {
					historyList.add(word.getWord());
				}
				adapter.notifyDataSetChanged();
			}
			refreshSearchHistoryAndAutoComplete();
		}
		catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Suggestions are requested only for two or more characters; the word is lower-cased, not
	 * trimmed, and URL-encoded into the query.
	 */
	private void loadSuggestedKeyword(CharSequence s) {
		if (s != null && s.length() > 1) {
			final String word = s.toString().toLowerCase();
			HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_AUTOCOMPLETE) + "&word=" + Uri.encode(word), null, new HttpUtil.OnFinishListener() {

				@Override
				public void onFinish(String responseData) {
					// A reply is dropped if the field text no longer equals the word it was
					// requested for, so an answer for an earlier prefix does not replace newer
					// suggestions.
					if (!word.equals(editText.getText().toString().toLowerCase())) {
						return;
					}
					try {
						// Expects an object with a Keywords array of objects holding a Keyword
						// string. Any exception is swallowed; if it happens before the clear, the
						// previous suggestions stay.
						JSONObject jsonData = (JSONObject) new JSONTokener(responseData).nextValue();
						JSONArray jsonArray = jsonData.getJSONArray("Keywords");

						suggestedList.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String suggestedKeyword = jsonObject.getString("Keyword");
							suggestedList.add(suggestedKeyword);
						}
						adapter.notifyDataSetChanged();
						refreshSearchHistoryAndAutoComplete();
					}
					catch (Exception e) {
					}

				}
			}, null);
		}
	}

	private void refreshSearchHistoryAndAutoComplete() {
		// With no entries the expanded area closes even when the field is unfocused; it only
		// opens, with the list replacing the option panel, while the field has focus.
		if (historyList.size() + suggestedList.size() == 0) {
			collapseExtendedView();
		}
		if (!editText.isFocused()) {
			return;
		}
		if (historyList.size() + suggestedList.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			optionLayout.setVisibility(View.GONE);
			expandExtendedView();
		}
	}

	/**
	 * Any exception from the keyboard call, including a failed cast of the context to Activity, is
	 * logged and ignored; focus is then requested for the layout with that id.
	 */
	public void clearEditTextFocus() {
		try {
			PhoneUtil.hideKeyboard((Activity) getContext());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.recentSearchListItem_layout).requestFocus();
	}

	/**
	 * Positions below historyList.size() are history entries and the rest are suggestions offset
	 * by that size; with 2 history and 3 suggestions, position 3 shows suggestedList.get(1).
	 */
	class KeywordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return historyList.size() + suggestedList.size();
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
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_history_item, null);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.title_textView);
			if (position < historyList.size()) {
				textView.setText(historyList.get(position));
				textView.setTextColor(getResources().getColorStateList(R.color.keyword_history_text_selector));
				// The history icon appears only on the first history row, and the divider only
				// under the last history row when suggestions follow it.
				convertView.findViewById(R.id.historyImage).setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
				convertView.findViewById(R.id.historyDivider).setVisibility(position == historyList.size() - 1 && !suggestedList.isEmpty() ? View.VISIBLE : View.INVISIBLE);
			}
			else {
				textView.setText(suggestedList.get(position - historyList.size()));
				textView.setTextColor(getResources().getColorStateList(R.color.main_text_color_selector));
				convertView.findViewById(R.id.historyImage).setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.historyDivider).setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * Keywords are stored lower-cased and trimmed; an existing row with the same word only gets a
	 * new date, so each word is kept once and sorts as the newest in later history queries.
	 */
	private void saveKeywordToHistory(String s) {
		if (TextUtils.isEmpty(s)) {
			return;
		}
		String keyword = s.toLowerCase().trim();
		if (TextUtils.isEmpty(keyword)) {
			return;
		}
		try {
			KeywordForSearch keywordForSearch = DB.getDb().findFirst(Selector.from(KeywordForSearch.class).where("word", "=", keyword));
			if (keywordForSearch == null) {
				keywordForSearch = new KeywordForSearch();
				keywordForSearch.setWord(keyword);
			}
			keywordForSearch.setSearchDate(new Date());
			DB.getDb().saveOrUpdate(keywordForSearch);

		}
		catch (DbException e) {
			e.printStackTrace();
		}
	}

	public boolean isByTitle() {
		return optionByTitle.isSelected();
	}
}

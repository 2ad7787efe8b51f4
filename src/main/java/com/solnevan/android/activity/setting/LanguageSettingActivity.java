/*
 * Lets the user pick the app language from a single-choice list and apply it after a confirmation
 * dialog. onCreate fills the list from the language_array resource and checks the row for the
 * current language. Row taps only record checkedIndex, which the save menu item uses to pick a
 * locale from localeArray. On confirmation the code switches the locale, clears stored
 * advanced-search selections, launches LandingActivity as a fresh task and ends the process.
 */
package com.solnevan.android.activity.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.LandingActivity;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.Language;

import java.util.Locale;

public class LanguageSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "LanguageSettingActivity";
	
    /*
     * Must follow the order of the array: language_array
     */
    private final Locale[] localeArray = {
            new Locale("en"),
            new Locale("zh")};
    
    private ListView listView;
    /**
     * Index into localeArray of the chosen row. It stays 0, the first locale, when no entry
     * matches the current language, so saving without a tap applies that first locale.
     */
    private int checkedIndex = 0;
    
    private void setDefaultLanguage()
    {
    	// Whole Locale objects are compared, so a current locale of "zh" checks row 1, while a
    	// locale with a country, such as zh_TW, equals neither entry and leaves nothing checked.
    	Locale locale = Language.getDefaultLanguage(this);
    	for(int i=0 ; i < localeArray.length ; i++)
    		if(locale.equals(localeArray[i]))
    		{
    			listView.setItemChecked(i, true);
    			checkedIndex=i;
    		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarWithTitle(getString(R.string.language));

        String[] stringArray = getResources().getStringArray(R.array.language_array);

        setContentView(R.layout.list);

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, stringArray));
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);

        setDefaultLanguage();
    }
    
	@Override
    protected void onResume() {
    	super.onResume();
    	GoogleAnalyticsUtil.SendScreenView(getString(R.string.LanguageSettingActivity), this);
    }

    /**
     * Nothing is applied here; the choice takes effect only when the user confirms through the
     * save menu item.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        checkedIndex = position;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the save item opens the dialog. Every item, save included, still falls through to
    	// the superclass result.
    	if(item.getItemId() == R.id.menu_save) {
    		DialogUtil.createWarningYesNoDialog(
    				LanguageSettingActivity.this, 
    				getString(R.string.ATTENTION_PLEASE),
    				getString(R.string.language_changing_msg), 
    				new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							GoogleAnalyticsUtil.SendEvent(getString(R.string.LanguageSettingActivity), 
									(localeArray[checkedIndex] + "_Click" ));
							Language.switchLanguage(LanguageSettingActivity.this, localeArray[checkedIndex]);
				            clearSearchSelection();
							Intent intent = new Intent(LanguageSettingActivity.this, LandingActivity.class);
				            // Clearing the task removes this screen and everything under it, so
				            // the relaunch starts from LandingActivity alone.
				            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				            startActivity(intent);
				            // Ending the process right after startActivity makes the pending
				            // LandingActivity start in a new process. All work above, including
				            // the commit in clearSearchSelection, must finish before this line.
				            android.os.Process.killProcess(android.os.Process.myPid());
				            System.exit(0);
						}
					}, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					}
				}).show();        	
        }
        return super.onOptionsItemSelected(item);
    }

	private void clearSearchSelection() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = prefs.edit();
		// Under the SharedPreferences.Editor contract, a null value removes the key.
		prefEditor.putString("K_ADVANCED_SEARCH_ID_ARRAY", null); 
		prefEditor.putString("K_ADVANCED_SEARCH_NAME_ARRAY", null); 
		prefEditor.putString("K_ADVANCED_CATEGORY_FUNCTION_ARRAY", null); 
		// commit writes synchronously rather than in the background, which matters because the
		// caller kills the process right after this returns.
		prefEditor.commit();
	}
}

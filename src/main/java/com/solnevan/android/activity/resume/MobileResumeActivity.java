/*
 * Collects a short resume form, restores it from SharedPreferences and writes it back there, then
 * either closes or posts it to a preview service. onCreate loads the education-level list, binds
 * the views and attaches the name filters, then seeds empty preferences from the signed-in
 * member's data and fills the form from the stored values. Tap handlers flip selection flags
 * together with the matching tick views, and IsValidOnSubmit reads both the flags and some tick
 * visibilities, so the two must stay in step. Save and preview both validate first and then call
 * saveMobileResume. Preview then builds its request from the just-written preferences in
 * DownloadPreviewDataTask and opens the returned content in another screen.
 */
package com.solnevan.android.activity.resume;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cbo.util.DateUtil;
import cbo.util.ValidateUtil;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.advancedsearch.AdvancedSelectorActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.AppUtil;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.resume.LatestEmploymentItem;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.view.MessageBox;
import com.solnevan.android.view.TitleMobileEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileResumeActivity extends BaseActivity implements View.OnClickListener  {

	/**
	 * Default preferences. Every pref_mobile_resume_* key read and written here lives in this one
	 * store, which is why the preview request can be built from it right after a save.
	 */
	private SharedPreferences sp;
	private EditText lastnameEdt, firstnameEdt, emailEdt, mobilePhoneEdt, collegeEdt,
				majorEdt, otherInformationEdt, otherLanguageEdt, expectedSalaryEdt;
	private TextView educationTxt, availableDateTxt, hourlyTxt, monthlyTxt,
					cantoneseTxt, englishTxt, mandarinTxt, otherTxt, immdiatelyTxt, availableTxt, 
					negotiableTxt, withWorkExpTxt, withoutWorkExpTxt, latestEmployemntHistoryTxt;
	private TitleMobileEditText mobilePhoneEdtCont;
	private ImageView cantoneseTick, englishTick, mandarinTick, otherTick, immdiatelyTick, availableDateTick,
				negotiableTick, withWorkExpTick, withoutWorkExpTick;
	private Button majorYearsBtn;
	/**
	 * Education levels from the background JSON; each object is read by its Id and Value keys. It
	 * stays null if initData fails, and then the selector opens nothing and the label lookup is
	 * skipped.
	 */
	private JSONArray eduJsonArray;
	/**
	 * eduLvlID is the chosen level's Id, empty when none is chosen. otherInformation and
	 * otherLanguage are copied from their boxes just before validation and saving.
	 */
	private String eduLvlID, otherInformation, otherLanguage;
	/**
	 * Chosen availability date. Null means no date was picked, which validation treats as missing
	 * unless the immediate tick is shown.
	 */
	private Date availableDate;
	/**
	 * isImmediate is refreshed from the immediate tick only inside IsValidOnSubmit, so between
	 * taps it can differ from what the screen shows.
	 */
	private boolean isImmediate, isNegotiable, isMonthly;
	private boolean isCantonese, isEnglish, isMandarin, isOther, isHaveWorkExp;
	/**
	 * Study years from the year picker; 0 means not chosen.
	 */
	private int majorFrom, majorTo;
	private View educationView, englishAlertPlaceholder;
	private MessageBox englishAlert;
	/**
	 * DATE_FORMAT is used for the stored availability and last-update dates. MONTH_FORMAT is used
	 * for the employment periods sent to the preview.
	 */
	private static final String DATE_FORMAT = "dd-MM-yyyy", MONTH_FORMAT = "MM-yyyy" ;
	/**
	 * Request code that ties the education selector's result back to onActivityResult.
	 */
	private static final int CODE_ADVANCED_SELECTOR = 16;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_resume);
		// initData must run before the preload step, which looks up the stored level in
		// eduJsonArray. initViews must also come first, because preload writes into the bound
		// views and relies on the name filters already being attached.
		initData();
		initViews();
		initSharedPreferencesAndPreloadData();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Reports a screen view on every resume, including returns from the selector and history
		// screens.
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.MobileResumeActivity), this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the education selector is handled. resultCode is not checked, so any returned
		// Intent carrying an ID extra updates the choice, while a null Intent leaves it as it was.
		if (requestCode == CODE_ADVANCED_SELECTOR && data != null)
		{
			if(data.hasExtra("ID"))
			{
				eduLvlID = data.getStringExtra("ID");
				educationTxt.setText(data.getStringExtra("NAME"));
			}
		}
	}
	
	
	private void initData()
	{
		try
		{
			// Expects educationLevelList.EducationLevels in the background JSON. Any missing key
			// or null background is reported, and eduJsonArray stays null.
			eduJsonArray = UserData.getBackgroundJson().getJSONObject("educationLevelList")
					       .getJSONArray("EducationLevels");
		}
		catch (Exception ex)
		{
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), ex);
		}
	}
	
	private void initViews()
	{
		//EditText
		mobilePhoneEdtCont = (TitleMobileEditText)findViewById(R.id.mobileResume_txt_mobileTel);
		lastnameEdt = (EditText)findViewById(R.id.mobileResume_txt_lastName);
		firstnameEdt = (EditText)findViewById(R.id.mobileResume_txt_firstName);
		emailEdt = (EditText)findViewById(R.id.mobileResume_txt_emailAddr);
		// The phone field is the inner number box of the composite view; its area code is read and
		// set through mobilePhoneEdtCont instead.
		mobilePhoneEdt = mobilePhoneEdtCont.getMobileNumberEditText();
		expectedSalaryEdt = (EditText)findViewById(R.id.mobileResume_txt_expectedSalary);
		
		otherLanguageEdt = (EditText)findViewById(R.id.mobileResume_txt_otherLanguage);
		otherInformationEdt = (EditText)findViewById(R.id.mobileResume_txt_otherInformation);
		
		//ImageView
		cantoneseTick = (ImageView)findViewById(R.id.mobileResume_cantoneseTick);
		englishTick = (ImageView)findViewById(R.id.mobileResume_englishTick);
		mandarinTick = (ImageView)findViewById(R.id.mobileResume_mandarinTick);
		otherTick = (ImageView)findViewById(R.id.mobileResume_otherTick);
		immdiatelyTick = (ImageView)findViewById(R.id.mobileResume_immediatelyTick);
		availableDateTick = (ImageView)findViewById(R.id.mobileResume_availableDateTick);
		negotiableTick = (ImageView)findViewById(R.id.negotiable_tick);
		monthlyTxt = (TextView)findViewById(R.id.mobileResume_expectedSalary_monthly);
		hourlyTxt = (TextView)findViewById(R.id.mobileResume_expectedSalary_hourly);
		withWorkExpTick = (ImageView)findViewById(R.id.mobileResume_withWorkExpTick);
		withoutWorkExpTick = (ImageView)findViewById(R.id.mobileResume_withoutWorkExpTick);
		
		//TextView
		cantoneseTxt = (TextView)findViewById(R.id.mobileResume_cantoneseText);
		englishTxt = (TextView)findViewById(R.id.mobileResume_englishText);
		mandarinTxt = (TextView)findViewById(R.id.mobileResume_mandarinText);
		otherTxt = (TextView)findViewById(R.id.mobileResume_otherText);
		
		educationView = findViewById(R.id.eduLvl_layout);
		educationTxt = (TextView)findViewById(R.id.mobileResume_txt_education);
		
		collegeEdt = (EditText)findViewById(R.id.mobileResume_college_edt);
		majorEdt = (EditText)findViewById(R.id.mobileResume_major_courses);
		majorYearsBtn = (Button)findViewById(R.id.mobileResume_major_years_btn);
		majorYearsBtn.setOnClickListener(this);
		
		availableDateTxt = (TextView) findViewById(R.id.latestEmploymentHistory_to_date_text); 
		immdiatelyTxt = (TextView) findViewById(R.id.mobileResume_immediatelyText);
		availableTxt = (TextView) findViewById(R.id.mobileResume_availableDateText); 
		negotiableTxt = (TextView) findViewById(R.id.negotiable_text);
		latestEmployemntHistoryTxt = (TextView)findViewById(R.id.mobileResume_txt_latestEmploymentHistory);
		
		withWorkExpTxt = (TextView)findViewById(R.id.mobileResume_withWorkExpText);
		withoutWorkExpTxt = (TextView)findViewById(R.id.mobileResume_withoutWorkExpText);
		
		// The name filters are attached here, before the preload step sets the names, so stored or
		// member names pass through them too.
		filterSymbolNumber();
		
		// Typing a salary clears the red error border that IsValidOnSubmit may have put on the
		// salary block.
		expectedSalaryEdt.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				clearError(findViewById(R.id.mobileResume_expectedSalary_layout));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		// The English alert starts hidden; initEnglishAvailableAlert is where the placeholder is
		// shown and sized.
		findViewById(R.id.english_alert).setVisibility(View.GONE);
	}
	
	/**
	 * Sets the alert text and sizes its placeholder to the alert's measured height. It then wires
	 * the close button to collapse the placeholder and fade the alert.
	 */
	private void initEnglishAvailableAlert()
	{
		englishAlert = (MessageBox) findViewById(R.id.english_alert);
		englishAlertPlaceholder = findViewById(R.id.english_alert_placeholder);
		
		englishAlertPlaceholder.setVisibility(View.VISIBLE);
		englishAlert.getMessageTextView().setText(R.string.english_available_alert);

        //To make sure the placeholder's height is always matched with the alert
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)englishAlert.getLayoutParams();
        // The alert is measured at the full screen width minus its side margins, with unspecified
        // height, to get its wrapped height before layout. For example, a width of 1080 px with 32
        // px margins on each side measures at 1016 px wide.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int deviceWidth = displaymetrics.widthPixels;
        
        englishAlert.measure(
    			View.MeasureSpec.makeMeasureSpec(deviceWidth - lp.leftMargin - lp.rightMargin, View.MeasureSpec.EXACTLY),
    			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        		);
        
        int height = englishAlert.getMeasuredHeight() + 
							lp.topMargin + lp.bottomMargin // the height of the alert and its margins
							+ lp.topMargin + lp.bottomMargin; // the margins of the placeholder

        // Example: a measured height of 200 px with top and bottom margins of 16 each gives 200 +
        // 32 + 32 = 264 px for the placeholder.
        ViewGroup.LayoutParams phlp = englishAlertPlaceholder.getLayoutParams();
		
		phlp.height = height;
		
		englishAlertPlaceholder.setLayoutParams(phlp);
		
		
		englishAlert.getCloseButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				//Shrink the placeholder height
		        final ViewGroup.LayoutParams plp = englishAlertPlaceholder.getLayoutParams();

		        // Animates the placeholder from its current height to 0 over 350 ms. Layout params
		        // are reapplied on each frame, so the content below slides up as it shrinks.
		        ValueAnimator anim = ValueAnimator.ofInt(plp.height, 0);
		        anim.setDuration(350);
		        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						int val = (Integer)animation.getAnimatedValue();
						
						plp.height = val;
						
						englishAlertPlaceholder.setLayoutParams(plp);
					}
				});
		        anim.start();
				
				// Fades the alert from fully opaque to transparent over the same 350 ms. The alert
				// view itself stays in the layout.
				ValueAnimator fadeAnim = ValueAnimator.ofFloat(1, 0);
				fadeAnim.setDuration(350);
				fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						float val = (Float)animation.getAnimatedValue();
						
						englishAlert.setAlpha(val);
					}
				});
				
				fadeAnim.start();
			}
		});
	}
	
	// Strip punctuation, symbols and digits from the name fields
	private void filterSymbolNumber(){
		firstnameEdt.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) { 
	        	
	        }

	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	        // Each change re-reads the whole field and removes Unicode punctuation (\p{P}),
	        // symbols (\p{S}) and ASCII digits; for example A.B-7 becomes AB.
	        public void onTextChanged(CharSequence c, int start, int before, int count) { 
	        	String text = firstnameEdt.getText().toString();
	        	text = text.replaceAll( "\\p{P}|\\p{S}|[0-9]","" );

	        	// setText runs only when something was removed. It fires this watcher again, but
	        	// the second pass finds nothing left to strip, so there is one re-entry at most.
	        	// The cursor is moved to the end because setText resets it.
	        	if ( !firstnameEdt.getText().toString().equals( text ) )
	        	{
	        		firstnameEdt.setText( text );
	        		firstnameEdt.setSelection( text.length() );
	        	}
	        }   
	 }); 
		
		lastnameEdt.addTextChangedListener(new TextWatcher() {
	        public void afterTextChanged(Editable s) { 
	        	
	        }

	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	        public void onTextChanged(CharSequence c, int start, int before, int count) { 
	        	// Same filter and single re-entry as the first-name watcher, applied to the last
	        	// name.
	        	String text = lastnameEdt.getText().toString();
	        	text = text.replaceAll( "\\p{P}|\\p{S}|[0-9]","" );

	        	if ( !lastnameEdt.getText().toString().equals( text ) )
	        	{
	        		lastnameEdt.setText( text );
	        		lastnameEdt.setSelection( text.length() );
	        	}
	        }   
		 }); 
	}
	
	private void initSharedPreferencesAndPreloadData()
	{
		try{
			sp = SharePreferencePolicy.getDefaultSharedPreferences();
			
			// Member data fills only keys that are still empty, so values the user saved earlier
			// are not replaced by member data.
			if(UserData.getMemberInfoJson()!=null){
				
				boolean hasPreload = false;
				JSONObject objUserData = UserData.getMemberInfoJson();
				// getString throws when a member key is absent. The catch then skips the commit
				// below, which drops any keys already put before the failure.
				try{
					SharedPreferences.Editor editor = sp.edit();
					
					if(TextUtils.isEmpty(sp.getString("pref_mobile_resume_lastname", "")))
					{
						editor.putString("pref_mobile_resume_lastname", objUserData.getString("LastName"));
						hasPreload = true;
					}
					
					if(TextUtils.isEmpty(sp.getString("pref_mobile_resume_firstname", "")))
					{
						editor.putString("pref_mobile_resume_firstname", objUserData.getString("FirstName"));
						hasPreload = true;
					}
					
					if(TextUtils.isEmpty(sp.getString("pref_mobile_resume_mobile_phone", "")))
					{
						editor.putString("pref_mobile_resume_mobile_phone", objUserData.getString("MobileTel"));
						hasPreload = true;
					}
					
					if(TextUtils.isEmpty(sp.getString("pref_mobile_resume_education", "")))
					{
						editor.putString("pref_mobile_resume_education", objUserData.getString("eduLvlID"));
						hasPreload = true;
					}
					
					// Commits only when at least one key was seeded.
					if (hasPreload)
						editor.commit();
				}
				
				catch(Exception ex){
					ex.printStackTrace();
				}
				
			}
			
			// From here every field is filled from preferences, using empty strings, 0 or false as
			// defaults when nothing is stored.
			lastnameEdt.setText(sp.getString("pref_mobile_resume_lastname", ""));
			firstnameEdt.setText(sp.getString("pref_mobile_resume_firstname", ""));
			collegeEdt.setText(sp.getString("pref_mobile_resume_college", ""));
			majorEdt.setText(sp.getString("pref_mobile_resume_major_courses", ""));
			// Years are shown only when both keys exist. saveMobileResume always writes both keys,
			// so after any save the button shows the stored pair.
			if (sp.contains("pref_mobile_resume_major_years_from") &&
					sp.contains("pref_mobile_resume_major_years_to"))
			{
				majorFrom = sp.getInt("pref_mobile_resume_major_years_from", 0);
				majorTo = sp.getInt("pref_mobile_resume_major_years_to", 0);
				majorYearsBtn.setText(majorFrom + " - " + majorTo);	
			}
			// For a signed-in member, the email comes from member data and the field is locked.
			// Otherwise the stored email is shown and stays editable.
			if(UserData.getMemberInfoJson()!=null){
				emailEdt.setText(UserData.getMemberInfoJson().getString("EMAIL"));
				emailEdt.setEnabled(false);
			}
			else{
				emailEdt.setText(sp.getString("pref_mobile_resume_email", ""));
				emailEdt.setEnabled(true);
			}
			
			// The stored number passes through AppUtil.filterAreaCode before display. The area
			// code comes from its own key, with a fixed default string when none is stored.
			mobilePhoneEdt.setText(AppUtil.filterAreaCode(sp.getString("pref_mobile_resume_mobile_phone", "")));
			mobilePhoneEdtCont.setAreaCode(sp.getString("pref_mobile_resume_mobile_area_code", "+852"));
			
			// A stored salary of 0 leaves the field blank. saveMobileResume writes 0 when the
			// field was empty or could not be parsed.
			int expectedSalary = sp.getInt("pref_mobile_resume_expected_salary", 0);
			if (expectedSalary > 0) {
				expectedSalaryEdt.setText(""+expectedSalary);
			}
			isNegotiable = sp.getBoolean("pref_mobile_resume_expected_salary_neg", false);
			// Monthly and has-work-experience default to true when their keys are missing.
			isMonthly = sp.getBoolean("pref_mobile_resume_expected_salary_monthly", true);
			isHaveWorkExp = sp.getBoolean("pref_mobile_resume_have_work_experience", true);
			otherInformationEdt.setText(sp.getString("pref_mobile_resume_other_information", ""));
			
			isCantonese = sp.getBoolean("pref_mobile_resume_cantonese", false);
			isEnglish = sp.getBoolean("pref_mobile_resume_english", false);
			isMandarin = sp.getBoolean("pref_mobile_resume_mandarin", false);
			// The Other language counts as chosen exactly when a non-empty other-language string
			// was stored; no separate flag is kept.
			isOther = !TextUtils.isEmpty(sp.getString("pref_mobile_resume_other", ""));
			otherLanguageEdt.setText(sp.getString("pref_mobile_resume_other", ""));
			
			// Immediate and a date are exclusive on screen. The stored date is restored only when
			// immediate is off.
			isImmediate = sp.getBoolean("pref_mobile_resume_available_immdiately", false);
			if (isImmediate)
			{
				immdiatelyTick.setVisibility(View.VISIBLE);
				immdiatelyTxt.setTextColor(getResources().getColor(R.color.language_tick_color));

			}
			else
			{
				String aDate = sp.getString("pref_mobile_resume_available_date", "");
				
				if (!TextUtils.isEmpty(aDate))
				{
					// The stored string is parsed with DATE_FORMAT back into availableDate, so
					// validation sees a date without the picker being opened.
					availableDate = DateUtil.stringToDate(DATE_FORMAT, aDate);
					availableDateTxt.setText(aDate);
					availableDateTick.setVisibility(View.VISIBLE);
					availableTxt.setTextColor(getResources().getColor(R.color.language_tick_color));
				}
			}
			
			// Restored language ticks are shown by setting alpha to 1; the tap handlers toggle
			// alpha between 0 and 1.
			if(isCantonese){
				cantoneseTick.setAlpha(1f);
				cantoneseTxt.setTextColor(getResources().getColor(R.color.language_tick_color));
			}
			 		

			if(isEnglish){ 
				englishTick.setAlpha(1f); 
				englishTxt.setTextColor(getResources().getColor(R.color.language_tick_color));
			}
			 
			if(isMandarin){ 
				mandarinTick.setAlpha(1f); 
				mandarinTxt.setTextColor(getResources().getColor(R.color.language_tick_color));

			}
			
			
			// Typing in the other-language box selects or clears the Other option depending on
			// whether the text is empty. This keeps isOther, the tick and both colours in step.
			otherLanguageEdt.addTextChangedListener(new TextWatcher() {
		        public void afterTextChanged(Editable s) { 
		        	
		        }

		        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		        public void onTextChanged(CharSequence c, int start, int before, int count) { 
	        		if(!TextUtils.isEmpty(c))
	        		{
	        			otherTick.setAlpha(1f);
	    				int color = getResources().getColor(R.color.language_tick_color);
	    				otherTxt.setTextColor(color);
	    				otherLanguageEdt.setTextColor(color);
	    				isOther = true;
	    				
	        		} 
	        		else
	        		{
	        			otherTick.setAlpha(0f);
	    				int color = getResources().getColor(R.color.main_text_grey_color);
	    				otherTxt.setTextColor(color);
	    				otherLanguageEdt.setTextColor(color);
	    				isOther = false;
	        		} 
	        		
		        }   
			 }); 
			
			// Tapping the box marks the language block active and sets isOther when the box
			// already holds text. An empty box keeps whatever isOther was.
			otherLanguageEdt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					findViewById(R.id.mobileResume_languageLayout).setBackgroundResource(R.drawable.bg_border_corner_blue);
					if(!TextUtils.isEmpty(((TextView)v).getText()))
						isOther = true;
					if(isOther)
					{
							otherTick.setAlpha(1f);
		    				int color = getResources().getColor(R.color.language_tick_color);
		    				otherTxt.setTextColor(color);
		    				otherLanguageEdt.setTextColor(color);
					} 
					else
					{
							otherTick.setAlpha(0f);
		    				int color = getResources().getColor(R.color.main_text_grey_color);
		    				otherTxt.setTextColor(color);
		    				otherLanguageEdt.setTextColor(color);
					} 
					
				}
			});
			
			// Applies the restored Other state here. The setText above ran before the watcher was
			// attached, so the watcher did not set these colours.
			if(isOther){ 
				otherTick.setAlpha(1f);
				otherTxt.setTextColor(getResources().getColor(R.color.language_tick_color));
				otherLanguageEdt.setTextColor(getResources().getColor(R.color.language_tick_color));

			}
			
			if ( isNegotiable ) {
				negotiableTick.setVisibility(View.VISIBLE);
				negotiableTxt.setTextColor(getResources().getColor(R.color.language_tick_color));

			}
			// setMonthly both stores the flag and colours the monthly and hourly labels.
			setMonthly(isMonthly);
			
			// With no stored answer, neither work-experience tick is shown and the history entry
			// stays disabled. IsValidOnSubmit then flags the block until one of the options is
			// tapped.
			if (sp.contains("pref_mobile_resume_have_work_experience"))
			{
				if(isHaveWorkExp)
				{
					withWorkExpTick.setVisibility(View.VISIBLE); 
					withWorkExpTxt.setTextColor(getResources().getColor(R.color.language_tick_color));
	
				}
				else
				{
					withoutWorkExpTick.setVisibility(View.VISIBLE);
					withoutWorkExpTxt.setTextColor(getResources().getColor(R.color.language_tick_color));
					// Choosing no work experience disables the history entry and greys it out.
					latestEmployemntHistoryTxt.setEnabled(false);
					latestEmployemntHistoryTxt.setTextColor(getResources().getColor(R.color.main_text_light_grey_color));
				}
			}
			else
			{
				latestEmployemntHistoryTxt.setEnabled(false);
				latestEmployemntHistoryTxt.setTextColor(getResources().getColor(R.color.main_text_light_grey_color));
			}
			
			// The stored Id is matched by Id against the eduJsonArray entries to show the Value
			// label. With no match the default label stays.
			eduLvlID = sp.getString("pref_mobile_resume_education", "");
			if (!TextUtils.isEmpty(eduLvlID))
			{
				for (int i = 0; i<eduJsonArray.length(); i++)
				{
					JSONObject jsonObj = eduJsonArray.getJSONObject(i);
					if(eduLvlID.equals(jsonObj.getString("Id")))
					{
						educationTxt.setText(jsonObj.getString("Value"));
						break;
					}
				}
			}
		}
		catch(Exception ex){
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), ex);
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Keeps isMonthly and the two label colours in step: the selected unit is blue and the other
	 * is light grey.
	 */
	private void setMonthly(boolean isMonthly){ 
		
		this.isMonthly = isMonthly;
		monthlyTxt.setTextColor(isMonthly?getResources().getColor(R.color.text_blue):getResources().getColor(R.color.light_grey));
		hourlyTxt.setTextColor(!isMonthly?getResources().getColor(R.color.text_blue):getResources().getColor(R.color.light_grey));
	}
	
	/**
	 * Opens the selector with the full level list and enable_all set to false; the result comes
	 * back in onActivityResult. Nothing opens when the list failed to load.
	 */
	public void onClickSelector(View view)
	{
		switch (view.getId())
		{
			case R.id.mobileResume_txt_education:
			{
				Intent i = new Intent(MobileResumeActivity.this, AdvancedSelectorActivity.class);
				
				if (eduJsonArray != null)
				{
					i.putExtra("json", eduJsonArray.toString());
					i.putExtra("enable_all", false);
					startActivityForResult(i, CODE_ADVANCED_SELECTOR);
				}
				
				break;
			}
		}
	}
	
	
	/* Event Handler *************************************/
	public void onClickReset(View view)
	{
		// Clears the text fields, the area code, the education choice and availableDate.
		// Tick-based choices such as languages, salary unit and work experience keep their state,
		// and nothing is written to preferences until a save.
		setTextViewEmpty(firstnameEdt, lastnameEdt, mobilePhoneEdt, emailEdt, expectedSalaryEdt, otherInformationEdt, collegeEdt, majorEdt);		
		
		mobilePhoneEdtCont.setAreaCode("");
		
		educationTxt.setText(R.string.EducationLevel);
		eduLvlID = "";
		availableDate = null;
	}
	
	
	public void onClickCantonese(View view){
		GoogleAnalyticsUtil.SendEvent(this.getString(R.string.MobileResumeActivity), "Language_Cantonese_Click", "True");
		
		findViewById(R.id.mobileResume_languageLayout).setBackgroundResource(R.drawable.bg_border_corner_blue);
		// Each tap marks the language block active and flips the flag; the tick's alpha and the
		// label colour follow the new value.
		isCantonese=!isCantonese;

		if(isCantonese){
			cantoneseTick.setAlpha(1f);
			cantoneseTxt.setTextColor(getResources().getColor(R.color.language_tick_color));
		}
		else{
			cantoneseTick.setAlpha(0f);
			cantoneseTxt.setTextColor(getResources().getColor(R.color.main_text_grey_color));
		}
		
	}
	
	public void onClickEnglish(View view){
		GoogleAnalyticsUtil.SendEvent(this.getString(R.string.MobileResumeActivity), "Language_English_Click", "True");
	
		findViewById(R.id.mobileResume_languageLayout).setBackgroundResource(R.drawable.bg_border_corner_blue);
		// Same toggle as Cantonese, for English.
		isEnglish=!isEnglish;

		if(isEnglish){
			englishTick.setAlpha(1f);
			englishTxt.setTextColor(getResources().getColor(R.color.language_tick_color));
		}
		else{
			englishTick.setAlpha(0f);
			englishTxt.setTextColor(getResources().getColor(R.color.main_text_grey_color));
		}
		
	}
	
	public void onClickMandarin(View view){
		GoogleAnalyticsUtil.SendEvent(this.getString(R.string.MobileResumeActivity), "Language_Mandarin_Click", "True");
	
		findViewById(R.id.mobileResume_languageLayout).setBackgroundResource(R.drawable.bg_border_corner_blue);

		// Same toggle as Cantonese, for Mandarin.
		isMandarin=!isMandarin;

		if(isMandarin){
			mandarinTick.setAlpha(1f);
			mandarinTxt.setTextColor(getResources().getColor(R.color.language_tick_color));

		}
		else{
			mandarinTick.setAlpha(0f);
			mandarinTxt.setTextColor(getResources().getColor(R.color.main_text_grey_color));
		}
	}
	
	public void onClickOther(View view){
		
		GoogleAnalyticsUtil.SendEvent(this.getString(R.string.MobileResumeActivity), "Language_Other_Click", "True");
		
		findViewById(R.id.mobileResume_languageLayout).setBackgroundResource(R.drawable.bg_border_corner_blue);

		// Toggles Other directly while the text box keeps its content. saveMobileResume stores
		// that text only while isOther is true.
		isOther = !isOther;

		if(isOther){
			otherTick.setAlpha(1f);
			int color = getResources().getColor(R.color.language_tick_color); 
			otherTxt.setTextColor(color);
			otherLanguageEdt.setTextColor(color); 
		}
		else{
			otherTick.setAlpha(0f);
			int color = getResources().getColor(R.color.main_text_grey_color);
			otherTxt.setTextColor(color);
			otherLanguageEdt.setTextColor(color);

		}
	}
	
	public void onClickEmploymentHistory(View view)
	{
		// Clears any validation error border before opening the history editor. That editor's
		// items live in the local database read by isLatestEmploymentHistoryEmpty.
		findViewById(R.id.mobileResume_txt_latestEmploymentHistory).setBackgroundResource(R.drawable.bg_border_corner_blue);
		clearError(latestEmployemntHistoryTxt);
		startActivity(new Intent(MobileResumeActivity.this,
				LatestEmploymentHistoryActivity.class));
	}
	
	public void onClickSave(View view){
		GoogleAnalyticsUtil.SendEvent(this.getString(R.string.MobileResumeActivity), "Save_Click");
		
		// Copied before validation and saving, because saveMobileResume reads these fields rather
		// than the boxes.
		otherInformation = otherInformationEdt.getText().toString();
		otherLanguage = otherLanguageEdt.getText().toString();
		
		
		if (IsValidOnSubmit())
		{
		    // A typed salary above 100000 when monthly, or above 5000 when hourly, asks for
		    // confirmation first. For example, monthly 120000 shows the dialog, while hourly 4000
		    // saves at once.
		    if (!TextUtils.isEmpty(expectedSalaryEdt.getText().toString())) {
		    	boolean shouldAsk = false;
		    	try {
		    		int expectedSalary = Integer.parseInt(expectedSalaryEdt.getText().toString());
		    		String msg = "";
		    		if (isMonthly && expectedSalary > 100000) {
		    			shouldAsk = true;
		    			msg = getString(R.string.sure_monthly_salary, expectedSalary);
		    		} else if ((!isMonthly) && expectedSalary > 5000) {
		    			shouldAsk = true;
		    			msg = getString(R.string.sure_hourly_salary, expectedSalary);
		    		}
		    		
		    		if (shouldAsk) {
			    		// Save in the dialog runs the same save, toast and finish as the plain
			    		// path. Cancel only closes the dialog and leaves the form open.
			    		AlertDialog ad = new AlertDialog.Builder(MobileResumeActivity.this,AlertDialog.THEME_HOLO_LIGHT)
				        .setIconAttribute(android.R.attr.alertDialogIcon)
				        .setTitle(" ")
				        .setMessage(msg)
				        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				            
				            public void onClick(DialogInterface dialog, int which) {
				    			saveMobileResume();
				    			Toast.makeText(MobileResumeActivity.this, R.string.save, Toast.LENGTH_SHORT).show();
				    			finish();
				            }
				        })
				        .setNeutralButton(R.string.cancel, null)
				        .setCancelable(true)
				        .create();
				        
				        ad.show();
				        // Returning here skips the direct save below; saving then happens only
				        // from the dialog's positive button.
				        return;
		    		}
		    	} catch (NumberFormatException nfe) {
		    	}
		    	
		    }
			
			saveMobileResume();
			Toast.makeText(this, R.string.save, Toast.LENGTH_SHORT).show();
			finish();
		}

	}
	
	public void onPreview(View view)
	{
		// Preview validates, saves to preferences and then sends the saved values, so the saved
		// resume stays even if the request fails.
		otherInformation = otherInformationEdt.getText().toString();
		otherLanguage = otherLanguageEdt.getText().toString();
		
		if (IsValidOnSubmit())
		{
			saveMobileResume();
			new DownloadPreviewDataTask().execute();
		}
	}
	
	private void saveMobileResume()
	{
		String aDate = "";
		
		// When immediate is set, the stored date is empty, so a later load restores no date. Both
		// callers refresh isImmediate in IsValidOnSubmit just before this.
		if (!isImmediate)
		{
			aDate = DateUtil.dateToString(DATE_FORMAT, availableDate);
		}
		
		SharedPreferences.Editor editor = sp.edit();	
		editor.putString("pref_mobile_resume_firstname", firstnameEdt.getText().toString());
		editor.putString("pref_mobile_resume_lastname", lastnameEdt.getText().toString());
		// Only the number box is saved here. The area code goes to its own key, and the two are
		// joined when the preview request is built.
		editor.putString("pref_mobile_resume_mobile_phone", mobilePhoneEdt.getText().toString());
		editor.putString("pref_mobile_resume_mobile_area_code", mobilePhoneEdtCont.getAreaCode());
		editor.putString("pref_mobile_resume_email", emailEdt.getText().toString());
		
		editor.putBoolean("pref_mobile_resume_available_immdiately", isImmediate);
		editor.putString("pref_mobile_resume_available_date", aDate);
		
		editor.putString("pref_mobile_resume_education", eduLvlID);
		editor.putString("pref_mobile_resume_college", collegeEdt.getText().toString());
		editor.putString("pref_mobile_resume_major_courses", majorEdt.getText().toString());
		editor.putInt("pref_mobile_resume_major_years_from", majorFrom);
		editor.putInt("pref_mobile_resume_major_years_to", majorTo);
		
		editor.putBoolean("pref_mobile_resume_cantonese", isCantonese);
		editor.putBoolean("pref_mobile_resume_english", isEnglish);
		editor.putBoolean("pref_mobile_resume_mandarin", isMandarin);
		// The other-language text is kept only while Other is selected, so unselecting Other
		// clears the saved language on the next save.
		editor.putString("pref_mobile_resume_other", isOther? otherLanguage:"");
		
		int expectedSalary = 0;
		// An empty or non-numeric salary is stored as 0, which the load step shows as an empty
		// field.
		try{expectedSalary = Integer.parseInt(expectedSalaryEdt.getText().toString());}catch(Exception ex){}
		editor.putInt("pref_mobile_resume_expected_salary", expectedSalary);
		editor.putBoolean("pref_mobile_resume_expected_salary_neg", isNegotiable);
		editor.putBoolean("pref_mobile_resume_expected_salary_monthly", isMonthly);
		editor.putBoolean("pref_mobile_resume_have_work_experience", isHaveWorkExp);
		editor.putString("pref_mobile_resume_other_information", otherInformation);
		// The last-update date is today, formatted with DATE_FORMAT.
		editor.putString("pref_mobile_resume_last_update_date", DateUtil.dateToString(DATE_FORMAT, new Date()));
		
		// commit writes synchronously, so the preview task started next reads the new values.
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mobileResume_major_years_btn:
			{
				// The picker's callback stores both years and shows them on the button as from -
				// to, in normal text colour.
				YearPickerDialog dialog = new YearPickerDialog(this, new YearPickerDialog.OnSelectedListener() {
					@Override
					public void onSelected(int fromYear, int toYear) {
						majorFrom = fromYear;
						majorTo = toYear;
						
						majorYearsBtn.setText(majorFrom + " - " + majorTo);
						
						majorYearsBtn.setTextColor(getResources().getColor(R.color.main_text_grey_color));	
					}
				});
				
				// Existing years are passed to the dialog only when both are positive; otherwise
				// it opens with its own defaults.
				if ((majorFrom > 0) && (majorTo > 0)) {
					dialog.setYears(majorFrom, majorTo);
					
					majorYearsBtn.setTextColor(getResources().getColor(R.color.main_text_grey_color));	
				}
				
				dialog.show();
				break;
			}
		}
	}
	/* End Event Handler *************************************/

	/* Available Date **************************************************/
	public void onClickImmediately(View v)
	{
		GoogleAnalyticsUtil.SendEvent(this.getString(R.string.MobileResumeActivity), "Immediately_Click");
	
		findViewById(R.id.mobileResume_availabilityLayout).setBackgroundResource(R.drawable.bg_border_corner_blue);

		
		// The tick and label are looked up inside the tapped view, so this handler must be
		// attached to the immediate layout itself.
		View immediatelyTick = v.findViewById(R.id.mobileResume_immediatelyTick),
			 immediatelyTxt = v.findViewById(R.id.mobileResume_immediatelyText);
		
		// Tapping toggles the immediate tick. isImmediate is set from this tick later, during
		// validation.
		boolean isOnChecked = (immediatelyTick.getVisibility() != View.VISIBLE);
		
		immediatelyTick.setVisibility(isOnChecked ? View.VISIBLE : View.INVISIBLE);
		((TextView)immediatelyTxt).setTextColor(
				getResources().getColor(isOnChecked?R.color.language_tick_color:R.color.main_text_grey_color));
		
		// The date option is a sibling under the same parent. If its tick is on, it is cleared
		// along with availableDate and the shown date, so only one option stays ticked.
		View availableDateLayout = ((View)v.getParent()).findViewById(R.id.mobileResume_availableDateLayout);
		View availableDateTick = availableDateLayout.findViewById(R.id.mobileResume_availableDateTick);
		boolean isDateChecked = availableDateTick.getVisibility() == View.VISIBLE;
		
		if (isDateChecked)
		{
			availableDate = null;
			availableDateTick.setVisibility(View.INVISIBLE);
			((TextView)availableDateLayout.findViewById(R.id.mobileResume_availableDateText))
				.setTextColor(getResources().getColor(R.color.main_text_grey_color));
			((TextView)availableDateLayout.findViewById(R.id.latestEmploymentHistory_to_date_text)).setText(null);
		}
		
	}
	
	public void onClickAvailableDate(View v)
	{
		GoogleAnalyticsUtil.SendEvent(this.getString(R.string.MobileResumeActivity), "AvailableDate_Click");

		findViewById(R.id.mobileResume_availabilityLayout).setBackgroundResource(R.drawable.bg_border_corner_blue);

		View dateTick = v.findViewById(R.id.mobileResume_availableDateTick),
			 availableDateText = v.findViewById(R.id.mobileResume_availableDateText),
			 availableTxt = v.findViewById(R.id.latestEmploymentHistory_to_date_text);
		
		// Toggles the date tick. In both directions the shown date and availableDate are cleared,
		// and the immediate tick is turned off.
		boolean isOnChecked = (dateTick.getVisibility() != View.VISIBLE);
		
		dateTick.setVisibility(isOnChecked ? View.VISIBLE : View.INVISIBLE);
		((TextView)availableDateText).setTextColor(
				getResources().getColor(isOnChecked ? R.color.language_tick_color : R.color.main_text_grey_color));
		((TextView)availableTxt).setText(null);
		
		availableDate = null;
		
		View immediatelyLayout = ((View)v.getParent()).findViewById(R.id.mobileResume_immediatelyLayout);
		View immediatelyTick = immediatelyLayout.findViewById(R.id.mobileResume_immediatelyTick);
		
		if (immediatelyTick.getVisibility() == View.VISIBLE)
		{
			immediatelyTick.setVisibility(View.INVISIBLE);
			((TextView)immediatelyLayout.findViewById(R.id.mobileResume_immediatelyText))
				.setTextColor(getResources().getColor(R.color.main_text_grey_color));
		}
		
		// Only turning the tick on opens the picker, which starts on today's date.
		if (isOnChecked) {
			Calendar calendar = Calendar.getInstance();
			
			int y = calendar.get(Calendar.YEAR);
			int m = calendar.get(Calendar.MONTH);
			int d = calendar.get(Calendar.DATE);
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int month, int day)
				{
                    // DatePicker months are zero-based, so the label adds 1. Day 5, month index 2
                    // and year Y show as 5-3-Y, without zero padding.
                    String dateStr = day + "-" + (month + 1) + "-" + year;
                    
                    if (!TextUtils.isEmpty(dateStr))
					{
                    	availableDateTxt.setText(dateStr);
                    	// availableDate is built from the picked day, month and year; its time of
                    	// day comes from the current clock.
                    	Calendar c = Calendar.getInstance();
                        c.set(year, month, day);
                        availableDate = c.getTime();
					}
                    else
					{
                    	findViewById(R.id.mobileResume_availableDateTick).setVisibility(View.INVISIBLE);
						((TextView)findViewById(R.id.mobileResume_availableDateText))
							.setTextColor(getResources().getColor(R.color.main_text_grey_color));
					}
                    
                }
			}, y, m, d);
			
			// If the picker is dismissed, the tick stays on with availableDate null, so validation
			// still flags the availability block.
			dialog.show();
		}
	}
	
	public void onClickNegotiable(View v){
		// Toggles negotiable from the tick's visibility. A negotiable salary lets validation skip
		// the empty-salary check, so the salary error border is cleared as well.
		isNegotiable = !(negotiableTick.getVisibility() == View.VISIBLE);
		
		negotiableTick.setVisibility( isNegotiable ? View.VISIBLE : View.INVISIBLE);
		
		negotiableTxt.setTextColor(isNegotiable?getResources().getColor(R.color.language_tick_color):getResources().getColor(R.color.main_text_grey_color));

		
		clearError(findViewById(R.id.mobileResume_expectedSalary_layout));
	}
	
	public void onClickHaveWorkExp(View v){
		GoogleAnalyticsUtil.SendEvent(this.getString(R.string.MobileResumeActivity), "HaveWorkExp_Click");
	
		// The flag is set to the opposite of the target before SwitchExpSelection flips it. If the
		// with tick is hidden, this gives false, which flips to true and selects it. If the tick
		// is already shown, the result flips to false and selects without.
		isHaveWorkExp = (withWorkExpTick.getVisibility() == View.VISIBLE);
		
		SwitchExpSelection();
	}
	
	public void onClickHaveNoWorkExp(View v){
		GoogleAnalyticsUtil.SendEvent(this.getString(R.string.MobileResumeActivity), "HaveNoWorkExp_Click");
	
		// Mirror of the handler above. With the without tick hidden, this yields true, which flips
		// to false and selects without. With the tick shown, the result is true, which selects
		// with.
		isHaveWorkExp = (withoutWorkExpTick.getVisibility() != View.VISIBLE);
		
		SwitchExpSelection();
	}
	
	public void onClickMonthly(View view)
	{
		setMonthly(true);
	}
	
	public void onClickHourly(View view)
	{
		setMonthly(false);
	}

	/* End Available Date **************************************************/

	private boolean isLatestEmploymentHistoryEmpty()
	{
		List<LatestEmploymentItem> list = null;
		
		try
		{
			// A failed read leaves list null, and null counts as empty below, so a read error is
			// treated as having no history.
			list = DB.getDb().findAll(LatestEmploymentItem.class);
		}
		catch (Exception ex)
		{
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), ex);
		}
		
		if (list != null)
		{
			return list.size() > 0? false : true;
		}
		
		return true;
	}
	
	private void SwitchExpSelection()
	{
		// Flips isHaveWorkExp and enables the history entry only while the flag is true; callers
		// first set the flag to the opposite of the wanted value.
		latestEmployemntHistoryTxt.setEnabled(isHaveWorkExp = !isHaveWorkExp);
		latestEmployemntHistoryTxt.setTextColor(isHaveWorkExp? getResources().getColor(R.color.main_text_grey_color):
									getResources().getColor(R.color.main_text_light_grey_color));
		
		// Leaving work experience resets the history border, while choosing it with no saved items
		// shows the error border at once.
		if (!isHaveWorkExp)
		{
			latestEmployemntHistoryTxt.setBackgroundResource(R.drawable.bg_border_corner_main);
		}
		
		if (isHaveWorkExp && isLatestEmploymentHistoryEmpty())
		{
			latestEmployemntHistoryTxt.setBackgroundResource(R.drawable.bg_border_rounded_corner_error_selector);
		}
		
		// After this, exactly one of the two ticks is visible, which passes the both-hidden check
		// in IsValidOnSubmit.
		withWorkExpTick.setVisibility(isHaveWorkExp? View.VISIBLE:View.INVISIBLE);
		withoutWorkExpTick.setVisibility(isHaveWorkExp? View.INVISIBLE:View.VISIBLE);
		
		withWorkExpTxt.setTextColor(isHaveWorkExp?
				getResources().getColor(R.color.language_tick_color):
				getResources().getColor(R.color.main_text_grey_color));
				
		withoutWorkExpTxt.setTextColor(!isHaveWorkExp?
								getResources().getColor(R.color.language_tick_color):
								getResources().getColor(R.color.main_text_grey_color));
		
		findViewById(R.id.mobileResume_workExpLayout).setBackgroundResource(R.drawable.bg_border_corner_blue);
	}
	
	
	/**
	 * Marks a view with the error border, makes it focusable and focuses it. A touch restores the
	 * blue border and returns false, so the view still handles the touch normally.
	 */
	private void ErrorView(View v){
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.setBackgroundResource(R.drawable.bg_border_rounded_corner_error_selector);
		v.requestFocus();
		v.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				view.setBackgroundResource(R.drawable.bg_border_corner_blue);
				return false;
			}
			
		});
		
	}
	

	private void clearError(View v){
		// Sets the normal blue border that marks a field as being edited.
		v.setBackgroundResource(R.drawable.bg_border_corner_blue);
	}
	
	public boolean IsValidOnSubmit() {

		// Every rule is checked before returning, so all failing fields are marked at once. A
		// single dialog then lists a missing-fields line plus any email or phone format lines.
		boolean valid = true;
		
		// Salary is required unless negotiable is ticked.
		if(!isNegotiable && TextUtils.isEmpty(expectedSalaryEdt.getText().toString())){
			ErrorView(findViewById(R.id.mobileResume_expectedSalary_layout));
			
			valid = false;
		}

		// Relies on isHaveWorkExp, which is true by default when no choice was stored.
		if (isHaveWorkExp && isLatestEmploymentHistoryEmpty())
		{
			ErrorView(latestEmployemntHistoryTxt);
			valid = false;
		}
		
		if(withWorkExpTick.getVisibility() == View.INVISIBLE && 
				withoutWorkExpTick.getVisibility() == View.INVISIBLE)
		{
			ErrorView(findViewById(R.id.mobileResume_workExpLayout));
			valid = false;
		}
		
		// Education level, institute and major all flag the same education block.
		if (TextUtils.isEmpty(eduLvlID))
		{
			ErrorView(educationView);
			valid = false;
		}
		
		if (TextUtils.isEmpty(collegeEdt.getText().toString()))
		{
			ErrorView(educationView);
			valid = false;
		}
		
		if (TextUtils.isEmpty(majorEdt.getText().toString()))
		{
			ErrorView(educationView);
			valid = false;
		}
		
		// When both years are unset (0), the button turns red; this check does not change valid.
		if(majorFrom<=0 && majorTo<=0)
		{
			majorYearsBtn.setTextColor(getResources().getColor(R.color.solid_red));
		}
		
		//If Immediately is not ticked, and a Date is not specified
		isImmediate = findViewById(R.id.mobileResume_immediatelyTick).getVisibility() == View.VISIBLE;
		// isImmediate was just refreshed from the tick. saveMobileResume relies on this value,
		// which is why both callers validate before saving.
		if ((!isImmediate) && (availableDate == null))
		{
			ErrorView(findViewById(R.id.mobileResume_availabilityLayout));
			valid = false;
		}
		
		// An empty email is flagged, and a watcher restores the blue border once non-blank text is
		// typed.
		if(TextUtils.isEmpty(emailEdt.getText().toString())){
			ErrorView(emailEdt);
			emailEdt.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString().trim()!=null && !s.toString().trim().isEmpty()){
						emailEdt.setBackgroundResource(R.drawable.bg_border_corner_blue);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				
			});
			valid = false;
		}
		// Same empty check and border-restoring watcher as for the email, applied to the phone
		// number box.
		if(TextUtils.isEmpty(mobilePhoneEdt.getText().toString())){
			ErrorView(mobilePhoneEdt);
			mobilePhoneEdt.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString().trim()!=null && !s.toString().trim().isEmpty()){
						mobilePhoneEdt.setBackgroundResource(R.drawable.bg_border_corner_blue);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				
			});
			valid = false;
		}
		// Same empty check and border-restoring watcher, applied to the last name.
		if(TextUtils.isEmpty(lastnameEdt.getText().toString())){
			ErrorView(lastnameEdt);
			lastnameEdt.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString().trim()!=null && !s.toString().trim().isEmpty()){
						lastnameEdt.setBackgroundResource(R.drawable.bg_border_corner_blue);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				
			});
			valid = false;
		}
		// Same empty check and border-restoring watcher, applied to the first name.
		if(TextUtils.isEmpty(firstnameEdt.getText().toString())){
			ErrorView(firstnameEdt);
			firstnameEdt.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString().trim()!=null && !s.toString().trim().isEmpty()){
						firstnameEdt.setBackgroundResource(R.drawable.bg_border_corner_blue);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				
			});
			valid = false;
		}
		
		StringBuilder sb = new StringBuilder();

		// Any earlier failure adds one shared missing-fields line. Format errors below add their
		// own lines, separated by newlines.
		if (!valid)
		{
			sb.append("- " + getString(R.string.some_fields_are_missing));
		}

		// Email format is checked only when the field is not empty, so an empty email yields just
		// the missing-fields line.
		if(!TextUtils.isEmpty(emailEdt.getText().toString()) && 
				!ValidateUtil.isValidEmail(emailEdt.getText().toString())){
			ErrorView(emailEdt);
			if(sb.length()>0) sb.append("\n");
			
			sb.append("- " + getString(R.string.Incorrect_format_of_email_address)); 
			
			valid = false;
		}

		// Phone format is judged by the composite view's checkPhoneNumberFormat, and again only
		// for a non-empty number.
		if(!TextUtils.isEmpty(mobilePhoneEdt.getText().toString()) && 
				!mobilePhoneEdtCont.checkPhoneNumberFormat(true)){
			ErrorView(mobilePhoneEdt);
			if(sb.length()>0) sb.append("\n");
			
			sb.append("- " + getString(R.string.Phone_number_is_incorrect));

			valid = false;
		}
					
		if(!valid){
			DialogUtil.createErrorOKDialog(
					this, " ", sb.toString()				
					).show();
			
		}
		
		return valid;
	}
	
	
	private void setTextViewEmpty(TextView ...txts){
		// Sets each given view's text to empty. With the name filters attached, this fires their
		// watchers, which find nothing to strip.
		for(int i=0;i<txts.length;i++)
			txts[i].setText("");
	}
	
	
	private void addTextViewErrorEmptyListener(final TextView ...txts){

		// For each view, adds a watcher that clears its setError message after every edit.
		for(int i=0;i<txts.length;i++){
			final TextView textView=txts[i];
			txts[i].addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					textView.setError(null);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				
			});
		}
	}
	
	
	
	/**
	 * Runs the preview request. Inputs are gathered on the main thread in onPreExecute and posted
	 * on a background thread, and the response string opens the preview screen.
	 */
	private class DownloadPreviewDataTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			showLoadView();
			
			List<LatestEmploymentItem> aList = null;
			
			try
			{
				// History items come from the local database; a failed read is reported and sends
				// an empty history.
				aList = DB.getDb().findAll(LatestEmploymentItem.class);
			}
			catch (Exception ex)
			{
				GoogleAnalyticsUtil.SendError(Thread.currentThread(), ex);
			}
			
			String hist = "";
			
			// History is sent only when work experience is selected. Each item becomes company,
			// title, from, to and duties joined by _FieldSeparator_ and ended by _ItemSeparator_,
			// with current as the end of an ongoing job.
			if ((aList != null) && isHaveWorkExp)
			{
				for (LatestEmploymentItem item : aList)
				{
					
					// Periods use MONTH_FORMAT; for example, a start in month 3 of year Y becomes
					// 03-Y.
					String fromDate = DateUtil.dateToString(MONTH_FORMAT, item.getFrom());
					String toDate = item.isCurrent() ? "current" : DateUtil.dateToString(MONTH_FORMAT, item.getTo());
					
					hist += item.getCompanyName() + "_FieldSeparator_" +
					item.getTitle() + "_FieldSeparator_" +
					fromDate + "_FieldSeparator_" +
					toDate + "_FieldSeparator_" +
					item.getJobDuties() + "_ItemSeparator_";
				}
			}			
			
			// Most values come from the preferences just written by saveMobileResume, and booleans
			// are sent as Y or N. Email and education come straight from the screen state.
			inputs.add(new BasicNameValuePair("isImmediate", sp.getBoolean("pref_mobile_resume_available_immdiately", false) ? "Y" : "N"));
			inputs.add(new BasicNameValuePair("availableDate", sp.getString("pref_mobile_resume_available_date", "")));
			inputs.add(new BasicNameValuePair("isNegotiable", sp.getBoolean("pref_mobile_resume_expected_salary_neg", false) ? "Y" : "N"));
			inputs.add(new BasicNameValuePair("isMonthly", sp.getBoolean("pref_mobile_resume_expected_salary_monthly", true) ? "Y" : "N"));
			inputs.add(new BasicNameValuePair("expectedSalary", sp.getInt("pref_mobile_resume_expected_salary", 0) + ""));
			inputs.add(new BasicNameValuePair("otherInformation", sp.getString("pref_mobile_resume_other_information", "")));
			inputs.add(new BasicNameValuePair("isCantonese", sp.getBoolean("pref_mobile_resume_cantonese", false) ? "Y" : "N"));
			inputs.add(new BasicNameValuePair("isEnglish", sp.getBoolean("pref_mobile_resume_english", false) ? "Y" : "N"));
			inputs.add(new BasicNameValuePair("isMandarin", sp.getBoolean("pref_mobile_resume_mandarin", false) ? "Y" : "N"));
			inputs.add(new BasicNameValuePair("isOther", TextUtils.isEmpty(sp.getString("pref_mobile_resume_other", ""))? "N":"Y"));
			inputs.add(new BasicNameValuePair("otherLanguage", sp.getString("pref_mobile_resume_other", "")));
			inputs.add(new BasicNameValuePair("employmentHist", hist));
			
			inputs.add(new BasicNameValuePair("firstname", sp.getString("pref_mobile_resume_firstname", "")));
			inputs.add(new BasicNameValuePair("lastname", sp.getString("pref_mobile_resume_lastname", "")));
			inputs.add(new BasicNameValuePair("email", emailEdt.getText().toString()));
			inputs.add(new BasicNameValuePair("education", eduLvlID));

			inputs.add(new BasicNameValuePair("institute", sp.getString("pref_mobile_resume_college", "")));
			inputs.add(new BasicNameValuePair("majorCoursesFromYear", sp.getInt("pref_mobile_resume_major_years_from", 0) + ""));
			inputs.add(new BasicNameValuePair("majorCoursesToYear", sp.getInt("pref_mobile_resume_major_years_to", 0) + ""));
			inputs.add(new BasicNameValuePair("majorCourses", sp.getString("pref_mobile_resume_major_courses", "")));
			
			// The mobile value joins the stored area code and number with no separator.
			inputs.add(new BasicNameValuePair("mobile", sp.getString("pref_mobile_resume_mobile_area_code", "") +
														sp.getString("pref_mobile_resume_mobile_phone", "")));
			
			super.onPreExecute();
		}
		
		/**
		 * The field initializer runs when the task is constructed, so the list exists before
		 * onPreExecute fills it.
		 */
		private List<NameValuePair> inputs = new ArrayList<NameValuePair>();
		
		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;
			
			try
			{
				// Posts the inputs as a map. Any failure is printed and leaves result null.
				result = HttpUtil.getInstance()
						.syncPostString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MOBILE_RESUME_PREVIEW), NameValuePairListConverter.toMap(inputs));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String data)
		{
			hideLoadView();
			
			// A null response only hides the loading view; otherwise the raw response is passed to
			// the preview screen as k_content.
			if (data != null)
			{
				Intent intent = new Intent(MobileResumeActivity.this, CoverLetterPreviewActivity.class);
				intent.putExtra("k_content", data);
				startActivity(intent);
			}
			
			super.onPostExecute(data);
		}
	}
}

/*
 * Collects a feedback form and sends it to the server from a standalone activity. The feedback
 * type is picked in AdvancedSelectorActivity from the list under feedbackTypeList in UserData's
 * background JSON. The returned id is kept in `type` and its name is shown in the label. On submit
 * the fields are checked in a fixed order that stops at the first problem. The field values are
 * then appended to the feedback URL as query pairs and sent with HttpUtil. The JSON reply's
 * IsValid and Message decide between a failure toast and a done dialog that closes the activity.
 * The public handlers that take a View are the entry points for the form's buttons.
 */
package com.solnevan.android.activity.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cbo.util.ToastHelper;
import cbo.util.ValidateUtil;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.advancedsearch.AdvancedSelectorActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.data.UserData;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	private EditText nameEdt;
	private EditText telEdt;
	private EditText emailEdt;
	private EditText detailEdt;
	private TextView typeTextView;
	
	/**
	 * Request code for the type picker; onActivityResult accepts only results that carry it
	 * together with RESULT_OK.
	 */
	private static final int CODE_ADVANCED_SELECTOR = 16;

	/**
	 * Id of the selected feedback type. It is null until a selection arrives and again after
	 * onClickReset, and validation refuses it while empty.
	 */
	private String type = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_view);
		initViews();
	}
	@Override
	protected void onResume() {
		super.onResume();
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.FeedbackActivity), this);
	}
	
	private void initViews() {
		nameEdt=(EditText)findViewById(R.id.feedback_txt_name); 
		telEdt=(EditText)findViewById(R.id.feedback_txt_mobileTel); 
		emailEdt=(EditText)findViewById(R.id.feedback_txt_emailAddr); 
		detailEdt=(EditText)findViewById(R.id.feedback_txt_content); 
		typeTextView=(TextView)findViewById(R.id.feedback_txt_typeText); 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == CODE_ADVANCED_SELECTOR) 
		{
			// Only the ID is sent with the feedback; the NAME replaces the label text shown to the
			// user.
			type = data.getStringExtra("ID");
			typeTextView.setText(data.getStringExtra("NAME"));
		}
	}
	
	 

	/**
	 * Checks run in order: type, detail, name, phone, email. Each returns false at the first
	 * failure, so only one field shows an error at a time. For example, with detail and name both
	 * empty, only detail gets an error and focus. A missing type is reported in a dialog, while
	 * each other field gets an inline error.
	 */
	public boolean IsValidOnSubmit() {
		if (TextUtils.isEmpty(type)) {
			DialogUtil.createErrorOKDialog(FeedbackActivity.this, getString(R.string.ATTENTION_PLEASE), getString(R.string.please_select, getString(R.string.feedback_type))).show();
			typeTextView.requestFocus();
			return false;
		}
		if (TextUtils.isEmpty(detailEdt.getText().toString())) {
			detailEdt.requestFocus();
			detailEdt.setError(getString(R.string.please_input, getString(R.string.comment)));
			return false;	
		}
		
		if (TextUtils.isEmpty(nameEdt.getText().toString())) {
			nameEdt.requestFocus();
			nameEdt.setError(getString(R.string.please_input, getString(R.string.name)));
			return false;	
		}
		
		if (TextUtils.isEmpty(telEdt.getText().toString())) {
			telEdt.requestFocus();
			telEdt.setError(getString(R.string.please_input, getString(R.string.mobile_phone)));
			return false;	
		}
		// Format is checked only after emptiness, against ValidateUtil's mobile rule with "+852"
		// as its second argument.
		if (!ValidateUtil.isValidMobile(telEdt.getText().toString(),"+852")) {
			telEdt.requestFocus();
			telEdt.setError(getString(R.string.format_wrong, getString(R.string.mobile_phone)));
			return false;	
		}
		
		if (TextUtils.isEmpty(emailEdt.getText().toString())) {
			emailEdt.requestFocus();
			emailEdt.setError(getString(R.string.please_input, getString(R.string.email)));
			return false;	
		}
		if (!ValidateUtil.isValidEmail(emailEdt.getText().toString())){
			emailEdt.requestFocus();
			emailEdt.setError(getString(R.string.format_wrong, getString(R.string.email)));
			return false;	
		}
		return true;
	}
	
	public void onClickSelector(View v){
		try {
			Intent intent = new Intent(this, AdvancedSelectorActivity.class);
			// If the background JSON lacks either key, org.json throws here, the catch below
			// swallows it and the picker does not open.
			JSONArray jsonArray=UserData.getBackgroundJson().getJSONObject("feedbackTypeList").getJSONArray("FeedbackTypes");
			if(jsonArray!=null){
				intent.putExtra("json", jsonArray.toString());
				startActivityForResult(intent, CODE_ADVANCED_SELECTOR);
			}
		} catch (Exception e) {}
	}
	
	public void onClickSubmit(View v){
		GoogleAnalyticsUtil.SendEvent(getString(R.string.FeedbackActivity), "Submit_Click");
		// Hide the keyboard before showing dialog
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before validation, so it is also dismissed when a check fails and
		// its dialog or error appears.
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (IsValidOnSubmit()) {
			// The progress dialog is dismissed at the start of onFinish, whatever the reply.
			final ProgressDialog pd = DialogUtil.createCircularProgressDialog(FeedbackActivity.this);
			pd.show();
			StringBuilder 	sb=new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_RECRUIT_FEEDBACK));
	 		try {
	 			// Detail, name, tel and email are URL-encoded as UTF-8; type is appended as
	 			// entered. Each pair starts with "&", so it joins the query already on the base
	 			// URL.
	 			sb.append("&type="+type+"&detail="+URLEncoder.encode(detailEdt.getText().toString(),"UTF-8")+
	 					  "&name="	  +URLEncoder.encode(nameEdt.getText().toString(),"UTF-8")+
	 					  "&tel="	  +URLEncoder.encode(telEdt.getText().toString(),"UTF-8")+
	 					  "&email="	  +URLEncoder.encode(emailEdt.getText().toString(),"UTF-8")+
	 					  "&system="  +getString(R.string.identifier_name));
			} catch (Exception e) {
				GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
				ToastHelper.MakeShortText(getString(R.string.cannot_process));
				return;
			}

	 		HttpUtil.getInstance().httpGetString(sb.toString(), null, new HttpUtil.OnFinishListenerRunInActivity(this) {

	 			
	 			@Override
	 			public void onFinish(String result) {
	 				pd.dismiss();
					// An empty reply only dismisses the progress dialog; no message is shown.
					if (TextUtils.isEmpty(result)) {
						return;
					}
					boolean isValid = false;
					String errorMsg = null;
					try {
						// If parsing fails before IsValid is read, isValid stays false and the
						// failure toast follows. If IsValid parses but Message is missing, isValid
						// keeps the parsed value and errorMsg stays null.
						JSONObject obj = new JSONObject(result);
						isValid = obj.getBoolean("IsValid");
						errorMsg = obj.getString("Message");
					} catch (Exception e) {
					}
					if (!isValid) {
						// The server message is appended after a space when present. For example,
						// Message "Busy" gives the cannot_process text followed by " Busy".
						ToastHelper.MakeLongText(getString(R.string.cannot_process)+(TextUtils.isEmpty(errorMsg) ? "" : " "+errorMsg));
	 					return;
					}		// end of valid
					else {
						// On success the server's Message becomes the dialog body, and pressing OK
						// finishes the activity.
						DialogUtil.createInfoOKDialog(FeedbackActivity.this, getString(R.string.DONE), errorMsg, new DialogInterface.OnClickListener() 
						{
			 				@Override
			 				public void onClick(DialogInterface dialog, int which) 
			 				{
			 					finish();
			 				}
			 			}).show();
					}
	 			}
	 			
	 		}, null);
		}
		
	}
	
	/**
	 * Restores the placeholder label and clears `type`, so a new submit must pick a type again.
	 */
	public void onClickReset(View v){
		nameEdt.setText("");
		telEdt.setText("");
		emailEdt.setText("");
		detailEdt.setText("");
		typeTextView.setText(getString(R.string.feedback_type));
		type=null;
	}
}

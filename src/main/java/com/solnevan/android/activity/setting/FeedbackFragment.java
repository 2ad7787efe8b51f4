/*
 * Provides the fragment form of the feedback screen and wires its own click listeners for the type
 * label, submit and reset buttons after the view exists. The type picker result comes back through
 * the fragment's onActivityResult and is held in `type`. Validation does not stop at the first
 * problem: it marks every empty or badly formatted field, moves focus to the first failing one and
 * gathers the messages into one error dialog. Submission puts the fields, the system name and the
 * app version into a parameter map for HttpUtil. The JSON reply's IsValid and Message decide
 * between a failure toast plus an analytics error and a done dialog.
 */
package com.solnevan.android.activity.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cbo.util.ToastHelper;
import cbo.util.ValidateUtil;

import com.solnevan.android.R;
import com.solnevan.android.activity.advancedsearch.AdvancedSelectorActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.data.UserData;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment {
	private EditText nameEdt;
	private EditText telEdt;
	private EditText emailEdt;
	private EditText detailEdt;
	private TextView typeTextView;
	
	/**
	 * Request code for the picker; the fragment's startActivityForResult routes the result back to
	 * this fragment's onActivityResult.
	 */
	private static final int CODE_ADVANCED_SELECTOR = 16;

	/**
	 * Id of the chosen feedback type; null until the picker returns and again after reset.
	 */
	private String type = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feedback_view, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The lookups in initViews succeed here because onCreateView has already returned the
		// inflated layout.
		initViews();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsUtil.SendScreenView(getString(R.string.FeedbackActivity), getActivity());
	}

	private void initViews() {
		nameEdt=(EditText) findViewById(R.id.feedback_txt_name);
		telEdt=(EditText) findViewById(R.id.feedback_txt_mobileTel);
		emailEdt=(EditText) findViewById(R.id.feedback_txt_emailAddr);
		detailEdt=(EditText) findViewById(R.id.feedback_txt_content);
		typeTextView=(TextView) findViewById(R.id.feedback_txt_typeText);

		View submitView=findViewById(R.id.feedback_submitBtn);
		View resetView=findViewById(R.id.feedback_resetBtn);


		// The type label doubles as the button that opens the picker.
		typeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSelector(v);
			}
		});
		submitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSubmit(v);
			}
		});
		resetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickReset(v);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == CODE_ADVANCED_SELECTOR)
		{
			type = data.getStringExtra("ID");
			typeTextView.setText(data.getStringExtra("NAME"));
		}
	}



	/**
	 *
	 * @return True: form valid ; false: form invalid
	 */
	public boolean IsValidOnSubmit() {
		// All four text fields are checked for presence before any format check. The type
		// selection is not one of the checks.
		boolean formValid = true;
		String errorMsg = "";

		if (TextUtils.isEmpty(detailEdt.getText().toString())) {
			formValid = false;

			detailEdt.requestFocus();
			detailEdt.setError(getString(R.string.please_input, getString(R.string.comment)));

		}

		if (TextUtils.isEmpty(nameEdt.getText().toString())) {
			// formValid is still true only if no earlier field failed, so focus lands on the first
			// failing field alone.
			if(formValid){
				nameEdt.requestFocus();
			}

			formValid = false;
			nameEdt.setError(getString(R.string.please_input, getString(R.string.name)));
		}

		if (TextUtils.isEmpty(telEdt.getText().toString())) {
			if(formValid){
				telEdt.requestFocus();
			}
			formValid = false;
			telEdt.setError(getString(R.string.please_input, getString(R.string.mobile_phone)));
		}

		if (TextUtils.isEmpty(emailEdt.getText().toString())) {
			if(formValid){
				emailEdt.requestFocus();
			}

			formValid = false;
			emailEdt.setError(getString(R.string.please_input, getString(R.string.email)));
		}

		// The missing-fields sentence is added once, however many fields are empty.
		if(!formValid){
			errorMsg += this.getString(R.string.some_fields_are_missing);
		}

		// Format checks apply only to non-empty fields, so an empty phone produces just the
		// missing-fields message. For example, with detail empty and email "abc", errorMsg becomes
		// the missing-fields text, a newline, then the email format message, and focus stays on
		// detail.
		if (!TextUtils.isEmpty(telEdt.getText().toString()) && !ValidateUtil.isValidMobile(telEdt.getText().toString(),"+852")) {
			if(formValid){
				telEdt.requestFocus();
			}
			formValid = false;
			telEdt.setError(getString(R.string.format_wrong, getString(R.string.mobile_phone)));
			if(!TextUtils.isEmpty(errorMsg)){
				errorMsg += "\n";
			}
			errorMsg += getString(R.string.format_wrong, getString(R.string.mobile_phone));
		}

		if (!TextUtils.isEmpty(emailEdt.getText().toString()) && !ValidateUtil.isValidEmail(emailEdt.getText().toString())){
			if(formValid){
				emailEdt.requestFocus();
			}

			formValid = false;
			emailEdt.setError(getString(R.string.format_wrong, getString(R.string.email)));
			if(!TextUtils.isEmpty(errorMsg)){
				errorMsg += "\n";
			}
			errorMsg += getString(R.string.format_wrong, getString(R.string.email));
		}

		// Alert the error message
		if(!formValid){
			// All collected problems are shown together in one dialog.
			DialogUtil.createErrorOKDialog(getActivity(), errorMsg).show();
		}

		return formValid;
	}
	
	public void onClickSelector(View v){
		try {
			Intent intent = new Intent(getActivity(), AdvancedSelectorActivity.class);
			JSONArray jsonArray=UserData.getBackgroundJson().getJSONObject("feedbackTypeList").getJSONArray("FeedbackTypes");
			if(jsonArray!=null){
				intent.putExtra("json", jsonArray.toString());
				startActivityForResult(intent, CODE_ADVANCED_SELECTOR);
			}
		} catch (Exception e) {
			// A missing key or an absent background JSON lands here and is reported with a toast.
			ToastHelper.MakeShortText(getString(R.string.cannot_process));
		}
	}
	
	public void onClickSubmit(View v){
		GoogleAnalyticsUtil.SendEvent(getString(R.string.FeedbackActivity), "Submit_Click");
		// Hide the keyboard before showing dialog
		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (!IsValidOnSubmit()) {
			return;
		}

		final ProgressDialog pd = DialogUtil.createCircularProgressDialog(getActivity());
		pd.show();
		// The URL stays as the bare base; the values go to HttpUtil as the separate parameter map.
		StringBuilder sb=new StringBuilder(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_RECRUIT_FEEDBACK));

		//Create a map to store the parameters
		Map<String, String> params = new HashMap<>(6);

		try {
			// Detail and name are URL-encoded as UTF-8, and tel, email and type are put in as they
			// stand. System comes from the operation_system string and appVersion from AppInfo.
			params.put("type", type);
			params.put("detail", URLEncoder.encode(detailEdt.getText().toString(), "UTF-8"));
			params.put("name", URLEncoder.encode(nameEdt.getText().toString(), "UTF-8"));
			params.put("tel", telEdt.getText().toString());
			params.put("email", emailEdt.getText().toString());
			params.put("system", getString(R.string.operation_system));
			params.put("appVersion", AppInfo.getVersionName(this.getContext()));

		} catch (Exception e) {
			// An encoding or lookup failure is reported to analytics, and the user gets a toast
			// before the method returns.
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
			ToastHelper.MakeShortText(getString(R.string.cannot_process));
			return;
		}

		HttpUtil.getInstance().httpGetString(sb.toString(), params, new HttpUtil.OnFinishListenerRunInActivity(this.getActivity()) {


			@Override
			public void onFinish(String result) {
				pd.dismiss();
				// An empty reply only dismisses the progress dialog.
				if (TextUtils.isEmpty(result)) {
					return;
				}
				boolean isValid = false;
				String errorMsg = null;
				try {
					JSONObject obj = new JSONObject(result);
					// A parse failure before IsValid is read leaves isValid false. A reply with
					// IsValid but no Message keeps the parsed flag and a null errorMsg.
					isValid = obj.getBoolean("IsValid");
					errorMsg = obj.getString("Message");
				} catch (Exception e) {
				}
				if (!isValid) {
					ToastHelper.MakeLongText(getString(R.string.cannot_process)+(TextUtils.isEmpty(errorMsg) ? "" : " "+errorMsg));

					// The failure is also logged to analytics with the server message, or with
					// empty parentheses when there is none.
					GoogleAnalyticsUtil.SendError( getString(R.string.FeedbackActivity)+"(submit): not success, msg("+(TextUtils.isEmpty(errorMsg)?"":errorMsg)+")");
					return;
				}		// end of valid
				else {
					// The OK listener is empty, so the dialog just closes and the form keeps its
					// entries.
					DialogUtil.createInfoOKDialog(FeedbackFragment.this.getActivity(), getString(R.string.DONE), errorMsg, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
				}
			}

		}, null);
	}
	
	/**
	 * Restores the placeholder label and clears `type` along with the text fields.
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

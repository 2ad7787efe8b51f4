/*
 * Shows a form for applying to the jobs passed in the intent's "job" extra, checks the fields, and
 * posts one application for all of them. The user enters name, mobile number, email and education
 * level, picks a resume and a cover letter, and accepts the terms. The form is sent by
 * ApplyJobEmailTask to the visitor endpoint or the member endpoint, chosen by whether member info
 * is present. Visitor files are attached to that request. A member's file upload runs through
 * three tasks in turn: validation, upload, then a refresh. Those tasks read the picked file from
 * the shared fields fileUri, documentName, documentSize and documentType, which must be set before
 * the chain starts. Form values are kept in default SharedPreferences under "pref_mobile_resume_*"
 * keys, so they survive between applications and are shared with the mobile resume.
 */
package com.solnevan.android.activity.findjobs;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cbo.gui.MessageBox;
import cbo.policy.YesNoPolicy;
import cbo.util.DateUtil;
import cbo.util.SecurityEncodeHelper;
import cbo.util.ToastHelper;
import cbo.util.ValidateUtil;

import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.CoverLetter.CoverLetterActivity;
import com.solnevan.android.activity.CoverLetter.UploadSelectorActivity;
import com.solnevan.android.activity.advancedsearch.AdvancedSelectorActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.activity.resume.MyResumeActivity;
import com.solnevan.android.base.BaseFragmentActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.AppUtil;
import com.solnevan.android.common.Constant;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Flavor;
import com.solnevan.android.data.LocalUploadCoverLetterData;
import com.solnevan.android.data.LocalUploadResumeData;
import com.solnevan.android.data.UserData;
import com.solnevan.android.data.VisitorData;
import com.solnevan.android.model.job.ApplyLog;
import com.solnevan.android.model.job.Job;
import com.solnevan.android.model.member.CoverLetterData;
import com.solnevan.android.model.member.CvData;
import com.solnevan.android.model.member.CvSelectionPreferenceData;
import com.solnevan.android.model.resume.LatestEmploymentItem;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.AppInfo;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.PhoneUtil;
import com.solnevan.android.utils.StringUtil;
import com.solnevan.android.utils.UriUtil;
import com.solnevan.android.view.TitleCoverLetterView;
import com.solnevan.android.view.TitleEditText;
import com.solnevan.android.view.TitleExtendedButton;
import com.solnevan.android.view.TitleMobileEditText;
import com.solnevan.android.view.TitleResumeView;
import com.solnevan.android.view.alert.ConfirmAlertView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JobApplicationActivity extends BaseActivity {

	private static final String TAG = JobApplicationActivity.class.getSimpleName();
	/**
	 * Request codes 16 to 21 must stay distinct, because onActivityResult tells results apart by
	 * requestCode alone and each branch refreshes a different part of the form.
	 */
	public static final int CODE_ADVANCED_SELECTOR = 16;
	public static final int CODE_RESUME_SELECTOR = 17;
	public static final int CODE_COVER_LETTER_SELECTOR = 18;
	private static final int REQUEST_CODE_UPLOAD_SELECTOR = 19;
	private static final int REQUEST_CODE_RENAME_RESUME = 20;
	private static final int REQUEST_CODE_RENAME_COVER_LETTER = 21;
	/**
	 * The Title* wrappers show validation errors through showError, while the plain EditText
	 * fields taken from them hold the text that is read and submitted.
	 */
	private TitleEditText lastNameTitleView;// 姓氏
	private TitleEditText firstNameTitleView;// 名字
	private EditText lastnameEdt;// 姓氏
	private EditText firstnameEdt;// 名字
	private TitleMobileEditText mobilePhoneEdtCont; // 流动电话
	private EditText mobilePhoneEdt; // 流动电话
	private TitleEditText emailEdtCont;
	private EditText emailEdt;
	private TitleExtendedButton educationTitleView;// 学历
	private Button educationBtn;// 学历
	private TitleResumeView resumeView;
	private TitleCoverLetterView coverLetterView;
	/**
	 * This is the raw education level list from the background JSON, filled by initData and sent
	 * to AdvancedSelectorActivity. It stays null if the background data lacks it, and then the
	 * education button starts nothing.
	 */
	private JSONArray eduJsonArray;
	/**
	 * Set from the selector result, from member info or from preferences. It is only used to
	 * preselect educationTitleView; the submitted value comes from
	 * educationTitleView.getSelectedId().
	 */
	private String eduLvlID; // 学历的Id
	private ScrollView scrollView; // 申请页面的ScrollView
	private CheckBox agreement;
	private TextView agreementText;
	/**
	 * Must stay index-aligned with the rows in jobsContainerView, since a delete removes the same
	 * index from both.
	 */
	private List<Job> mJob;
	/**
	 * Holds the "pref_mobile_resume_*" values that SetMobileResumeData loads into the form and
	 * SaveDataToMobileResume writes back.
	 */
	private SharedPreferences sp;

	private static final String ID = "id";
	private static final String COMPANY = "company";
	private static final String LOCATION = "location";
	private static final String POSTDATE = "post_date";
	private static final String TITLE = "title";
	/**
	 * Pattern for the from and to months in the employment history string: two-digit month, a
	 * dash, then four-digit year.
	 */
	private static final String MONTH_FORMAT = "MM-yyyy";
	private LinearLayout jobsContainerView;

	/**
	 * These four describe the file picked last. documentType is set on the upload click ("R"
	 * resume, "L" cover letter); the others are set in onActivityResult. The upload tasks read
	 * them later, so a newer pick overwrites what a running chain will send.
	 */
	private long documentSize;
	private String documentType;
	private String documentName;
	private Uri fileUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_application);
		// 取得传过来的要申请的工作信息
		mJob = (List<Job>) getIntent().getSerializableExtra("job");
		// 取得本地设置信息（上次申请时填写的信息要保存在本地）
		sp = SharePreferencePolicy.getDefaultSharedPreferences();
		// sp must be assigned before initViews, because SetMobileResumeData inside it reads
		// preferences. initJobsContainerView runs last, so it builds rows from the mJob list that
		// initViews assigns.
		initData();
		initViews();
		initJobsContainerView();
	}

	/**
	 * Adds one row per job in list order, which keeps row index i matched to mJob index i.
	 */
	private void initJobsContainerView() {
		jobsContainerView = (LinearLayout) findViewById(R.id.job_application_jobs_list);
		for (Job job : mJob) {
			jobsContainerView.addView(createJobItemView(job));
		}
		checkJobsContainerViewCount();
	}

	private View createJobItemView(Job job) {
		final View itemView = LayoutInflater.from(this).inflate(R.layout.job_application_job_container, null);
		((TextView) itemView.findViewById(R.id.jobApplication_tv_jobTitle)).setText(job.getTitle());
		((TextView) itemView.findViewById(R.id.jobApplication_tv_jobCompany)).setText(job.getCompany());
		((TextView) itemView.findViewById(R.id.jobApplication_tv_postDate)).setText(job.getPostDate());
		((TextView) itemView.findViewById(R.id.jobApplication_tv_location)).setText(job.getLocation());
		// The row's index is looked up at click time rather than captured when the row is built,
		// because earlier deletions shift positions. Example: with three jobs, deleting the middle
		// row removes index 1 from both the layout and mJob, and the third job becomes index 1 in
		// both.
		itemView.findViewById(R.id.jobApplication_delete_job_but).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row that is already detached has no parent, so a second click on it changes
				// nothing.
				if (itemView.getParent() != null) {
					ViewGroup parent = (ViewGroup) itemView.getParent();
					int index = parent.indexOfChild(itemView);
					if (index > -1) {
						parent.removeViewAt(index);
						mJob.remove(index);
						checkJobsContainerViewCount();
					}
				}
			}
		});
		return itemView;
	}

	private void checkJobsContainerViewCount() {
		// When one row remains, its delete button is made INVISIBLE, which keeps its space in the
		// layout. This stops the user from removing the last job. With two or more rows the
		// buttons are left as they are.
		if (jobsContainerView.getChildCount() == 1) {
			View lastJobItem = jobsContainerView.getChildAt(0);
			lastJobItem.findViewById(R.id.jobApplication_delete_job_but).setVisibility(View.INVISIBLE);
		}
	}



	@Override
	public void onResume() {
		super.onResume();
		// Sends one screen view per job, suffixed with the job ID; two jobs give two hits. An
		// empty or null list sends the plain screen name once.
		if (mJob != null && mJob.size() > 0) {
			for (Job job : mJob) {
				GoogleAnalyticsUtil.SendScreenView(getString(R.string.JobApplicationActivity) + "_" + job.getID(), this);
			}
		} else {
			GoogleAnalyticsUtil.SendScreenView(getString(R.string.JobApplicationActivity), this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == CODE_ADVANCED_SELECTOR) {
			// The selector's result carries "ID" and "NAME". Without "ID", for example when the
			// user backs out, the previous choice is kept.
			if (intent != null && intent.hasExtra("ID")) {
				eduLvlID = intent.getStringExtra("ID");
				educationBtn.setText(intent.getStringExtra("NAME"));
			}
		} else if (requestCode == CODE_RESUME_SELECTOR) {
			// Reloads the form fields after the resume selector returns, in member mode when
			// member info exists.
			SetMobileResumeData(UserData.getMemberInfoJson() == null ? false : true);
		} else if (requestCode == CODE_COVER_LETTER_SELECTOR) {
		} else if (requestCode == REQUEST_CODE_UPLOAD_SELECTOR) {
			// 上次页面传过来要上传的文件uri，在这里对其进行处理
			if (resultCode != RESULT_OK || intent == null) {
				return;
			}
			fileUri = intent.getData();// 对所选的文件的uri进行检验，如果为null，则弹窗提示用户
			if (fileUri == null) {
				// A null Uri ends handling with an alert; fileUri is left null and no task starts.
				final ConfirmAlertView alert = new ConfirmAlertView(getActivity(), null);
				alert.setTitleAndContent(null, getString(R.string.can_not_get_the_file));
				alert.show(true);
				return;
			}
			final String fileName = UriUtil.Companion.fileName(getContext(),  fileUri);
			String extension = StringUtil.getSuffix(fileName);
			// The extension is lowercased before comparing, so upper- and lower-case suffixes pass
			// the same way. Only doc, docx, xls, xlsx, pdf and txt are accepted; anything else
			// gets the toast below.
			if (extension.toLowerCase().equals("doc") || extension.toLowerCase().equals("docx")
					|| extension.toLowerCase().equals("xls") || extension.toLowerCase().equals("xlsx")
					|| extension.toLowerCase().equals("pdf") || extension.toLowerCase().equals("txt")) {
				try {
					// The size comes back as a string. If it does not parse, documentSize keeps
					// its earlier value (0 before any pick) and handling goes on.
					documentSize = Long.valueOf(UriUtil.Companion.fileSize(getContext(), fileUri));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				documentName = fileName;
				// Members go through CVUploadValidationTask, which leads to the upload. Visitors
				// keep the file locally, and documentType from the upload click chooses whether
				// the resume view or the cover letter view is stored and refreshed.
				if (UserData.getMemberInfoJson() != null) {
					new CVUploadValidationTask().execute();
				} else {
					if (isResume()) {
						//保存本地resume
						saveLocalUploadResume(fileUri);
						resumeView.refreshViews();
					} else {
						//保存本地CoverLetter
						saveLocalUploadCoverLetter(fileUri);
						coverLetterView.refreshViews();
					}
				}
			} else {
				ToastHelper.MakeShortText(getString(R.string.valid_file));
			}
		} else if (requestCode == REQUEST_CODE_RENAME_RESUME) {
			// After the rename screens started by goToRename return OK, the matching view is
			// refreshed so it shows the new file name.
			if (resultCode == RESULT_OK) {
				resumeView.refreshViews();
			}
		} else if(requestCode == REQUEST_CODE_RENAME_COVER_LETTER){
			if (resultCode == RESULT_OK) {
				coverLetterView.refreshViews();
			}
		}

	}

	/**
	 * Hands the Uri to the local resume store; ApplyJobEmailTask later gets the stored file back
	 * from the same store with getFile.
	 */
	private void saveLocalUploadResume(Uri fileUri) {
		LocalUploadResumeData localUploadResumeData = LocalUploadResumeData.getLocalUploadResumeData(getActivity());
		localUploadResumeData.saveUploadResume(fileUri, this);
	}

	private void saveLocalUploadCoverLetter(Uri fileUri) {
		// Same as saveLocalUploadResume, but for the local cover letter store, which
		// ApplyJobEmailTask reads when the cover letter selection is a local upload.
		LocalUploadCoverLetterData localUploadCoverLetterData = LocalUploadCoverLetterData.getLocalUploadCoverData(getActivity());
		localUploadCoverLetterData.saveUploadCoverLetter(fileUri, this);
	}

	private void initData() {
		// Any failure, including missing keys, is sent to analytics and leaves eduJsonArray null.
		try {
			JSONObject bgData = UserData.getBackgroundJson();
			eduJsonArray = bgData.getJSONObject("educationLevelList").getJSONArray("EducationLevels");
		} catch (Exception e) {
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
		}
	}

	private void initViews() {
		// add LayoutTransition on view.
		LinearLayout containerLayout = (LinearLayout) findViewById(R.id.containerLayout);
		// The CHANGING transition animates sibling moves when a child changes size, for example
		// when an error line appears under a field.
		LayoutTransition mTransitioner = new LayoutTransition();
		mTransitioner.enableTransitionType(LayoutTransition.CHANGING);
		containerLayout.setLayoutTransition(mTransitioner);

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		lastNameTitleView = (TitleEditText) findViewById(R.id.jobApplication_txt_lastName);
		firstNameTitleView = (TitleEditText) findViewById(R.id.jobApplication_txt_firstName);
		emailEdtCont = (TitleEditText) findViewById(R.id.jobApplication_txt_emailAddr);
		mobilePhoneEdtCont = (TitleMobileEditText) findViewById(R.id.jobApplication_txt_mobileTel);
		lastnameEdt = lastNameTitleView.getEditText();
		firstnameEdt = firstNameTitleView.getEditText();
		emailEdt = emailEdtCont.getEditText();
		mobilePhoneEdt = mobilePhoneEdtCont.getMobileNumberEditText();
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickListener(v);
			}
		};

		// 学历
		educationTitleView = (TitleExtendedButton) findViewById(R.id.educationTitleView);
		try {
			JSONObject bgJson = UserData.getBackgroundJson();
			JSONArray items = bgJson.getJSONObject("educationLevelList").getJSONArray("EducationLevels");
			// If the first education entry has Id "0", it is left out of the dropdown; entries
			// with Ids 0, 1 and 2 become 1 and 2. eduJsonArray, used by the full selector, still
			// holds the whole list.
			if (items.getJSONObject(0).getString("Id").equals("0")) {
				JSONArray newItems = new JSONArray();
				if (items != null) {
					for (int i = 1; i < items.length(); i++) {
						newItems.put(items.get(i));
					}
				}
				items = newItems;
			}
			educationTitleView.setData(items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Kept so onClickListener can tell a click on this button apart by reference.
		educationBtn = ((TitleExtendedButton) findViewById(R.id.educationTitleView)).getButton();

		resumeView = (TitleResumeView) findViewById(R.id.jobApplication_resume);
		resumeView.setUploadOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// documentType must be set before the selector starts, because onActivityResult
				// and the upload tasks decide resume or cover letter from it.
				documentType = "R";
				Intent intent = new Intent(JobApplicationActivity.this, UploadSelectorActivity.class);
				intent.putExtra(UploadSelectorActivity.HEADER_TITLE, getString(R.string.upload_resume));
				startActivityForResult(intent, REQUEST_CODE_UPLOAD_SELECTOR);
			}
		});
		// Touching preview first saves the form into preferences, so the mobile resume screen sees
		// the current values. Returning false leaves the touch unconsumed, so the normal click
		// still happens.
		resumeView.findViewById(R.id.preview).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				SaveDataToMobileResume();
				return false;
			}
		});
		coverLetterView = (TitleCoverLetterView) findViewById(R.id.jobApplication_coverLetter);
		coverLetterView.setUploadOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "L" marks the next picked file as a cover letter.
				documentType = "L";
				Intent intent = new Intent(JobApplicationActivity.this, UploadSelectorActivity.class);
				intent.putExtra(UploadSelectorActivity.HEADER_TITLE, getString(R.string.upload_cover_letter));
				startActivityForResult(intent, REQUEST_CODE_UPLOAD_SELECTOR);
			}
		});
		// Fills the fields from member info or from preferences; see SetMobileResumeData.
		SetMobileResumeData(UserData.getMemberInfoJson() != null ? true : false);

		mJob = (List<Job>) getIntent().getSerializableExtra("job");

		agreement = (CheckBox) findViewById(R.id.jobApplication_chk_acceptArgreement);
		agreementText = (TextView) findViewById(R.id.jobApplication_chk_acceptArgreement_text);
		String privacyUrl = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_PRIVACY_STATEMENT);
		String termsUrl = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_TERMS_AND_CONDITIONS);
		// Builds the agreement text with two links. LinkMovementMethod makes them open when tapped
		// instead of toggling the checkbox text.
		agreementText.setText(Html.fromHtml(getString(R.string.agreement_text) //
				+ " <a href=\"" + privacyUrl + "\">" + getString(R.string.privacy_policy) + "</a>" //
				+ " & " //
				+ "<a href=\"" + termsUrl + "\">" + getString(R.string.term_condition) + "</a>"));
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		filterSymbolNumber();
	}

	//过滤名字中数字和符合
	private void filterSymbolNumber() {
		// Each change strips punctuation, symbols and digits; "Ann-Marie2" becomes "AnnMarie". The
		// setText call fires this watcher again, but the second pass finds nothing to strip and
		// stops. The cursor is then moved to the end.
		firstNameTitleView.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = firstNameTitleView.getEditText().getText().toString();
				//过滤符号
				String filterRegExp = "\\p{P}|\\p{S}|[0-9]";
				String normalStr = text.replaceAll(filterRegExp, "");
				if (!text.equals(normalStr)) {
					firstNameTitleView.getEditText().setText(normalStr);
					firstNameTitleView.getEditText().setSelection(normalStr.length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Same filtering as the first name watcher, applied to the last name.
		lastNameTitleView.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = lastNameTitleView.getEditText().getText().toString();
				String filterRegExp = "\\p{P}|\\p{S}|[0-9]";
				String normalStr = text.replaceAll(filterRegExp, "");
				if (!text.equals(normalStr)) {
					lastNameTitleView.getEditText().setText(normalStr);
					lastNameTitleView.getEditText().setSelection(normalStr.length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void SetMobileResumeData(boolean isLoginMember) {
		// The synced flag is set by SaveDataToMobileResume. After a member's first save, their
		// local entries win over the account values.
		boolean hasSynced = sp.getBoolean("pref_mobile_resume_synced", false);

		// Members cannot edit the email, which comes from their account; visitors can.
		emailEdtCont.setEnable(!isLoginMember);
		// If a member key is missing, the exception stops the copy partway. Fields set before it
		// keep their new values, and the rest keep their old ones.
		if (isLoginMember && !hasSynced) {
			JSONObject member = UserData.getMemberInfoJson();
			try {
				emailEdt.setText(member.getString("EMAIL"));
				lastnameEdt.setText(member.getString("LastName"));
				firstnameEdt.setText(member.getString("FirstName"));
				String mobileTel = member.getString("MobileTel");
				mobilePhoneEdt.setText(AppUtil.filterAreaCode(mobileTel));
				String areaCode = AppUtil.getAreaCode(mobileTel);
				if (areaCode != null) {
					mobilePhoneEdtCont.setAreaCode(areaCode);
				}
				eduLvlID = member.getString("eduLvlID");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			emailEdt.setText(sp.getString("pref_mobile_resume_email", ""));
			lastnameEdt.setText(sp.getString("pref_mobile_resume_lastname", ""));
			firstnameEdt.setText(sp.getString("pref_mobile_resume_firstname", ""));
			mobilePhoneEdt.setText(AppUtil.filterAreaCode(sp.getString("pref_mobile_resume_mobile_phone", "")));
			// With no saved area code, "+852" is used.
			mobilePhoneEdtCont.setAreaCode(sp.getString("pref_mobile_resume_mobile_area_code", "+852"));
			eduLvlID = sp.getString("pref_mobile_resume_education", "");
		}

		// 如果存有EducatioId那么就跟着设置educationTitleView内容
		try {
			// Only a non-empty ID preselects the education view; errors from setDefault go to
			// analytics.
			if (!TextUtils.isEmpty(eduLvlID))
				educationTitleView.setDefault(eduLvlID);
		} catch (Exception e) {
			GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
		}
	}

	public void onClickListener(View arg0) {
		// 1.选择Education
		if (arg0 == educationBtn) {
			Intent i = new Intent(this, AdvancedSelectorActivity.class);
			if (eduJsonArray != null) {
				i.putExtra("json", eduJsonArray.toString());
				i.putExtra("enable_all", false);
				startActivityForResult(i, CODE_ADVANCED_SELECTOR);
			}
		}
	}

	public void onClickApply(View v) {
		PhoneUtil.hideKeyboard(this);
		// Job IDs are joined with commas, null jobs skipped, and the trailing comma cut by the
		// regex ",$". IDs 101 and 102 give "101," then "101,102," and are sent as "101,102".
		String ids = "";
		for (Job job : mJob) {
			if (job != null) {
				ids = ids + job.getID() + ",";
			}
		}
		GoogleAnalyticsUtil.SendEvent(getString(R.string.JobApplicationActivity), "Apply_Click", ids.replaceFirst(",$", ""));

		// The task starts only when every check in IsValidOnSubmit passes.
		if (this.IsValidOnSubmit())
			new ApplyJobEmailTask().execute();
	}

	public boolean IsValidOnSubmit() {
		// Every check runs, even after one fails, so all errors show at once. focusView keeps the
		// first failing field in top-to-bottom order, and the scroll below goes to that field.
		boolean valid = true;
		View focusView = null;

		// 1.校验firstname是否合法
		if (TextUtils.isEmpty(firstnameEdt.getText().toString())) {// 如果为空
			firstNameTitleView.showError(getString(R.string.please_input, getString(R.string.first_name)));
			focusView = firstNameTitleView;
			valid = false;
		}

		// 2.校验lastname是否合法
		if (TextUtils.isEmpty(lastnameEdt.getText().toString())) {// 如果为空
			lastNameTitleView.showError(getString(R.string.please_input, getString(R.string.last_name)));
			if (focusView == null)
				focusView = lastNameTitleView;
			valid = false;
		}

		// 3.校验TelephoneCode是否合法
		if (TextUtils.isEmpty(mobilePhoneEdt.getText().toString())) {// 如果为空
			mobilePhoneEdtCont.showError(getString(R.string.please_input, getString(R.string.mobile_phone)));
			if (focusView == null)
				focusView = mobilePhoneEdtCont;
			valid = false;
		}
		// No showError is called here; any message for a badly formed number is left to the view
		// itself.
		if (!mobilePhoneEdtCont.checkPhoneNumberFormat(true)) {
			if (focusView == null)
				focusView = mobilePhoneEdtCont;
			valid = false;
		}

		// 4.校验emailAddress是否合法
		if (TextUtils.isEmpty(emailEdt.getText().toString())) {// 如果为空
			emailEdtCont.showError(getString(R.string.please_input, getString(R.string.email)));
			if (focusView == null)
				focusView = emailEdtCont;
			valid = false;
		}

		// An empty email fails both this check and the empty check, so the format message is the
		// one set last.
		if (!ValidateUtil.isValidEmail(emailEdt.getText().toString())) {
			emailEdtCont.showError(getString(R.string.format_wrong, getString(R.string.email)));
			if (focusView == null)
				focusView = emailEdtCont;
			valid = false;
		}

		// 5.选择学历认证，即Educatio选择认证
		if (educationTitleView.getSelectedId() == null) {
			educationTitleView.showError(getString(R.string.please_select, getString(R.string.EducationLevel)));
			if (focusView == null)
				focusView = educationTitleView;
			valid = false;
		}

		// 6.检验resume 和Cover Latter是否为合法的值
		if (UserData.getMemberInfoJson() == null) {
			if ((VisitorData.getVisitorData(this).getResumeSelectionId() != Constant.K_RESUME.ID_MOBILE_RESUME)//
					&& (VisitorData.getVisitorData(this).getResumeSelectionId() != Constant.K_RESUME.ID_LOCAL_UPLOAD_RESUME)) {
				resumeView.showError(getString(R.string.please_select_or_upload_resume_first));
				if (focusView == null)
					focusView = resumeView;
				valid = false;
			}

			if ((VisitorData.getVisitorData(this).getResumeSelectionId() == Constant.K_RESUME.ID_MOBILE_RESUME) //
					&& TextUtils.isEmpty(sp.getString("pref_mobile_resume_last_update_date", ""))) {
				resumeView.showError(getString(R.string.please_complete_your_mobile_resume_first));
				if (focusView == null)
					focusView = resumeView;
				valid = false;
			}

			if (VisitorData.getVisitorData(this).getCoverLetterSelectionId() == 0) {
				coverLetterView.showError(getString(R.string.please_select_or_upload_cover_letter_first));
				if (focusView == null)
					focusView = coverLetterView;
				valid = false;
			}
		} else {
			// Members are checked against the account's CV selection preference: at least one of
			// mobile, online or uploaded CV must be chosen. The same last update date and cover
			// letter rules apply.
			CvSelectionPreferenceData cvSelectionPreferenceData = UserData.getCvSelectionPreference();
			if (!cvSelectionPreferenceData.isMobileResume()//
					&& !cvSelectionPreferenceData.isOnlineCv()//
					&& !cvSelectionPreferenceData.isUploadedCv()) {
				resumeView.showError(getString(R.string.please_select_or_upload_resume_first));
				if (focusView == null)
					focusView = resumeView;
				valid = false;
			}

			if (cvSelectionPreferenceData.isMobileResume()//
					&& TextUtils.isEmpty(sp.getString("pref_mobile_resume_last_update_date", ""))) {
				resumeView.showError(getString(R.string.please_complete_your_mobile_resume_first));
				if (focusView == null)
					focusView = resumeView;
				valid = false;
			}

			int selectedCoverLetterId = cvSelectionPreferenceData.getSelectedCoverLetterId();
			if (selectedCoverLetterId == 0) {
				coverLetterView.showError(getString(R.string.please_select_or_upload_cover_letter_first));
				if (focusView == null)
					focusView = coverLetterView;
				valid = false;
			}
		}

		if (focusView != null) {
			// 找到视图在屏幕上的绝对位置～
			int focusTops[] = { 0, 0 };
			// Scroll target is current scrollY plus the field's screen top minus the scroll view's
			// window top. With scrollY 200, field at 900 and scroll view at 150, it scrolls to
			// 950, which puts the field's top at the scroll view's top.
			focusView.getLocationOnScreen(focusTops);
			// 取得ScrollView在窗口中的位置
			int scrollViewTops[] = { 0, 0 };
			scrollView.getLocationInWindow(scrollViewTops);
			// scrollY是ScrollView当前的滚动位置,采取相对计算移动的思路
			int top = scrollView.getScrollY();
			scrollView.smoothScrollTo(0, top + focusTops[1] - scrollViewTops[1]/* diffY */);
		}

		// 7.检测用户是否勾选了相关条款的同意
		if (!agreement.isChecked()) {
			agreement.requestFocus();
			DialogUtil.createErrorOKDialog(this, getString(R.string.ATTENTION_PLEASE), getString(R.string.please_read_accept_agreement)).show();
			valid = false;
		}
		return valid;
	}

	private void setTextViewEmpty(TextView... textViews) {
		// Clears the text of each given view in turn.
		for (TextView tv : textViews) {
			tv.setText("");
		}
	}

	public void onClickReset(View v) {
		// 将数据清空，将选项置为空
		if (UserData.isLogined()) {
			setTextViewEmpty(firstnameEdt, lastnameEdt, mobilePhoneEdt);
		} else {
			setTextViewEmpty(firstnameEdt, lastnameEdt, mobilePhoneEdt, emailEdt);
		}
		educationTitleView.clear();
		eduLvlID = "";
		agreement.setChecked(false);// 将选项置未勾选
		resumeView.clear();
		coverLetterView.clear();
	}

	private void SaveDataToMobileResume() { // 同步保存 基本信息--> mobile_resume 的信息
		// Writes the current form into preferences. ApplyJobEmailTask calls this before its
		// background work, which reads applicant name and email from these keys.
		SharedPreferences.Editor sped = sp.edit();
		sped.putString("pref_mobile_resume_firstname", firstnameEdt.getText().toString());
		sped.putString("pref_mobile_resume_lastname", lastnameEdt.getText().toString());
		sped.putString("pref_mobile_resume_mobile_phone", mobilePhoneEdt.getText().toString());
		sped.putString("pref_mobile_resume_mobile_area_code", mobilePhoneEdtCont.getAreaCode());
		sped.putString("pref_mobile_resume_email", emailEdt.getText().toString());
		sped.putString("pref_mobile_resume_education", educationTitleView.getSelectedId());
		// After this, SetMobileResumeData no longer copies account values for a member.
		sped.putBoolean("pref_mobile_resume_synced", true);// 已经从检索信息获取信息到本地
		// commit writes synchronously, so the values are in preferences before the next read.
		sped.commit();
	}

	/**
	 * 当文件名超过30个字符时，需要用户去Rename文件名，所以这里需要获取Resume和CoverLetter的文件名（不加后缀的）
	 */
	private void goToRename() {
		//获取到button上的resume name 和 CoverLetter name
		String resumeButtonText = resumeView.getButton().getText().toString();
		String coverLetterButtonText = coverLetterView.getButton().getText().toString();
		// Opens a rename screen for each file whose name without its suffix is over 30 characters;
		// a 35-character resume name opens MyResumeActivity. Both screens may start, one for each
		// file.
		if (!TextUtils.isEmpty(resumeButtonText) && StringUtil.getNameWithNoSuffix(resumeButtonText).length() > 30) {//如果当前文件名字符数大于30
			//则跳转到MyResumeActivity进行Rename
			startActivityForResult(new Intent(getActivity(), MyResumeActivity.class), REQUEST_CODE_RENAME_RESUME);
		}
		if (!TextUtils.isEmpty(coverLetterButtonText) && StringUtil.getNameWithNoSuffix(coverLetterButtonText).length() > 30) {
			startActivityForResult(new Intent(getActivity(), CoverLetterActivity.class), REQUEST_CODE_RENAME_COVER_LETTER);
		}

	}

	// 访客申请时把申请记录保存到本地数据库
	private void saveApplyToDb(List<Job> jobs) {
		// Records are kept for visitors only. Each job gets an ApplyLog with its ID and the
		// current time, and a failed save is printed while the loop goes on.
		if (UserData.getMemberInfoJson() == null) {
			for (Job job : mJob) {
				ApplyLog log = new ApplyLog();
				log.setJobOrder(job.getID());
				log.setApplyDate(new Date());
				try {
					DB.getDb().save(log);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class ApplyJobEmailTask extends AsyncTask<Object, Void, String> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog stays up until onPostExecute cancels it.
			pd = ProgressDialog.show(JobApplicationActivity.this, null, getString(R.string.applying_job));
			// Runs on the UI thread before doInBackground, so the visitor branch reads freshly
			// saved name and email from preferences.
			SaveDataToMobileResume();// 在申请时保存信息到本地 SharedPreferences
		}

		@Override
		protected String doInBackground(Object... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			boolean isMobileCV = false;
			if (UserData.getMemberInfoJson() == null) {
				// A visitor's mobile resume selection skips the file attachment below and later
				// adds the mobile resume fields instead.
				isMobileCV = VisitorData.getVisitorData(JobApplicationActivity.this).getResumeSelectionId() == Constant.K_RESUME.ID_MOBILE_RESUME;

				// The file is read whole, Base64-encoded, then passed through
				// SecurityEncodeHelper. If reading fails, the application is not sent.
				if (!isMobileCV && LocalUploadResumeData.getLocalUploadResumeData(JobApplicationActivity.this).hasLocalUploadResume()) {
					File file = LocalUploadResumeData.getLocalUploadResumeData(JobApplicationActivity.this).getFile();
					if (file != null) {
						try {
							String fileBase64 = Base64.encodeToString(getBytesFromFile(file), Base64.DEFAULT);
							params.add(new BasicNameValuePair("cvFile", SecurityEncodeHelper.EncodeString(fileBase64)));
							params.add(new BasicNameValuePair("cvFilename", file.getName()));
							params.add(new BasicNameValuePair("cvFilesize", Long.toString(file.length())));
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
					}
				}
				// The cover letter file is attached only when the visitor's selection is the local
				// upload and a stored file exists.
				if (VisitorData.getVisitorData(JobApplicationActivity.this).getCoverLetterSelectionId() == Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER) {
					if (LocalUploadCoverLetterData.getLocalUploadCoverData(JobApplicationActivity.this).hasLocalUploadCoverLetter()) {
						File file = LocalUploadCoverLetterData.getLocalUploadCoverData(JobApplicationActivity.this).getFile();
						if (file != null) {
							try {
								String fileBase64 = Base64.encodeToString(getBytesFromFile(file), Base64.DEFAULT);
								params.add(new BasicNameValuePair("clFile", SecurityEncodeHelper.EncodeString(fileBase64)));
								params.add(new BasicNameValuePair("clFilename", file.getName()));
								params.add(new BasicNameValuePair("clFilesize", Long.toString(file.length())));
							} catch (IOException e) {
								e.printStackTrace();
								return null;
							}
						}
					}
				}
				params.add(new BasicNameValuePair("isMobileCv", isMobileCV ? "Y" : "N"));
				// Sent as first name, a space, then last name, all taken from preferences.
				params.add(new BasicNameValuePair("applicantName", sp.getString("pref_mobile_resume_firstname", "") + " "
						+ sp.getString("pref_mobile_resume_lastname", "")));
				params.add(new BasicNameValuePair("applicantEmail", sp.getString("pref_mobile_resume_email", "")));
				// Visitors always send "no" for the four opt-in flags, including IsValidating, in
				// the value form YesNoPolicy gives.
				params.add(new BasicNameValuePair("isJobAlert", YesNoPolicy.getString(false)));
				params.add(new BasicNameValuePair("isNewLetter", YesNoPolicy.getString(false)));
				params.add(new BasicNameValuePair("isLearningInfo", YesNoPolicy.getString(false)));
				params.add(new BasicNameValuePair("IsValidating", YesNoPolicy.getString(false)));
			} else {
				// Members send only selection flags and the IDs of uploaded documents; no file
				// content is added in this branch.
				CvSelectionPreferenceData cvSelectionPreferenceData = UserData.getCvSelectionPreference();
				isMobileCV = cvSelectionPreferenceData.isMobileResume();
				params.add(new BasicNameValuePair("isDefaultCover", cvSelectionPreferenceData.isDefaultCover() ? "Y" : "N"));
				params.add(new BasicNameValuePair("isOnlineCover", cvSelectionPreferenceData.isOnlineCover() ? "Y" : "N"));
				params.add(new BasicNameValuePair("isMobileCv", isMobileCV ? "Y" : "N"));
				params.add(new BasicNameValuePair("isOnlineCv", cvSelectionPreferenceData.isOnlineCv() ? "Y" : "N"));
				params.add(new BasicNameValuePair("uploadedCoverId", "" + cvSelectionPreferenceData.getSelectedUploadCoverId()));
				params.add(new BasicNameValuePair("uploadedCvId", "" + cvSelectionPreferenceData.getSelectedUploadCvId()));
			}
			String id = "";
			for (Job job : mJob) {
				if (job != null) {
					id = id + job.getID() + ",";
				}
			}
			params.add(new BasicNameValuePair("jobOrder", id.replaceFirst(",$", "")));
			params.add(new BasicNameValuePair("firstname", firstnameEdt.getText().toString()));
			params.add(new BasicNameValuePair("lastname", lastnameEdt.getText().toString()));
			// The area code and number are sent as one string; "+852" and "12345678" give
			// "+85212345678".
			params.add(new BasicNameValuePair("mobile", mobilePhoneEdtCont.getAreaCode() + mobilePhoneEdt.getText().toString()));
			// The same selected education ID is sent under both keys.
			params.add(new BasicNameValuePair("education", educationTitleView.getSelectedId()));
			params.add(new BasicNameValuePair("eduID", educationTitleView.getSelectedId()));
			params.add(new BasicNameValuePair("appVersion", AppInfo.getVersionName(getActivity())));

			if (isMobileCV) {
				List<LatestEmploymentItem> all;
				try {
					all = DB.getDb().findAll(LatestEmploymentItem.class);
				} catch (Exception e) {
					all = null;
					GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
				}
				String mWorkHistory = "";// 初始化整个employment_hist,下面循环拼接
				// Each employment item gives company, title, from month, to month (or "current")
				// and duties, with _FieldSeparator_ between fields and _ItemSeparator_ at the end
				// of each item. If the experience preference is false, or the query fails, the
				// history is sent empty. The preference defaults to true.
				if (all != null && sp.getBoolean("pref_mobile_resume_have_work_experience", true)) {
					for (LatestEmploymentItem item : all) {
						// 字段之间用_FieldSeparator_分隔
						mWorkHistory += item.getCompanyName() + "_FieldSeparator_";// company
						mWorkHistory += item.getTitle() + "_FieldSeparator_";// title
						mWorkHistory += DateUtil.dateToString(MONTH_FORMAT, item.getFrom()) + "_FieldSeparator_";// from
						mWorkHistory += (item.isCurrent() ? "current" : DateUtil.dateToString(MONTH_FORMAT, item.getTo()))//
								+ "_FieldSeparator_";// to
						mWorkHistory += item.getJobDuties() + "_ItemSeparator_";// duty，每一组以_ItemSeparator_结尾
					}
				}
				// mobile resume 添加的参数
				params.add(new BasicNameValuePair("institute", sp.getString("pref_mobile_resume_college", "")));
				params.add(new BasicNameValuePair("isImmediate", sp.getBoolean("pref_mobile_resume_available_immdiately", false) ? "Y" : "N"));
				params.add(new BasicNameValuePair("availableDate", sp.getString("pref_mobile_resume_available_date", "")));
				params.add(new BasicNameValuePair("isNegotiable", sp.getBoolean("pref_mobile_resume_expected_salary_neg", false) ? "Y" : "N"));
				params.add(new BasicNameValuePair("expectedSalary", sp.getInt("pref_mobile_resume_expected_salary", 0) + ""));
				params.add(new BasicNameValuePair("otherInformation", sp.getString("pref_mobile_resume_other_information", "")));
				params.add(new BasicNameValuePair("isCantonese", sp.getBoolean("pref_mobile_resume_cantonese", false) ? "Y" : "N"));
				params.add(new BasicNameValuePair("isEnglish", sp.getBoolean("pref_mobile_resume_english", false) ? "Y" : "N"));
				params.add(new BasicNameValuePair("isMandarin", sp.getBoolean("pref_mobile_resume_mandarin", false) ? "Y" : "N"));
				// isOther is "Y" only when the other language text is non-empty.
				params.add(new BasicNameValuePair("isOther", (!TextUtils.isEmpty(sp.getString("pref_mobile_resume_other", ""))) ? "Y" : "N"));
				params.add(new BasicNameValuePair("otherLanguage", sp.getString("pref_mobile_resume_other", "")));
				params.add(new BasicNameValuePair("employmentHist", mWorkHistory));
				params.add(new BasicNameValuePair("majorCourses", sp.getString("pref_mobile_resume_major_courses", "")));
				params.add(new BasicNameValuePair("isMonthly", sp.getBoolean("pref_mobile_resume_expected_salary_monthly", true)//
						? "Y" : "N"));
				params.add(new BasicNameValuePair("majorCoursesFromYear", sp.getInt("pref_mobile_resume_major_years_from", 0) + ""));
				params.add(new BasicNameValuePair("majorCoursesToYear", sp.getInt("pref_mobile_resume_major_years_to", 0) + ""));
			}

			// Part-time flavor sends "T", every other flavor "A".
			if (Flavor.isPartTime())
				params.add(new BasicNameValuePair("mobileOS", "T"));
			else
				params.add(new BasicNameValuePair("mobileOS", "A"));

			try {
				String resp = null;
				// The endpoint is chosen as in the validation step. Any exception returns null,
				// which onPostExecute turns into a toast.
				if (UserData.getMemberInfoJson() == null) {
					resp = HttpUtil.getInstance().syncPostString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_VISITOR_APPLY), NameValuePairListConverter.toMap(params));
				} else {
					resp = HttpUtil.getInstance().syncPostString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_MEMBER_APPLY), NameValuePairListConverter.toMap(params));
				}
				return resp;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String resp) {
			// The dialog is closed first. An empty or failed response then ends here with a
			// message to the user.
			pd.cancel();
			// Success is read from "IsValid" for visitors and from "IsSuccess" for members.
			if (TextUtils.isEmpty(resp)) {
				ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
				return;
			}
			try {
				JSONObject json = new JSONObject(resp);
				boolean success;
				if (UserData.getMemberInfoJson() == null) {
					success = json.getBoolean("IsValid");
				} else {
					success = json.getBoolean("IsSuccess");
					boolean hasLoggedin = json.getBoolean("HasLoggedIn");

					// If the server reports the member as not logged in, the stored email and
					// password are used to log in, and on success the whole task runs again.
					// Returning here shows no message for this attempt.
					if (!hasLoggedin) {
						try {
							JSONObject memberInfo = UserData.getMemberInfoJson();
							if (memberInfo != null) {
								String email = UserData.getMemberInfoJson().getString("EMAIL");
								String password = UserData.getMemberInfoJson().getString("kUserPwd");

								LoginFragment.Login(email, password, new LoginFragment.LoginedListener(JobApplicationActivity.this) {
									@Override
									public void onLogined(boolean successlogined) {
										if (!successlogined)
											return;
										new ApplyJobEmailTask().execute();
									}
								});
								return;
							}
						} catch (Exception e) {
							ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
							return;
						}
					}
				}

				// "Message" is read before the branch, so a missing key raises JSONException and
				// the toast below.
				String message = json.getString("Message");
				if (success) {
					// 保存申请记录
					saveApplyToDb(mJob);
					Intent intent = new Intent(getBaseContext(), BaseFragmentActivity.class);
					intent.putExtra("FRAGMENT_CLASS", RelatedJobsListFragment.class.getName());
					startActivity(intent);

					StringBuilder sb = new StringBuilder();
					for (Job job : mJob) {
						sb.append(job.getID());
						sb.append(",");
					}
					// 传递职位id
					intent.putExtra("jobs", sb.toString());
					setResult(RESULT_OK, intent);
					finish();
				} else {
					if (json.has("ErrorId")) {
						String errorId = json.getString("ErrorId");
						// Only ErrorId "11" offers a rename button that runs goToRename; every
						// other failure shows the server's Message.
						if (!TextUtils.isEmpty(errorId) && "11".equals(errorId)) {
							ConfirmAlertView view = new ConfirmAlertView(getActivity(), null);
							view.setConfirmTitle(R.string.rename);
							view.setConfirmListener(new ConfirmAlertView.AlertViewOnClickListener() {
								@Override
								public void alertViewOnClick() {
									goToRename();
								}
							});
							view.show(true);
							return;
						}
					}
					DialogUtil.createErrorOKDialog(JobApplicationActivity.this, getString(R.string.ATTENTION_PLEASE), message).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastHelper.MakeShortText(getString(R.string.cannot_get_data));
			}
		}
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			// Get the size of the file
			long length = file.length();

			// Create the byte array to hold the data
			byte[] bytes = new byte[(int) length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked, so it loops until the array is full or read
			// returns -1 at end of stream.
			while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}
			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file " + file.getName());
			}

			return bytes;
		} finally {
			// Close the input stream
			is.close();
		}
	}

	/**
	 * Sends only the name, size and type with IsValidating "Y", not the file content. If the
	 * request fails, an error message is shown. A reply reporting no login is handled as a
	 * re-login followed by a retry.
	 */
	private class CVUploadValidationTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		/**
		 * These fields all start false or null. requestFailed is set only when the request or
		 * parsing throws, and message then holds the generic text.
		 */
		boolean requestFailed;
		boolean hasLoggedIn;
		boolean isValid;
		String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), null, getString(R.string.Validating_the_File) + "...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_UPLOAD);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			// The picked file's name is sent both as filename and as docname.
			nameValuePairs.add(new BasicNameValuePair("filename", documentName));
			nameValuePairs.add(new BasicNameValuePair("docname", documentName));
			nameValuePairs.add(new BasicNameValuePair("filesize", Long.toString(documentSize)));
			nameValuePairs.add(new BasicNameValuePair("type", documentType));
			nameValuePairs.add(new BasicNameValuePair("IsValidating", "Y"));
			try {
				String ret = HttpUtil.getInstance().syncPostString(url, NameValuePairListConverter.toMap(nameValuePairs));
				// A response that is not a JSON object throws here and is counted as a failed
				// request.
				JSONObject json = (JSONObject) new JSONTokener(ret).nextValue();
				hasLoggedIn = json.getBoolean("HasLoggedIn");
				isValid = json.getBoolean("IsValid");
				message = json.getString("Message");
			} catch (Exception e) {
				GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
				requestFailed = true;
				message = getString(R.string.cannot_get_data);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			if (requestFailed) {
				MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
				return;
			}
			if (!hasLoggedIn) {
				// The retried task reads documentName, documentSize and documentType from the
				// activity again, so it sends whatever file was picked last.
				LoginFragment.reLogin(new LoginFragment.LoginedListener(JobApplicationActivity.this) {
					@Override
					public void onLogined(boolean logined) {
						if (logined) {
							new CVUploadValidationTask().execute();
						}
					}
				});
				return;
			}

			if (!isValid || !hasLoggedIn) {
				MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
			} else {
				// The upload starts only after the server has accepted the file's name, size and
				// type.
				new CVUploadTask().execute();
			}
		}
	}

	private class CVUploadTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		boolean hasLoggedIn;
		boolean isValid;
		String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), "", getString(R.string.Uploading) + "...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_UPLOAD);
			String fileBase64 = null;
			try {
				// If reading or encoding fails, it returns early with the failure message.
				// hasLoggedIn and isValid stay false, so onPostExecute shows that message.
				byte[] bytes = UriUtil.Companion.fileBtyes(getContext(), fileUri);
				fileBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
			} catch (Exception e1) {
				Log.e(TAG, e1.toString());
				message = getString(R.string.fail_to_upload);
				return null;
			}
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("filename", documentName));
			nameValuePairs.add(new BasicNameValuePair("docname", documentName));
			// The Base64 text is passed through SecurityEncodeHelper before sending, the same way
			// as visitor files in ApplyJobEmailTask.
			nameValuePairs.add(new BasicNameValuePair("file", SecurityEncodeHelper.EncodeString(fileBase64)));
			nameValuePairs.add(new BasicNameValuePair("type", documentType));
			nameValuePairs.add(new BasicNameValuePair("fileSize", Long.toString(documentSize)));
			try {
				String ret = HttpUtil.getInstance().syncPostString(url, NameValuePairListConverter.toMap(nameValuePairs));
				JSONObject json = (JSONObject) new JSONTokener(ret).nextValue();
				hasLoggedIn = json.getBoolean("HasLoggedIn");
				isValid = json.getBoolean("IsValid");
				message = json.getString("Message");
			} catch (Exception e) {
				GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
				e.printStackTrace();
				message = getString(R.string.fail_to_upload);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// Only a valid upload by a logged-in user goes on; the server's message is passed
			// along to be shown at the end.
			if (!isValid || !hasLoggedIn) {
				MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
			} else {
				new RefreshAttachmentListTask().execute(message);
			}
		}
	}

	private class RefreshAttachmentListTask extends AsyncTask<String, Void, Void> {
		boolean hasLoggedIn = false;
		boolean isSuccess = false;
		boolean isError = false;
		CoverLetterData clData = null;
		CvData cvData = null;
		String message = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((BaseActivity) getActivity()).showLoadView();
		}

		@Override
		protected Void doInBackground(String... arg0) {
			// No network work is done here: it only takes the upload message and uses the Success
			// string when that message is empty.
			if (arg0.length > 0) {
				message = arg0[0];
			}
			if (TextUtils.isEmpty(message)) {
				message = getString(R.string.Success);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			((BaseActivity) getActivity()).hideLoadView();
			if (isError) {
				ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
			} else {
				try {
					// Logs in again with the stored credentials, then refreshes the view for
					// documentType and shows the message. Without member info, nothing is
					// refreshed or shown.
					if (UserData.getMemberInfoJson() != null) {
						String email = UserData.getMemberInfoJson().getString("EMAIL");
						String password = UserData.getMemberInfoJson().getString("kUserPwd");

						LoginFragment.Login(email, password, new LoginFragment.LoginedListener(JobApplicationActivity.this) {
							@Override
							public void onLogined(boolean logined) {
								if (!logined) {
									return;
								}
								if (isResume()) {
									resumeView.refreshViews();
								} else if (isCoverLetter()) {
									coverLetterView.refreshViews();
								}
								MessageBox.ShowMsgDialog(getActivity(), getString(R.string.DONE), message);
							}
						});
					}
				} catch (JSONException e) {
					isError = true;
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * True only for "R"; a null documentType makes both isResume and isCoverLetter false.
	 */
	private boolean isResume() {
		if ("R".equals(documentType)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only for "L", set by the cover letter upload click.
	 */
	private boolean isCoverLetter() {
		if ("L".equals(documentType)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gives inner classes the activity as a Context without spelling out the outer-class
	 * reference.
	 */
	private Context getActivity() {
		return JobApplicationActivity.this;
	}

}

/*
 * A titled chooser for a resume or cover letter: a button toggles a list of rows, and a preview
 * row can download the chosen document and open it. Rows in the list are looked up by integer tag;
 * the selected one is found through selectedId. The download task builds its request from
 * attachmentId and documentType, reads a JSON reply, writes the decoded file to the temp folder
 * named from attachmentId and fileExt, then hands it to another app. In WhenEdited mode the title
 * follows whether the button has text.
 */
package com.solnevan.android.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cbo.util.SecurityEncodeHelper;
import cbo.util.SessionHelper;
import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.policy.FilePolicy;
import com.solnevan.android.utils.AppLauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class TitleRCView extends TitleView implements View.OnClickListener {

	/**
	 * Tag placed on the upload row so tag lookups can tell it from rows tagged with an id.
	 */
	protected static final int kUploadTag = -2457;

	protected Button button;

	protected View previewLayout;

	protected int attachmentId;

	protected String fileExt;

	protected String documentType;

	protected String documentName;

	protected boolean dropbox;

	protected LinearLayout extendedView;

	protected View uploadView;

	protected OnClickListener uploadOnClickListener;

	protected ImageView arrow;

	/**
	 * Tag of the selected row; 0 after clear.
	 */
	protected int selectedId = 0;

	public TitleRCView(Context context) {
		this(context, null);
	}

	public TitleRCView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleRCView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(
				R.layout.extended_resume_coverletter, getContainerLayout());
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);

		previewLayout = findViewById(R.id.preview_layout);
		findViewById(R.id.preview).setOnClickListener(this);

		extendedView = (LinearLayout) findViewById(R.id.extendedView);

		arrow = (ImageView) findViewById(R.id.arrow);

		setTitleMode(getTitleMode());

		initAttrs(attrs);
	}

	private void initAttrs(AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		TypedArray typedArray =
				getContext()
						.obtainStyledAttributes(attrs, R.styleable.TitleRCView);
		// Styleable indexes 0 and 1 map to hint and text; recycle must follow once the values are
		// read.
		button.setHint(typedArray.getString(0));
		button.setText(typedArray.getString(1));
		typedArray.recycle();

	}

	/**
	 * The label comes from documentType: "R" picks the resume text, "L" the cover-letter text,
	 * anything else leaves it null.
	 */
	protected void addUploadView() {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.upload_item, null);
		String string = null;

		if (isResume()) {
			string = getContext().getString(R.string.upload_resume);
		} else if (isCoverLetter()) {
			string = getContext().getString(R.string.upload_cover_letter);
		}
		((TextView) view.findViewById(R.id.title_textView)).setText(string);
		view.setTag(kUploadTag);
		extendedView.addView(view);
		uploadView = view;
		// The listener is applied here if already set, and setUploadOnClickListener applies it if
		// the row comes later, so either call order works.
		if (uploadOnClickListener != null) {
			view.setOnClickListener(uploadOnClickListener);
		}
	}

	protected void addUploadView(String string) {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.upload_item, null);
		((TextView) view.findViewById(R.id.title_textView)).setText(string);
		view.setTag(kUploadTag);
		extendedView.addView(view);
		uploadView = view;
		if (uploadOnClickListener != null) {
			view.setOnClickListener(uploadOnClickListener);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button:
			// Toggles the list, with the arrow's selected state following it.
			if (extendedView.getVisibility() == View.GONE) {
				extendedView.setVisibility(View.VISIBLE);
				arrow.setSelected(true);
			} else {
				extendedView.setVisibility(View.GONE);
				arrow.setSelected(false);
			}
			break;
		case R.id.preview:
			previewOnClick();
			// Clears any error after the preview hook runs.
			clearError();
			break;
		default:
			break;
		}
	}

	/**
	 * Empty here; being protected, subclasses can override it to act on a preview tap.
	 */
	protected void previewOnClick() {

	}

	public void clear() {
		// Runs while selectedId still holds the old tag, since clearSelected finds the row by it.
		clearSelected();
		// In WhenEdited mode the null text also fires the watcher, which hides the title.
		button.setText(null);
		selectedId = 0;
		previewLayout.setVisibility(View.GONE);
	}

	private TextWatcher textWatcher;

	@Override
	public void setTitleMode(TitleMode titleMode) {
		super.setTitleMode(titleMode);
		if (titleMode == TitleMode.WhenEdited) {
			if (textWatcher == null) {
				textWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Unlike the phone field, every change reacts: any empty text hides the
						// title and any other text shows it.
						if (TextUtils.isEmpty(s)) {
							hideTitle(true);
						} else {
							showTitle(true);
						}
					}
				};
			}
			button.addTextChangedListener(textWatcher);
		} else {
			button.removeTextChangedListener(textWatcher);
		}
	}

	protected View findViewInExtendedViewByTag(int tag) {
		// Starts at index 1, so the first child of extendedView is never matched.
		for (int i = 1; i < extendedView.getChildCount(); i++) {
			View view = extendedView.getChildAt(i);
			if (tag == (Integer) view.getTag()) {
				return view;
			}
		}
		return null;
	}

	protected void clearSelected() {
		View child = findViewInExtendedViewByTag(selectedId);
		if (child != null) {
			child.setSelected(false);
		}

	}

	protected class CVDownloadTask extends AsyncTask<Void, Integer, Void> {
		ProgressDialog pd;

		String cvBytes;
		boolean hasLoggedIn;
		boolean isDownloaded;
		String message;

		double downloaded;
		double fileSize;

		InputStream stream;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before the background work, so the dialog is up before the
			// request starts.
			pd = new ProgressDialog(getContext());
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getContext().getString(R.string.Downloading) + "...");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The request names the document by attachmentId and documentType, e.g. id 42 and type
			// "R" append "&id=42&type=R".
			String url =
					AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_DOWNLOAD) + "&id="
							+ Integer.toString(attachmentId) + "&type="
							+ documentType;

			URL jsonUrl;
			try {
				jsonUrl = new URL(url);
				URLConnection conn = jsonUrl.openConnection();
				conn.setDoOutput(true);
				// Sends the session id so the server can see who is logged in; the reply reports
				// this in HasLoggedIn.
				conn.setRequestProperty("Cookie", SessionHelper.GetSessionId());
				// Asks for an uncompressed body so the bytes read match the content length used
				// for progress.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.connect();
				fileSize = conn.getContentLength();
				stream = conn.getInputStream();
				char[] buffer = new char[1024];
				Writer writer = new StringWriter();

				int n = 0;

				Reader reader = null;
				reader = new BufferedReader(new InputStreamReader(stream,
						"UTF-8"));
				while (-1 != (n = reader.read(buffer))) {
					writer.write(buffer, 0, n);
					downloaded += n;
					// Percent is amount read over content length, e.g. 512 of 2048 gives 25.
					publishProgress((int) (downloaded / fileSize * 100.0f));
				}
				publishProgress(100);
				stream.close();
				String jsonRaw = writer.toString();
				JSONObject jsonObject =
						(JSONObject) new JSONTokener(jsonRaw).nextValue();
				// Any exception from here up leaves the flags false and cvBytes null, which
				// onPostExecute reports as cannot_process.
				hasLoggedIn = jsonObject.getBoolean("HasLoggedIn");
				isDownloaded = jsonObject.getBoolean("IsValid");
				message = jsonObject.getString("Message");
				// The CV field is passed through SecurityEncodeHelper.DecodeString, and its result
				// is Base64-decoded later on the UI thread.
				cvBytes =
						SecurityEncodeHelper.DecodeString(jsonObject
								.getString("CV"));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pd.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			// All three must hold; otherwise nothing is written and the cannot_process toast is
			// shown.
			if (isDownloaded && hasLoggedIn && cvBytes != null) {
				byte[] b = Base64.decode(cvBytes, Base64.DEFAULT);
				// E.g. attachmentId 42 with fileExt ".pdf" gives TEMP_DIR + "/42.pdf".
				String fileName =
						FilePolicy.TEMP_DIR + "/" + Integer.toString(attachmentId)
								+ fileExt;
				FileOutputStream fileStream = null;
				try {
					fileStream = new FileOutputStream(fileName);
					fileStream.write(b);
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					ToastHelper.MakeShortText(getContext().getString(
							R.string.cannot_process));
					// A failed write stops here, so no app is asked to open an incomplete file.
					return;
				} finally {
					if (fileStream != null) {
						try {
							fileStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				File file = new File(fileName);
				try {
					// Throws ActivityNotFoundException when no installed app handles the file,
					// shown as a toast.
					AppLauncher.openFile(getContext(), file);
				} catch (ActivityNotFoundException e) {
					ToastHelper
							.MakeShortText(getContext()
									.getString(
											R.string.Error_Cannot_find_app_to_open_this_file));
				}
			} else {
				ToastHelper.MakeShortText(getContext().getString(
						R.string.cannot_process));
			}
		}
	}

	public static String getMimeType(String url) {
		String type = null;
		// Returns null when the URL has no extension or the extension has no known MIME type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	public Button getButton() {
		return button;
	}

	public void setUploadOnClickListener(OnClickListener uploadOnClickListener) {
		this.uploadOnClickListener = uploadOnClickListener;
		if (uploadView != null) {
			uploadView.setOnClickListener(uploadOnClickListener);
		}
	}

	public OnClickListener getUploadOnClickListener() {
		return uploadOnClickListener;
	}

	private boolean isResume() {
		// Calling equals on the literal makes a null documentType return false.
		if ("R".equals(documentType)) {
			return true;
		}
		return false;
	}

	private boolean isCoverLetter() {
		if ("L".equals(documentType)) {
			return true;
		}
		return false;
	}
}

/*
 * Shows a user's resumes as a swipe-menu list and lets the user select, preview, rename, delete
 * and upload them. Members are backed by the server and visitors by local storage. setupMemberUI
 * or setupVisitorUI builds row views into resumeList, and ResumeAdapter serves those same views,
 * so each rebuild is followed by setting a new adapter. An upload goes from UploadSelectorActivity
 * to onActivityResult, which checks the file and then either runs CVUploadValidationTask,
 * CVUploadTask and RefreshAttachmentListTask in turn or saves the file locally. The AsyncTasks
 * read their inputs from fragment fields such as attachmentId, fileExt, cvname, documentName,
 * documentSize and fileUri, which callers set before execute, and the server tasks write the
 * shared message field that later dialogs show.
 */
package com.solnevan.android.activity.resume;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cbo.gui.MessageBox;
import cbo.util.DateUtil;
import cbo.util.SecurityEncodeHelper;
import cbo.util.SessionHelper;
import cbo.util.ToastHelper;

import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.CoverLetter.UploadSelectorActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.activity.member.LoginFragment.LoginedListener;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Constant;
import com.solnevan.android.common.DB;
import com.solnevan.android.data.LocalUploadResumeData;
import com.solnevan.android.data.UserData;
import com.solnevan.android.data.VisitorData;
import com.solnevan.android.model.member.Attachment;
import com.solnevan.android.model.member.CoverLetterData;
import com.solnevan.android.model.member.CvData;
import com.solnevan.android.model.member.CvSelectionPreferenceData;
import com.solnevan.android.model.resume.ResumeAttachment;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.policy.FilePolicy;
import com.solnevan.android.policy.SharePreferencePolicy;
import com.solnevan.android.utils.AppLauncher;
import com.solnevan.android.utils.FileUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.PermissionUtil;
import com.solnevan.android.utils.StringUtil;
import com.solnevan.android.utils.UnitConverter;
import com.solnevan.android.utils.UriUtil;
import com.solnevan.android.utils.view.SwipeMenu;
import com.solnevan.android.utils.view.SwipeMenuCreator;
import com.solnevan.android.utils.view.SwipeMenuItem;
import com.solnevan.android.utils.view.SwipeMenuListView;
import com.solnevan.android.view.alert.AlertView;
import com.solnevan.android.view.alert.ConfirmAlertView;
import com.solnevan.android.view.alert.EditTextAlertView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyResumeFragment extends BaseFragment implements OnClickListener {
    private final static String TAG = "MyResumeFragment";

    /**
     * Row kinds stored with View.setTag on each list row. The click handlers switch on them, and
     * ResumeAdapter returns them as both item id and view type. The swipe menu creator gives
     * rename and delete actions only to kinds 3 and 4 (server attachment and local upload).
     */
    private final static int TAG_ONLINE_RESUME = 1, TAG_MOBILE_RESUME = 2, TAG_ATTACHMENT = 3, TAG_LOCAL_ATTACHMENT = 4;

    private MenuItem menuEdit;
    /**
     * True while the edit mode set by openEditMode is on. The tick-row cases in onClick return
     * early while it is set, so taps cannot change the selection during editing.
     */
    private boolean isEdit = false;

    private SharedPreferences sp;

    /**
     * Filled by initData from the local database and replaced by an empty list when the query
     * throws or returns null, so it is not null after onActivityCreated.
     */
    private List<ResumeAttachment> attachments; // attachment from db
    LayoutInflater inflater;
    /**
     * Tick images and rows of the fixed layout. onClick and dataBindAttachment use a tick's alpha
     * as its selection state, with 1 meaning selected and 0 not selected.
     */
    View onlineResumeTick, mobileResumeTick, uploadResumeTick, uploadResumeDeleteView, bottomLayout;
    /**
     * Titles and dates of the fixed online and mobile rows, recoloured blue or grey with the
     * selection. mobileResumeLastUpdateTv is later repointed by getMobileResumeItemView to the
     * mobile list row's subtitle.
     */
    TextView onlineResumeTitleTv, mobileResumeTitleTv, mobileResumeLastUpdateTv, onlineResumeUpdatedDateTv;
    LinearLayout uploadedResumeContainer;

    /**
     * Id of the server attachment the next download, rename or delete task acts on. The click and
     * menu handlers set it just before execute, and a task that re-runs itself after re-login
     * reuses it as is.
     */
    int attachmentId;

    /**
     * documentType is sent as the type parameter of every server request here. message is shared
     * by the tasks: each server task writes the server's Message or a fallback string in the
     * background, and onPostExecute or the refresh task shows it.
     */
    String documentType = "R", message; // R: Resume
    /**
     * Request code that onUploadClick passes for the system file chooser.
     */
    final int ACTIVITY_CHOOSE_FILE = 1;
    /**
     * Request code for UploadSelectorActivity; onActivityResult handles only results carrying this
     * code.
     */
    private static final int REQUEST_CODE_UPLOAD_SELECTOR = 16;
    /**
     * Size of the picked file as reported by UriUtil. If parsing fails it keeps its previous
     * value. It is sent as filesize to the validation request and as fileSize to the upload
     * request.
     */
    long documentSize;
    /**
     * fileExt is the extension of the attachment being downloaded and is appended to its temp file
     * name. cvname is the full new name, base plus suffix, that CVRenameTask sends.
     */
    String fileExt, cvname;

    /**
     * initFinished is set at the end of setupMemberUI. isDownloaded holds the IsValid answer of
     * the last download and decides whether its file is written. dropbox is cleared before each
     * download shown here starts.
     */
    boolean initFinished, isDownloaded, dropbox;
    /**
     * Content Uri of the picked file. It is kept in a field because CVUploadTask reads the file's
     * bytes from it later, on its background thread.
     */
    private Uri fileUri;
    private SwipeMenuListView swipeMenuListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent container, so no parent supplies layout parameters for the root.
        return inflater.inflate(R.layout.my_resume, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Loads the stored attachments before any UI work.
        initData();

        // Must be assigned before setupMemberUI or setupVisitorUI below, because
        // getMobileResumeItemView reads pref_mobile_resume_last_update_date from it.
        sp = SharePreferencePolicy.getDefaultSharedPreferences();
        // The arrow areas of the online and mobile rows open their screens instead of toggling the
        // selection.
        findViewById(R.id.onlineResume_arrow_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                goToOnlineResumePreviewActivity();
            }
        });
        findViewById(R.id.mobileResume_arrow_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                goToMobileResume();
            }
        });
        findViewById(R.id.myResume_uploadBtn).setOnClickListener(this);

        // System inflater kept in the inflater field; the list rows themselves are built with
        // LayoutInflater.from in getResumeListItemView.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        uploadedResumeContainer = (LinearLayout) findViewById(R.id.myResume_uploadedResumeContainer);
        onlineResumeTitleTv = (TextView) findViewById(R.id.myResume_onlineResume_title);
        onlineResumeUpdatedDateTv = (TextView) findViewById(R.id.myResume_onlineResume_lastUpdateTv);
        mobileResumeTitleTv = (TextView) findViewById(R.id.myResume_mobileResume_title);
        mobileResumeLastUpdateTv = (TextView) findViewById(R.id.myResume_mobileResume_lastUpdateTv);

        onlineResumeTick = findViewById(R.id.myResume_onlineResumeTickImageView);
        mobileResumeTick = findViewById(R.id.myResume_mobileResumeTickImageView);
        uploadResumeTick = findViewById(R.id.myResume_uploadResumeTickImageView);

        // Row taps are routed to onClick and told apart there by view id.
        findViewById(R.id.myResume_onlineResumeRow).setOnClickListener(this);
        findViewById(R.id.myResume_mobileResumeRow).setOnClickListener(this);
        findViewById(R.id.myResume_uploadResumeRow).setOnClickListener(this);
        findViewById(R.id.uploadResume_arrow_layout).setOnClickListener(this);

        uploadResumeDeleteView = findViewById(R.id.myResume_uploadResumeDeleteImageView);

        bottomLayout = findViewById(R.id.myResume_button);

        // Member info JSON being present means a logged-in member, who gets online, mobile and
        // server attachment rows. Otherwise the visitor list of mobile and local upload rows is
        // built.
        if (UserData.getMemberInfoJson() != null) {
            setupMemberUI();
        } else {
            setupVisitorUI();
        }

        // Runs after the rows are built, so the adapter it sets shows them at once.
        initSwipeMenuListView();
    }

    /**
     * Configures the list with a menu creator keyed on row kind, a swipe-menu handler for rename
     * and delete, a row click handler that opens each kind, and the first ResumeAdapter.
     */
    private void initSwipeMenuListView() {
        swipeMenuListView = (SwipeMenuListView) findViewById(R.id.swipeMenuListView);
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // The view type comes from ResumeAdapter.getItemViewType, which is the row's tag,
                // so online and mobile rows get no swipe menu. Rename is added first and delete
                // second, which is why the click handler below treats index 0 as rename and 1 as
                // delete.
                int viewType = menu.getViewType();
                if (viewType == TAG_ATTACHMENT || viewType == TAG_LOCAL_ATTACHMENT) {
                    // create "rename" item
                    SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
                    // set item background
                    openItem.setBackground(R.color.joblisting_share);
                    // set item width
                    openItem.setWidth(UnitConverter.dp2px(getActivity(), 50));
                    // set item title
                    openItem.setTitle(R.string.rename);
                    // set item title fontsize
                    openItem.setTitleSize(8);
                    // set item title font color
                    openItem.setTitleColor(Color.WHITE);
                    // set a icon
                    openItem.setIcon(R.drawable.icon_edit);
                    // add to menu
                    menu.addMenuItem(openItem);

                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                    // set item background
                    deleteItem.setBackground(R.color.joblisting_batch);
                    // set item width
                    deleteItem.setWidth(UnitConverter.dp2px(getActivity(), 50));
                    // set item title
                    deleteItem.setTitle(R.string.delete);
                    // set item title fontsize
                    deleteItem.setTitleSize(8);
                    // set item title font color
                    deleteItem.setTitleColor(Color.WHITE);
                    deleteItem.setIcon(R.drawable.icon_delete_garbage);
                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            }
        };
        swipeMenuListView.setMenuCreator(creator);
        swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes resumeList directly, because the adapter serves those views in
                // the same order.
                final View view = resumeList.get(position);
                switch (index) {
                    case 0:
                        TextView titleTextView = (TextView) view.findViewById(R.id.title_textView);
                        CharSequence nameWithSuffix = titleTextView.getText();
                        // The title is split so the user edits only the base name, and the suffix
                        // is added back on confirm. For example, a base name edited to mycv with
                        // suffix pdf becomes cvname mycv.pdf.
                        final String nameWithNoSuffix = StringUtil.getNameWithNoSuffix(nameWithSuffix.toString());
                        final String subffix = StringUtil.getSuffix(nameWithSuffix.toString());

                        final EditTextAlertView alertView = new EditTextAlertView(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView());
                        alertView.setTitleAndContent(R.string.rename, 0);
                        alertView.getEditText().setHint(R.string.new_name);
                        alertView.getEditText().setText(nameWithNoSuffix);
                        alertView.setConfirmListener(new ConfirmAlertView.AlertViewOnClickListener() {
                            @Override
                            public void alertViewOnClick() {
                                String name = alertView.getEditText().getText().toString();
                                // An unchanged or blank name does nothing. A base name over 30
                                // characters is refused, which is the same limit onActivityResult
                                // applies to picked files, with the suffix not counted.
                                if (!nameWithNoSuffix.equals(name)) {
                                    if (name != null && !TextUtils.isEmpty(name.trim())) {
                                        if (name.length() > 30) {
                                            new AlertView(getActivity(), null).setTitleAndContent(0, R.string.file_name_exceeds).show(true);
                                        } else {
                                            GoogleAnalyticsUtil.SendEvent(getString(R.string.MemberResumeActivity), "Rename-Resume");

                                            // Only the two attachment kinds reach here, since only
                                            // they get this menu.
                                            switch ((int) view.getTag()){
                                                case TAG_ATTACHMENT:
                                                    Attachment tagAttachment = (Attachment) view.getTag(R.id.tag_attachment);
                                                    attachmentId = tagAttachment.getId();
                                                    cvname = name + "." + subffix;
                                                    // CVRenameTask reads attachmentId and cvname from
                                                    // the fragment, so both are set first.
                                                    new CVRenameTask().execute();
                                                    break;
                                                case TAG_LOCAL_ATTACHMENT:
                                                    // A local upload is renamed on the device with no
                                                    // server call. The visitor rows are rebuilt, a fresh
                                                    // adapter is shown, and RESULT_OK is set on the host
                                                    // activity.
                                                    LocalUploadResumeData.getLocalUploadResumeData(getActivity()).renameUploadResume(name);
                                                    setupVisitorUI();
                                                    swipeMenuListView.setAdapter(new ResumeAdapter());
                                                    getActivity().setResult(Activity.RESULT_OK);
                                                    break;
                                            }

                                        }
                                    }

                                }
                            }
                        });
                        alertView.show(true);
                        break;
                    case 1:
                        // The delete itself runs only from this dialog's confirm listener.
                        final ConfirmAlertView confirmAlertView = new ConfirmAlertView(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView());
                        confirmAlertView.setTitleAndContent(R.string.delete, R.string.confirmToDelete);
                        confirmAlertView.setConfirmListener(new ConfirmAlertView.AlertViewOnClickListener() {
                            @Override
                            public void alertViewOnClick() {

                                switch ((int) view.getTag()){
                                    case TAG_ATTACHMENT:
                                        Attachment tagAttachment = (Attachment) view.getTag(R.id.tag_attachment);
                                        attachmentId = tagAttachment.getId();
                                        // CVDeleteTask deletes on the server by attachmentId and
                                        // then refreshes the list.
                                        new CVDeleteTask().execute();
                                        break;
                                    case TAG_LOCAL_ATTACHMENT:
                                        // The local upload is removed, and if the visitor had it
                                        // selected the selection falls back to ID_NONE. The rows
                                        // are then rebuilt without it.
                                        LocalUploadResumeData.getLocalUploadResumeData(getActivity()).removeUploadResume();
                                        VisitorData visitorData = VisitorData.getVisitorData(getActivity());
                                        if (visitorData.getResumeSelectionId() == Constant.K_RESUME.ID_LOCAL_UPLOAD_RESUME)
                                            visitorData.setResumeSelectionId(Constant.K_RESUME.ID_NONE);
                                        setupVisitorUI();
                                        swipeMenuListView.setAdapter(new ResumeAdapter());
                                        break;
                                }

                            }
                        });
                        confirmAlertView.show(true);
                        break;
                }
                return false;
            }
        });

        swipeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                         // getItemAtPosition returns the row view itself,
                                                         // because ResumeAdapter.getItem returns the stored
                                                         // views, so the row kind is read from its tag.
                                                         View itemView = (View) parent.getItemAtPosition(position);

                                                         int tag = (int) itemView.getTag();

                                                         switch (tag) {
                                                             case TAG_ONLINE_RESUME:
                                                                 goToOnlineResumePreviewActivity();
                                                                 break;
                                                             case TAG_MOBILE_RESUME:
                                                                 goToMobileResume();
                                                                 break;
                                                             case TAG_ATTACHMENT:
                                                                 // CVDownloadTask reads attachmentId and fileExt
                                                                 // itself, so they are set before execute. The
                                                                 // downloaded file is then opened with an external
                                                                 // app.
                                                                 Attachment attachment = (Attachment) itemView.getTag(R.id.tag_attachment);
                                                                 attachmentId = attachment.getId();
                                                                 fileExt = attachment.getDocExt();
                                                                 dropbox = false;
                                                                 new CVDownloadTask().execute();
                                                                 break;
                                                             case TAG_LOCAL_ATTACHMENT:
                                                                 // The local upload is copied to a temp file and
                                                                 // opened from there.
                                                                 previewUploadResume();
                                                                 break;
                                                         }

                                                     }
                                                 }
        );

        swipeMenuListView.setAdapter(new ResumeAdapter());
    }

    /**
     * Row views in display order. ResumeAdapter returns these exact views and ignores convertView,
     * so each row keeps its own checkbox state. Every rebuild clears and refills this list and is
     * followed by setting a new adapter.
     */
    private List<View> resumeList = new ArrayList<>();

    /**
     * Visitor rows are the mobile resume first, then the local upload if one exists. Checkbox
     * state comes from the visitor's stored selection id.
     */
    private void setupVisitorUI() {
        resumeList.clear();
        View itemView;
        itemView = getMobileResumeItemView();
        itemView.findViewById(R.id.default_checkBox_bg).setSelected(VisitorData.getVisitorData(getActivity()).getResumeSelectionId() == Constant.K_RESUME.ID_MOBILE_RESUME);
        resumeList.add(itemView);
        setupUploadResume();
    }

    /**
     * Adds a row for the upload stored on the device, or nothing when there is none.
     */
    private void setupUploadResume() {
        LocalUploadResumeData uploadResumeData = LocalUploadResumeData.getLocalUploadResumeData(getActivity());
        if (uploadResumeData.hasLocalUploadResume()) {

            View itemView = getResumeListItemView();
            itemView.setTag(TAG_LOCAL_ATTACHMENT);

            ((TextView) itemView.findViewById(R.id.title_textView)).setText(uploadResumeData.getName());
            // The subtitle is set only when the formatted date is not empty; otherwise it stays as
            // laid out.
            String lastUpdateDate = DateUtil.dateToString(getString(R.string.date_format), uploadResumeData.getLastUpdateDate());
            if(!TextUtils.isEmpty(lastUpdateDate)){
                ((TextView) itemView.findViewById(R.id.subTitle_textView)).setText("(" + getString(R.string.Last_Update) + " : " + lastUpdateDate + ")");
            }

            itemView.findViewById(R.id.default_checkBox_bg).setSelected(VisitorData.getVisitorData(getActivity()).getResumeSelectionId() == Constant.K_RESUME.ID_LOCAL_UPLOAD_RESUME);
            resumeList.add(itemView);
        }

    }

    /**
     * Toggles edit mode. For visitors it swaps the fixed upload row's tick for its delete icon,
     * and for members it switches every attachment view into or out of delete mode. In both cases
     * the bottom upload area is hidden while editing and the menu title changes.
     */
    private void openEditMode(boolean open) {
        JSONObject memberJsonObject = UserData.getMemberInfoJson();
        if(memberJsonObject == null) {
            uploadResumeDeleteView.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
            uploadResumeTick.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        } else {
            for (int i = 0; i < uploadedResumeContainer.getChildCount(); i++) {
                AttachmentView attachmentView = (AttachmentView) uploadedResumeContainer.getChildAt(i);
                attachmentView.enableDeleteMode(open);
            }
            onlineResumeTick.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        }

        mobileResumeTick.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        menuEdit.setTitle(open ? R.string.DONE : R.string.Edit);

        bottomLayout.setVisibility(open ? View.GONE : View.VISIBLE);
        isEdit = open;
    }

    /**
     * Reads every stored ResumeAttachment. A database error is printed and leaves the field unset,
     * and the null check after it then supplies an empty list.
     */
    private void initData() {
        try {
            attachments = DB.getDb().findAll(ResumeAttachment.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (attachments == null) {
            attachments = new ArrayList<>();
        }

    }

    /**
     * Opens MobileResumeActivity; onResume refreshes the mobile date text when the user comes
     * back.
     */
    private void goToMobileResume() {

        Intent mobileResumeIntent = new Intent(getActivity(), MobileResumeActivity.class);
        getActivity().startActivity(mobileResumeIntent);
    }

    /**
     * Opens the preview screen with extras that mark it as the online CV shown from the member
     * flow.
     */
    private void goToOnlineResumePreviewActivity() {
        Intent intent = new Intent(getActivity(), CoverLetterPreviewActivity.class);
        intent.putExtra("isFromMemberApply", true);
        intent.putExtra("isOnlineCv", true);
        getActivity().startActivity(intent);
    }

    /**
     * Member rows are the online resume, the mobile resume, then one row per server attachment,
     * with checkboxes restored from the stored CV selection preference.
     */
    private void setupMemberUI() {
        CvSelectionPreferenceData cvSelectionPreferenceData = UserData.getCvSelectionPreference();
        resumeList.clear();
        View itemView;
        //---------------online listItem------------------------------------------------------------

        itemView = getResumeListItemView();
        itemView.setTag(TAG_ONLINE_RESUME);
        ((TextView) itemView.findViewById(R.id.title_textView)).setText(R.string.Your_Online_Resume);
        // The online and mobile rows hide the more-action icon, since they get no swipe menu.
        itemView.findViewById(R.id.jobList_moreaction).setVisibility(View.INVISIBLE);
        itemView.findViewById(R.id.default_checkBox_bg).setSelected(cvSelectionPreferenceData.isOnlineCv());
        // The date suffix is added only when the server gave an online CV update date.
        if (!TextUtils.isEmpty(UserData.getCvData().getOnlineCvUpdatedDate()))
            ((TextView) itemView.findViewById(R.id.subTitle_textView)).setText("(" + getString(R.string.Last_Update) + ": " + UserData.getCvData().getOnlineCvUpdatedDate() + ")");
        resumeList.add(itemView);
        //---------------mobile listItem------------------------------------------------------------

        itemView = getMobileResumeItemView();
        itemView.findViewById(R.id.default_checkBox_bg).setSelected(cvSelectionPreferenceData.isMobileResume());
        resumeList.add(itemView);

        //-----------------resume upload------------------------------------------------------------

        if (UserData.getCvData() != null) {
            Attachment[] attachments = UserData.getCvData().getAttachment();

            // Only the attachment whose id equals the stored selected id is checked. The click
            // handlers store 0 when no upload is chosen.
            int selectedUploadCvId = cvSelectionPreferenceData.getSelectedUploadCvId();
            for (int i = 0; i < attachments.length; i++) {
                final Attachment attachment = attachments[i];
                itemView = getResumeListItemView();
                itemView.setTag(TAG_ATTACHMENT);
                // The Attachment is kept on the row under tag_attachment, so the menu and click
                // handlers can read its id and extension.
                itemView.setTag(R.id.tag_attachment, attachment);
                if (attachment.getId() == selectedUploadCvId)
                    itemView.findViewById(R.id.default_checkBox_bg).setSelected(true);

                ((TextView) itemView.findViewById(R.id.title_textView)).setText(attachment.getDocName());
                ((TextView) itemView.findViewById(R.id.subTitle_textView)).setText("(" + getString(R.string.Last_Update) + ": " + attachment.getUpdatedDate() + ")");
                resumeList.add(itemView);
            }
        }
        //--------------------------------------------------------------------------------------------

        initFinished = true;
    }

    /**
     * Builds the mobile resume row and repoints mobileResumeLastUpdateTv at its subtitle, so
     * onResume later updates the row that is actually in the list. With no stored date the
     * subtitle reads not_yet_create.
     */
    private View getMobileResumeItemView() {
        View itemView = getResumeListItemView();
        itemView.setTag(TAG_MOBILE_RESUME);
        ((TextView) itemView.findViewById(R.id.title_textView)).setText(R.string.mobile_resume);
        itemView.findViewById(R.id.jobList_moreaction).setVisibility(View.INVISIBLE);
        mobileResumeLastUpdateTv = (TextView) itemView.findViewById(R.id.subTitle_textView);
        String lastUpdateDate = sp.getString("pref_mobile_resume_last_update_date", "");
        mobileResumeLastUpdateTv.setText(TextUtils.isEmpty(lastUpdateDate) ? getString(R.string.not_yet_create) : getString(R.string.Last_Update) + " : " + lastUpdateDate);
        return itemView;
    }

    /**
     * Inflates a row whose checkbox acts as a single choice across the list. Checking it unchecks
     * every other row, and the new state is saved according to the row's tag.
     */
    private View getResumeListItemView() {
        final View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.my_resume_list_item, null);
        itemView.findViewById(R.id.default_checkBox_bg).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean selected = v.isSelected();
                // The state is the checkbox's selected flag, inverted on each tap. For example, a
                // member tapping the unchecked mobile row stores (false, true, false, 0), and
                // tapping it again stores (false, false, false, 0).
                selected = !selected;
                if (selected) {
                    clearCheckedExceptView(itemView);
                }

                v.setSelected(selected);

                int tag = (int) itemView.getTag();
                switch (tag) {
                    case TAG_MOBILE_RESUME:
                        // The mobile row appears in both lists, so the store depends on login
                        // state: members save a CV preference and visitors save a selection id.
                        if (UserData.isLogined()) {
                            UserData.getCvSelectionPreference().saveResumePreference(false, selected, false, 0);
                        } else {
                            VisitorData.getVisitorData(getActivity()).setResumeSelectionId(selected ? Constant.K_RESUME.ID_MOBILE_RESUME : Constant.K_RESUME.ID_NONE);
                        }

                        break;
                    case TAG_ONLINE_RESUME:
                        UserData.getCvSelectionPreference().saveResumePreference(selected, false, false, 0);
                        break;
                    case TAG_ATTACHMENT:
                        Attachment tagAttachment = (Attachment) itemView.getTag(R.id.tag_attachment);
                        // Unchecking an attachment stores id 0, so no upload stays selected.
                        UserData.getCvSelectionPreference().saveResumePreference(false, false, selected, selected ? tagAttachment.getId() : 0);
                        break;
                    case TAG_LOCAL_ATTACHMENT:
                        VisitorData.getVisitorData(getActivity()).setResumeSelectionId(selected ? Constant.K_RESUME.ID_LOCAL_UPLOAD_RESUME : Constant.K_RESUME.ID_NONE);
                        break;

                }
            }
        });
        return itemView;
    }

    /**
     * Unchecks every row of resumeList except the given one, compared by reference.
     */
    private void clearCheckedExceptView(View exceptExpt) {
        for (View resumeView : resumeList) {
            if (exceptExpt != resumeView)
                resumeView.findViewById(R.id.default_checkBox_bg).setSelected(false);
        }
    }

    /**
     * Refreshes the mobile resume date each time the screen resumes, for example after editing in
     * MobileResumeActivity. It writes through whichever view mobileResumeLastUpdateTv points to.
     */
    @Override
    public void onResume() {

        super.onResume();

        GoogleAnalyticsUtil.SendScreenView(getString(R.string.MemberResumeActivity), getActivity());

        String lastUpdateDate = sp.getString("pref_mobile_resume_last_update_date", "");
        if (TextUtils.isEmpty(lastUpdateDate)) {
            mobileResumeLastUpdateTv.setText(R.string.not_yet_create);
        } else {
            mobileResumeLastUpdateTv.setText(getString(R.string.Last_Update) + " : " + lastUpdateDate);
        }
    }

    /**
     * Rebuilds a container with one AttachmentView per attachment. Existing children are removed
     * first, the edit menu is shown only for a non-empty array, and a null array leaves the
     * container empty. The view whose id equals cvAttachmentId starts ticked and blue.
     */
    protected void dataBindAttachment(final Attachment[] attachmentArr, LinearLayout attawrapper, LayoutInflater inflater, int cvAttachmentId) {
        attawrapper.removeAllViews();
        if (menuEdit != null)
            menuEdit.setVisible(attachmentArr != null && attachmentArr.length > 0);

        if (attachmentArr == null) return;

        for (int i = 0; i < attachmentArr.length; i++) {
            final Attachment attachment = attachmentArr[i];
            AttachmentView attView = new AttachmentView(getActivity());
            // Previewing downloads the attachment through CVDownloadTask, which needs attachmentId
            // and fileExt set first.
            attView.setOnPreviewListener(new AttachmentView.OnPreviewListener() {
                @Override
                public void onPreview(AttachmentView attachmentView) {
                    attachmentId = attachment.getId();
                    fileExt = attachment.getDocExt();
                    dropbox = false;
                    new CVDownloadTask().execute();
                }
            });
            TextView titleTextView = attView.getTitleTextView();
            TextView lastUpdateTextView = attView.getLastUpdateTextView();

            titleTextView.setTextColor(getResources().getColor(R.color.main_text_grey_color));
            lastUpdateTextView.setTextColor(getResources().getColor(R.color.main_text_grey_color));
            if (attachment.getId() == cvAttachmentId) {
                attView.setTick(true);
                titleTextView.setTextColor(getResources().getColor(R.color.text_blue));
                lastUpdateTextView.setTextColor(getResources().getColor(R.color.text_blue));
            }
            // Ticking an attachment saves it as the selected upload, or id 0 when unticked. It
            // also unticks every other attachment view and clears the online and mobile ticks, so
            // one resume stays marked.
            attView.setOnTickLestener(new AttachmentView.OnTickListener() {
                @Override
                public void onTick(AttachmentView attachmentView, boolean tickState) {

                    UserData.getCvSelectionPreference().saveResumePreference(false, false, tickState, tickState ? attachment.getId() : 0);
                    setAttachmentCheckState(attachmentView);
                    TextView titleTextView = attachmentView.getTitleTextView();

                    titleTextView.setTextColor(tickState ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.main_text_grey_color));
                    attachmentView.getLastUpdateTextView().setTextColor(tickState ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.main_text_grey_color));

                    onlineResumeTick.setAlpha(0);
                    mobileResumeTick.setAlpha(0);

                    onlineResumeTitleTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
                    onlineResumeUpdatedDateTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
                    mobileResumeTitleTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
                    mobileResumeLastUpdateTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));

                }

            });
            // Deleting leaves edit mode first, then removes the attachment on the server.
            attView.setOnDeleteListener(new AttachmentView.OnDeleteListener() {
                @Override
                public void onDelete(AttachmentView attachmentView) {
                    attachmentId = attachment.getId();

                    openEditMode(false);
                    new CVDeleteTask().execute();
                }
            });

            titleTextView.setText(attachment.getDocName());
            lastUpdateTextView.setText(getString(R.string.Last_Update) + " : " + attachment.getUpdatedDate());
            attawrapper.addView(attView);
        }
    }

    /**
     * Handles the fixed-layout rows, where each tick's alpha is its state. A tap on a row whose
     * tick is at 0 sets it to 1 and clears the others; a tap on a ticked row sets it back to 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.myResume_onlineResumeRow:
                if (isEdit) return;
                // For example, with the online tick at 0, it becomes 1, mobile goes to 0, all
                // attachments are unticked, and (true, false, false, 0) is saved. A second tap
                // saves (false, false, false, 0).
                boolean onlineResumeUnSelected = onlineResumeTick.getAlpha() == 0;
                onlineResumeTick.setAlpha(onlineResumeUnSelected ? 1 : 0);
                mobileResumeTick.setAlpha(0);

                onlineResumeTitleTv.setTextColor(onlineResumeUnSelected ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.main_text_grey_color));
                onlineResumeUpdatedDateTv.setTextColor(onlineResumeUnSelected ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.main_text_grey_color));
                mobileResumeTitleTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
                mobileResumeLastUpdateTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));

                ((TextView) findViewById(R.id.localAttachment_title_textView)).setTextColor(getResources().getColor(R.color.main_text_grey_color));
                ((TextView) findViewById(R.id.myResume_uploadResume_lastUpdateTv)).setTextColor(getResources().getColor(R.color.main_text_grey_color));
                // Passing null unticks every attachment view, since no child equals null.
                setAttachmentCheckState(null);
                UserData.getCvSelectionPreference().saveResumePreference(onlineResumeUnSelected, false, false, 0);
                break;
            case R.id.myResume_mobileResumeRow:
                if (isEdit) return;
                boolean mobileResumeUnSelected = mobileResumeTick.getAlpha() == 0;
                mobileResumeTick.setAlpha(mobileResumeUnSelected ? 1 : 0);

                mobileResumeTitleTv.setTextColor(mobileResumeUnSelected ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.main_text_grey_color));
                mobileResumeLastUpdateTv.setTextColor(mobileResumeUnSelected ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.main_text_grey_color));

                ((TextView) findViewById(R.id.localAttachment_title_textView)).setTextColor(getResources().getColor(R.color.main_text_grey_color));
                ((TextView) findViewById(R.id.myResume_uploadResume_lastUpdateTv)).setTextColor(getResources().getColor(R.color.main_text_grey_color));

                // Members also clear the online tick and all attachments. Visitors instead clear
                // the upload tick and store a selection id rather than a preference.
                if (UserData.getMemberInfoJson() != null) {
                    onlineResumeTick.setAlpha(0);
                    setAttachmentCheckState(null);

                    onlineResumeTitleTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
                    onlineResumeUpdatedDateTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
                    UserData.getCvSelectionPreference().saveResumePreference(false, mobileResumeUnSelected, false, 0);
                } else {
                    uploadResumeTick.setAlpha(0);
                    VisitorData.getVisitorData(getActivity()).setResumeSelectionId(mobileResumeUnSelected ? Constant.K_RESUME.ID_MOBILE_RESUME : Constant.K_RESUME.ID_NONE);
                }
                break;
            case R.id.myResume_uploadResumeDeleteImageView:
                // Removes the visitor's local upload by hiding its row and dropping the stored
                // data. It resets the selection if it pointed there, then redraws the ticks from
                // the stored id.
                findViewById(R.id.myResume_uploadResumeRow).setVisibility(View.GONE);
                LocalUploadResumeData uploadResumeData = LocalUploadResumeData.getLocalUploadResumeData(getActivity());
                uploadResumeData.removeUploadResume();
                VisitorData visitorData = VisitorData.getVisitorData(getActivity());
                if (visitorData.getResumeSelectionId() == Constant.K_RESUME.ID_LOCAL_UPLOAD_RESUME)
                    visitorData.setResumeSelectionId(Constant.K_RESUME.ID_NONE);
                updateSelectionState();
                break;
            case R.id.myResume_uploadResumeRow:
                if (isEdit) return;
                // The local upload row uses the same alpha toggle as the others, but its state is
                // stored as a visitor selection id.
                boolean localAttachmentUnSelected = uploadResumeTick.getAlpha() == 0;
                uploadResumeTick.setAlpha(localAttachmentUnSelected ? 1 : 0);
                mobileResumeTick.setAlpha(0);
                onlineResumeTitleTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
                onlineResumeUpdatedDateTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
                mobileResumeTitleTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
                mobileResumeLastUpdateTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));

                ((TextView) findViewById(R.id.localAttachment_title_textView)).setTextColor(localAttachmentUnSelected ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.main_text_grey_color));
                ((TextView) findViewById(R.id.myResume_uploadResume_lastUpdateTv)).setTextColor(localAttachmentUnSelected ? getResources().getColor(R.color.text_blue) : getResources().getColor(R.color.main_text_grey_color));
                VisitorData.getVisitorData(getActivity()).setResumeSelectionId(localAttachmentUnSelected ? Constant.K_RESUME.ID_LOCAL_UPLOAD_RESUME : Constant.K_RESUME.ID_NONE);
                break;
            case R.id.uploadResume_arrow_layout:
                previewUploadResume();
                break;
            case R.id.myResume_uploadBtn:
                // Members may hold 5 attachments and visitors 1 local upload. At the limit a
                // message is shown and the selector is not opened, so a member with 5 attachments
                // cannot start a sixth.
                if (UserData.getMemberInfoJson() != null) {
                    if (UserData.getCvData().getAttachment().length >= 5) {
                        MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), getString(R.string.max_resume, 5));
                        break;
                    }
                } else {
                    if (LocalUploadResumeData.getLocalUploadResumeData(getActivity()).hasLocalUploadResume()) {
                        MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), getString(R.string.max_resume, 1));
                        break;
                    }
                }
                Intent intent = new Intent(getActivity(), UploadSelectorActivity.class);
                intent.putExtra("HEADER_TITLE", getString(R.string.upload_resume));
                // The picked file comes back in onActivityResult under
                // REQUEST_CODE_UPLOAD_SELECTOR.
                startActivityForResult(intent, REQUEST_CODE_UPLOAD_SELECTOR);
                break;
        }

    }

    /**
     * For visitors only, sets the mobile and upload ticks from the stored selection id, so at most
     * one of them is shown.
     */
    private void updateSelectionState() {
        if (UserData.getMemberInfoJson() == null) {
            int resumeSelectionId = VisitorData.getVisitorData(getActivity()).getResumeSelectionId();
            mobileResumeTick.setAlpha(resumeSelectionId == Constant.K_RESUME.ID_MOBILE_RESUME ? 1 : 0);
            uploadResumeTick.setAlpha(resumeSelectionId == Constant.K_RESUME.ID_LOCAL_UPLOAD_RESUME ? 1 : 0);
        }
    }

    /**
     * Opens the visitor's local upload with an external app. It checks storage permissions below
     * API 33, copies the file to temp.<ext> in the temp directory and opens that copy. It returns
     * quietly when permission is missing, there is no file, or the copy is absent.
     */
    private void previewUploadResume() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU // not granted from API 33; the file is the app's own
                && !PermissionUtil.checkPermission(getActivity(), permissions)) return;

        LocalUploadResumeData uploadResumeData = LocalUploadResumeData.getLocalUploadResumeData(getActivity());
        File file = uploadResumeData.getFile();
        if(file == null) return;
        String ext = FileUtil.getSuffix(file);

        // Every preview with the same extension writes to the same temp path.
        String tempPath = FilePolicy.TEMP_DIR + "/temp." + ext;
        boolean copySuccess = FileUtil.copy(file.getAbsolutePath(), tempPath);
        // The copy result is only logged; whether the temp file exists decides what happens next.
        Log.d(getClass().getSimpleName(), "Copy file success?: " + copySuccess);

        File tempFile = new File(tempPath);
        if(!tempFile.exists()) return;
        try {
            AppLauncher.openFile(getActivity(), tempFile);
        } catch (ActivityNotFoundException e) {
            ToastHelper.MakeShortText(getString(R.string.Error_Cannot_find_app_to_open_this_file));
        }
    }

    /**
     * Unticks and greys every attachment view except selectedView, compared by reference, so null
     * affects them all.
     */
    private void setAttachmentCheckState(View selectedView) {
        for (int i = 0; i < uploadedResumeContainer.getChildCount(); i++) {
            AttachmentView anotherAttachmentView = (AttachmentView) uploadedResumeContainer.getChildAt(i);
            if (anotherAttachmentView != selectedView) {
                anotherAttachmentView.setTick(false);
                anotherAttachmentView.getTitleTextView().setTextColor(getResources().getColor(R.color.main_text_grey_color));
                anotherAttachmentView.getLastUpdateTextView().setTextColor(getResources().getColor(R.color.main_text_grey_color));
            }
        }
    }


    /**
     * Looks up the MIME type for the extension MimeTypeMap finds in the url, and returns null when
     * the map has no type for it.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }


    /**
     * Reads a whole file into an array sized by file.length(). Because read may return fewer bytes
     * than asked, the loop advances offset until the array is full or the stream ends. An early
     * end throws IOException, and the stream is closed in finally either way.
     */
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

        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "
                    + file.getName());
        }

        // Close the input stream and return bytes
        return bytes;
        } finally {
            is.close();
        }
    }

    /**
     * Closes c if it is not null. An IOException from close is printed and not rethrown, so
     * cleanup in catch and finally blocks cannot replace the earlier outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the file picked in UploadSelectorActivity and checks it in order. A missing Uri, an
     * extension outside doc, docx, xls, xlsx, pdf and txt, or a base name over 30 characters each
     * stops with an alert. Otherwise members start server validation and visitors store the file
     * locally.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_UPLOAD_SELECTOR && resultCode == Activity.RESULT_OK && data != null) {

            fileUri = data.getData();
            if (fileUri == null) {
                ConfirmAlertView alertView = new ConfirmAlertView(getActivity(), null);
                alertView.setTitleAndContent(null, getString(R.string.can_not_get_the_file));
                alertView.show(true);
                return;
            }

            // The display name feeds both the extension check and documentName, which is sent as
            // filename and docname.
            String fileName = UriUtil.Companion.fileName(getContext(), fileUri);

            String ext = String.valueOf(StringUtil.getSuffix(fileName));
            // The extension is lowercased before comparing, so a file named REPORT.PDF passes.
            if (ext.toLowerCase().equals("doc")
                    || ext.toLowerCase().equals("docx")
                    || ext.toLowerCase().equals("xls")
                    || ext.toLowerCase().equals("xlsx")
                    || ext.toLowerCase().equals("pdf")
                    || ext.toLowerCase().equals("txt")
                    ) {

            } else {
                new AlertView(getActivity(), null).setTitleAndContent(0, R.string.valid_file).show(true);
                return;
            }

            // If the size text is not a number, documentSize keeps its previous value.
            try {
                documentSize = Long.valueOf(UriUtil.Companion.fileSize(getContext(), fileUri));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            documentName = fileName;


            String fileNameWithNoSuffix = StringUtil.getNameWithNoSuffix(fileName);

            // For example, a 31-character base name is refused while 30 passes; the suffix is not
            // counted.
            if (fileNameWithNoSuffix.length() > 30) {
                new AlertView(getActivity(), null).setTitleAndContent(0, R.string.file_name_exceeds).show(true);
                return;
            }

            if (UserData.getMemberInfoJson() != null) {
                // upload to server
                new CVUploadValidationTask().execute();
            } else {
                // save locally
                saveLocalUploadResume(fileUri);
            }
        }

    }

    /**
     * Stores the picked file through LocalUploadResumeData, then rebuilds the visitor rows and
     * sets a new adapter so the upload row appears.
     */
    private void saveLocalUploadResume(Uri fileUri) {
        LocalUploadResumeData uploadResumeData = LocalUploadResumeData.getLocalUploadResumeData(getActivity());
        uploadResumeData.saveUploadResume(fileUri, getActivity());
        setupVisitorUI();
        swipeMenuListView.setAdapter(new ResumeAdapter());
    }

    /**
     * cvBytes holds the CV text decoded by CVDownloadTask until its onPostExecute Base64-decodes
     * it. documentName is the picked file's display name.
     */
    String cvBytes, documentName;

    /**
     * Refuses when the member already holds 5 attachments; otherwise starts a system file chooser
     * with ACTION_GET_CONTENT.
     */
    public void onUploadClick(View v) {
        if (UserData.getCvData() != null) {
            if (UserData.getCvData().getAttachment().length >= 5) {
                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), getString(R.string.Error_Max_FileNo));
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("file*//*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_a_file)), ACTIVITY_CHOOSE_FILE);
    }

    /**
     * Serves the pre-built views of resumeList unchanged. Item id and view type are both the row
     * tag, 1 to 4, which the swipe menu creator reads to decide which rows get a menu.
     */
    private class ResumeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return resumeList.size();
        }

        @Override
        public Object getItem(int position) {
            return resumeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (int) resumeList.get(position).getTag();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return resumeList.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return (int) resumeList.get(position).getTag();
        }

    }

    /**
     * Asks the server whether the picked file may be uploaded, sending IsValidating as Y and no
     * file content. Only a valid answer starts CVUploadTask.
     */
    private class CVUploadValidationTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        private boolean isValid = false, hasLoggedIn = false;

        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(getActivity(), null, getString(R.string.Validating_the_File)+"...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Fetch data from server
            String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_UPLOAD);

            List<NameValuePair> postList = new ArrayList<>(4);

            postList.add(new BasicNameValuePair("filename", documentName));
            postList.add(new BasicNameValuePair("docname", documentName));
            postList.add(new BasicNameValuePair("filesize", Long.toString(documentSize)));
            postList.add(new BasicNameValuePair("type", documentType));
            postList.add(new BasicNameValuePair("IsValidating", "Y"));

            // Set before the request so a network or parse error is not taken for an expired
            // session. The catch leaves it true and isValid stays false, so the fail_to_upload
            // message is shown instead of a re-login.
            hasLoggedIn = true;
            try {
                String result = HttpUtil.getInstance().syncPostString(url, NameValuePairListConverter.toMap(postList));

                JSONObject adsObject = (JSONObject) new JSONTokener(result).nextValue();

                hasLoggedIn = adsObject.getBoolean("HasLoggedIn");
                isValid = adsObject.getBoolean("IsValid");
                message = adsObject.getString("Message");
            } catch (Exception e1) {
                GoogleAnalyticsUtil.SendError(Thread.currentThread(), e1);
                message = getString(R.string.fail_to_upload);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pd.dismiss();
            // HasLoggedIn false from the server means the session has expired. After a successful
            // re-login the validation runs again with the same fields.
            if (!hasLoggedIn) {
                LoginFragment.reLogin(new LoginedListener(getActivity()) {
                    @Override
                    public void onLogined(boolean isLogedIn) {
                        if (isLogedIn)
                            new CVUploadValidationTask().execute();
                    }
                });
                return;
            }
            if (!isValid || !hasLoggedIn) {
                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
                return;
            }

            new CVUploadTask().execute();
        }

    }

    /**
     * Does no background work. onPostExecute logs in again with the stored EMAIL and kUserPwd from
     * the member info JSON. In the login callback it rebuilds the member rows, sets a new adapter,
     * shows the message and sets RESULT_OK.
     */
    private class RefreshAttachmentListTask extends AsyncTask<Void, Void, Void> {
        boolean hasLoggedIn = false, isSuccess = false, isError = false;
        CoverLetterData clData = null;
        CvData cvData = null;
        String errMsg = null;

        protected void onPreExecute() {
            super.onPreExecute();

            ((BaseActivity) getActivity()).showLoadView();
        }

        @Override
        protected void onPostExecute(Void result) {


            ((BaseActivity) getActivity()).hideLoadView();

            if (isError) {
                ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
            } else {
                if (UserData.getMemberInfoJson() != null) {
                    try {
                        // The list is rebuilt only inside this callback, after the login has
                        // answered.
                        LoginFragment.Login(UserData.getMemberInfoJson().getString("EMAIL"), UserData.getMemberInfoJson().getString("kUserPwd"), new LoginedListener(getActivity()) {
                            @Override
                            public void onLogined(boolean isLogedIn) {

                                hasLoggedIn = isLogedIn;
                                // A failed login shows an error and leaves the list as it is.
                                if (!hasLoggedIn) {
                                    ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
                                    return;
                                }
                                setupMemberUI();
                                swipeMenuListView.setAdapter(new ResumeAdapter());
                                // message is the fragment field last written by the upload,
                                // rename or delete task, so the dialog shows that server text; it falls back
                                // to the generic success string only when that text is empty.
                                if (TextUtils.isEmpty(message)) {
                                    message = getString(R.string.Success);
                                }
                                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.DONE), message);
                                getActivity().setResult(Activity.RESULT_OK);
                            }
                        });

                    } catch (JSONException e) {
                        isError = true;
                        e.printStackTrace();
                    }
                }

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

    }

    /**
     * Sends the picked file itself: its bytes are read from fileUri, Base64-encoded, passed
     * through SecurityEncodeHelper.EncodeString and posted. It has no re-login branch, so any
     * failure shows message in a dialog, and success starts RefreshAttachmentListTask.
     */
    private class CVUploadTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        private boolean isValid = false, hasLoggedIn = false;

        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(getActivity(), "", getString(R.string.Uploading) + "...");
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Fetch data from server
            String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_UPLOAD);

            String body = null;


            try {


                // If the content cannot be read, the request is not sent and the upload fails.
                body = Base64.encodeToString(UriUtil.Companion.fileBtyes(getContext(), fileUri), 0);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                message = getString(R.string.fail_to_upload);
                return null;
            }

            List<NameValuePair> postList = new ArrayList<>(5);

            postList.add(new BasicNameValuePair("filename", documentName));
            postList.add(new BasicNameValuePair("docname", documentName));
            postList.add(new BasicNameValuePair("file", SecurityEncodeHelper.EncodeString(body)));
            postList.add(new BasicNameValuePair("type", documentType));
            postList.add(new BasicNameValuePair("fileSize", Long.toString(documentSize)));

            try {
                // The timeout is 60 * 1000 ms, which is 60 seconds, set for the request that
                // carries the whole file.
                String result = HttpUtil.getInstance().setTimeout(60 * 1000).syncPostString(url, NameValuePairListConverter.toMap(postList));

                Log.i(TAG, result);

                JSONObject adsObject = (JSONObject) new JSONTokener(result).nextValue();

                hasLoggedIn = adsObject.getBoolean("HasLoggedIn");
                isValid = adsObject.getBoolean("IsValid");
                message = adsObject.getString("Message");
            } catch (Exception e) {
                e.printStackTrace();
                GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
                message = getString(R.string.fail_to_upload);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pd.dismiss();

            if (!isValid || !hasLoggedIn) {
                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
                return;
            }

            new RefreshAttachmentListTask().execute();
        }

    }

    /**
     * Deletes server attachment attachmentId. On success it refreshes the list and, if that
     * attachment was the selected upload, resets the CV preference to nothing selected.
     */
    private class CVDeleteTask extends AsyncTask<Void, Void, Void> {

        private boolean isValid = false, hasLoggedIn = false;

        protected void onPreExecute() {


            super.onPreExecute();
            ((BaseActivity) getActivity()).showLoadView();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Fetch data from server
            String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_DELETE);

            List<NameValuePair> postList = new ArrayList<>(2);

            postList.add(new BasicNameValuePair("id", Integer.toString(attachmentId)));
            postList.add(new BasicNameValuePair("type", documentType));
            // As in the validation task, this is set before the request, so a failure shows
            // cannot_process rather than starting a re-login.
            hasLoggedIn = true;

            try {
                String result = HttpUtil.getInstance().syncPostString(url, NameValuePairListConverter.toMap(postList));

                JSONObject adsObject = (JSONObject) new JSONTokener(result).nextValue();

                hasLoggedIn = adsObject.getBoolean("HasLoggedIn");
                isValid = adsObject.getBoolean("IsValid");
                message = adsObject.getString("Message");
            } catch (Exception e) {
                e.printStackTrace();
                message = getString(R.string.cannot_process);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            ((BaseActivity) getActivity()).hideLoadView();
            // When the session has expired, the delete is retried after re-login.
            if (!hasLoggedIn) {
                LoginFragment.reLogin(new LoginedListener(getActivity()) {
                    @Override
                    public void onLogined(boolean isLogedIn) {
                        if (isLogedIn)
                            new CVDeleteTask().execute();
                    }
                });
                return;
            }

            if (!isValid || !hasLoggedIn) {

                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
                return;
            }

            new RefreshAttachmentListTask().execute();

            CvSelectionPreferenceData cvSelectionPreferenceData = UserData.getCvSelectionPreference();

            // For example, deleting id 42 while 42 is the selected upload stores (false, false,
            // false, 0); deleting any other id keeps the selection.
            if (attachmentId == cvSelectionPreferenceData.getSelectedUploadCvId()) {
                cvSelectionPreferenceData.saveResumePreference(false, false, false, 0);
            }
        }

    }

    /**
     * Renames attachment attachmentId to cvname on the server. Result handling follows
     * CVDeleteTask: a re-login retry that reuses the current field values, and a refresh on
     * success.
     */
    private class CVRenameTask extends AsyncTask<Void, Void, Void> {

        private boolean isValid = false, hasLoggedIn = false;

        protected void onPreExecute() {


            super.onPreExecute();
            ((BaseActivity) getActivity()).showLoadView();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Fetch data from server
            String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_RENAME);

            List<NameValuePair> postList = new ArrayList<>(2);

            postList.add(new BasicNameValuePair("id", Integer.toString(attachmentId)));
            postList.add(new BasicNameValuePair("name", cvname));
            postList.add(new BasicNameValuePair("type", documentType));
            hasLoggedIn = true;

            try {
                String result = HttpUtil.getInstance().syncPostString(url, NameValuePairListConverter.toMap(postList));

                JSONObject adsObject = (JSONObject) new JSONTokener(result).nextValue();

                hasLoggedIn = adsObject.getBoolean("HasLoggedIn");
                isValid = adsObject.getBoolean("IsValid");
                message = adsObject.getString("Message");
            } catch (Exception e) {
                e.printStackTrace();
                message = getString(R.string.cannot_process);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            ((BaseActivity) getActivity()).hideLoadView();
            if (!hasLoggedIn) {
                LoginFragment.reLogin(new LoginedListener(getActivity()) {
                    @Override
                    public void onLogined(boolean isLogedIn) {
                        if (isLogedIn)
                            new CVRenameTask().execute();
                    }
                });
                return;
            }

            if (!isValid || !hasLoggedIn) {

                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
                return;
            }

            new RefreshAttachmentListTask().execute();
        }

    }

    /**
     * Downloads an attachment as a JSON reply whose CV field holds the encoded file, then writes
     * it to a temp file and opens it with an external app. Progress is shown in a horizontal
     * dialog.
     */
    private class CVDownloadTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog pd;

        double downloaded, fileSize;

        InputStream is = null;
        private boolean isValid = false, hasLoggedIn = false;

        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity());
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(getString(R.string.Downloading) + "...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Fetch data from server
            String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_DOWNLOAD) + "&id=" + Integer.toString(attachmentId) + "&type=" + documentType;
            hasLoggedIn = true;

            try {
                URL url1 = new URL(url);
                URLConnection conection = url1.openConnection();
                conection.setDoOutput(true);

                conection.setRequestProperty("Cookie", SessionHelper.GetSessionId());
                conection.setRequestProperty("Accept-Encoding", "identity");
                conection.connect();
                fileSize = conection.getContentLength();
                is = conection.getInputStream();

                char[] buffer = new char[1024];
                Writer writer = new StringWriter();

                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                    downloaded += n;
                    // Progress counts characters read against the content length. For example,
                    // 10240 characters of a 20480-byte reply publish 50.
                    publishProgress((int) (downloaded / fileSize * 100));
                }
                publishProgress(100);
                is.close();

                String jsonStr = writer.toString();


                JSONObject adsObject = (JSONObject) new JSONTokener(jsonStr).nextValue();

                hasLoggedIn = adsObject.getBoolean("HasLoggedIn");
                isDownloaded = adsObject.getBoolean("IsValid");
                message = adsObject.getString("Message");

                // The CV text is decoded with SecurityEncodeHelper here and Base64-decoded later
                // in onPostExecute.
                cvBytes = adsObject.getString("CV");

                cvBytes = SecurityEncodeHelper.DecodeString(cvBytes);

            } catch (Exception e) {
                e.printStackTrace();
                // hasLoggedIn is still true from above, so a failed download shows a toast rather
                // than starting a re-login.
                isDownloaded = false;
            } finally {
                // Closes the stream on every path; on success it was already closed above.
                closeQuietly(is);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pd.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            pd.dismiss();

            if (!hasLoggedIn) {
                LoginFragment.reLogin(new LoginedListener(getActivity()) {
                    @Override
                    public void onLogined(boolean isLogedIn) {
                        if (isLogedIn)
                            new CVDownloadTask().execute();
                    }
                });
                return;
            }

            if (!isDownloaded || !hasLoggedIn) {
                ToastHelper.MakeShortText(getString(R.string.cannot_process));
                return;
            }
            byte[] bytes = Base64.decode(cvBytes, Base64.DEFAULT);

            // The temp name is the attachment id followed directly by fileExt, with nothing added
            // between them.
            String path = FilePolicy.TEMP_DIR + "/" + Integer.toString(attachmentId) + fileExt;

            FileOutputStream fos = null;
            try {
                // A failed write closes the stream, shows a toast and returns before anything is
                // opened.
                fos = new FileOutputStream(path);
                fos.write(bytes);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                closeQuietly(fos);
                ToastHelper.MakeShortText(getString(R.string.cannot_process));
                return;
            }


            File tempFile = new File(path);

            // The file is opened only after the write above has succeeded.
            try {
                AppLauncher.openFile(getActivity(), tempFile);
            } catch (ActivityNotFoundException e) {
                ToastHelper.MakeShortText(getString(R.string.Error_Cannot_find_app_to_open_this_file));
            }
        }

    }
}

/*
 * Shows the user's cover letters in a swipe list and lets them pick one, upload, rename, delete
 * and open them. Rows are prebuilt views kept in viewList, each tagged with its kind, and
 * ViewsAdapter hands those same views to the list. setupMemberUI (online row, default row, then
 * server attachments) or setupVisitorUI (default row, then at most one locally stored file)
 * rebuilds that list, and a fresh adapter is set after each rebuild. For logged-in members an
 * upload runs from the upload button through UploadSelectorActivity and onActivityResult, then
 * CVUploadValidationTask, CVUploadTask and RefreshAttachmentListTask; rename and delete also end
 * in the refresh task, while visitors' files stay local in LocalUploadCoverLetterData.
 * Package-level fields such as attachmentId, cvname, documentName, fileUri and message are written
 * on the UI thread before a task starts and are read or overwritten by that task, so each must be
 * set before execute().
 */
package com.solnevan.android.activity.CoverLetter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.activity.resume.AttachmentView;
import com.solnevan.android.activity.resume.CoverLetterPreviewActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.Constant;
import com.solnevan.android.data.LocalUploadCoverLetterData;
import com.solnevan.android.data.UserData;
import com.solnevan.android.data.VisitorData;
import com.solnevan.android.model.cover_letter.CoverLetterAttachment;
import com.solnevan.android.model.member.Attachment;
import com.solnevan.android.model.member.CoverLetterData;
import com.solnevan.android.model.member.CvData;
import com.solnevan.android.model.member.CvSelectionPreferenceData;
import com.solnevan.android.others.apache_http.BasicNameValuePair;
import com.solnevan.android.others.apache_http.NameValuePair;
import com.solnevan.android.others.apache_http.NameValuePairListConverter;
import com.solnevan.android.policy.FilePolicy;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Deprecation warnings are suppressed for the whole class, which relies on AsyncTask,
 * ProgressDialog and Resources.getColor(int).
 */
@SuppressWarnings("deprecation")
public class CoverLetterFragment extends BaseFragment implements OnClickListener {
    private static final String TAG = CoverLetterFragment.class.getSimpleName();
    /**
     * Row kinds. Each row view stores one of these as its plain tag; ViewsAdapter returns it as
     * both item id and view type, and the swipe menu creator, the click handlers and the checkbox
     * handler all switch on it.
     */
    private static final int TAG_ONLINE_COVER_LETTER = 1;
    private static final int TAG_DEFAULT_COVER_LETTER = 2;
    private static final int TAG_ATTACHMENT = 3;
    private static final int TAG_LOCAL_ATTACHMENT = 4;
    /**
     * Toggled only through openEditMode; while true, selectionListener ignores clicks so selection
     * cannot change during editing.
     */
    private boolean isEdit = false;
    /**
     * Holds AttachmentView children; updateSelectionState pairs child i with attachments[i], so
     * the two must share order and length.
     */
    private LinearLayout uploadContainer;
    private MenuItem menuEdit;
    /**
     * These tick, delete and text views are looked up in initViews and restyled by
     * updateSelectionState and openEditMode.
     */
    private View uploadCoverTickView;
    private View uploadCoverDeleteView;
    private View onlineCoverTickView;
    private View defaultCoverTickView;
    private View bottomLayout;
    private TextView default_coverletter_lastUpdateTv;
    private TextView default_coverletter_titleTv;
    private TextView online_coverletter_titleTv;
    private TextView online_coverletter_lastUpdateTc;
    private TextView upload_coverletter_lastUpdateTv;
    private TextView upload_coverletter_titleTv;
    /**
     * Assigned in initSwipeMenuListView, so it is null until initViews has run; later rebuilds
     * call setAdapter on it.
     */
    private SwipeMenuListView swipeMenuListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root leaves attaching the view to the fragment manager and skips
        // resolving the root's layout params against the container.
        return inflater.inflate(R.layout.my_cover_letter, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called; views are looked up only after
        // super.onActivityCreated, when the activity exists.
        setHasOptionsMenu(true);
        initData();
        initViews();
    }

    public void onResume() {
        super.onResume();
        // Sends a screen-view analytics event on every resume, not only on first creation.
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.CoverLetterActivity), getActivity());
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menuEdit is kept so openEditMode can change its title; openEditMode uses it without a
        // null check, so the menu must exist before edit mode is toggled.
        inflater.inflate(R.menu.edit_menu, menu);
        menuEdit = menu.findItem(R.id.menu_edit);
        super.onCreateOptionsMenu(menu, inflater);
        if (menuEdit != null) {
            // The edit item is shown only when the attachments field holds at least one entry; a
            // null or empty array hides it.
            menuEdit.setVisible(attachments != null && attachments.length > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_edit) {
            // Each tap flips edit mode; the item title then reads DONE or Edit to match.
            openEditMode(!isEdit);
        }
        return super.onOptionsItemSelected(item);
    }

    private void initData() {}

    /**
     * The fields from here on carry input from UI handlers into the AsyncTask subclasses and
     * results back out; for example onActivityResult sets documentName, documentSize and fileUri
     * before the upload tasks read them.
     */
    String documentName;
    private Uri fileUri;
    String cvBytes;
    boolean initFinished;
    String message;
    String cvname;
    String fileExt;
    /**
     * Sent as the "type" parameter on every upload, validation, delete, rename and download
     * request made here.
     */
    String documentType = "L";
    /**
     * Set from the chosen Attachment just before a delete, rename or download task starts, since
     * those tasks read it from this field.
     */
    int attachmentId;
    Attachment[] attachments;
    boolean isDownloaded;
    long documentSize;
    /**
     * Request code that onActivityResult matches to recognise a result from
     * UploadSelectorActivity.
     */
    private static final int REQUEST_CODE_UPLOAD_SELECTOR = 0x10;
    /**
     * Rows in display order; ViewsAdapter serves these exact views. setupVisitorUI and
     * setupMemberUI clear it before refilling, so rows never accumulate across rebuilds.
     */
    private List<View> viewList = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK from the upload selector is handled; a cancelled pick or any other
        // request code falls through with no effect.
        if (requestCode == REQUEST_CODE_UPLOAD_SELECTOR && resultCode == Activity.RESULT_OK) {
            fileUri = data.getData();
            // A result with no URI cannot be read, so an alert is shown and nothing is stored or
            // uploaded.
            if (fileUri == null) {
                ConfirmAlertView cv = new ConfirmAlertView(getActivity(), null);
                cv.setTitleAndContent(null, getString(R.string.can_not_get_the_file));
                cv.show(true);
                return;
            }
            String name = UriUtil.Companion.fileName(getContext(), fileUri);
            // getSuffix returns a String, so String.valueOf turns a null suffix into the text
            // "null", which the check below rejects.
            String ext = String.valueOf(StringUtil.getSuffix(name));
            // Case-insensitive whitelist of doc, docx, xls, xlsx, pdf and txt; "Letter.PDF" gives
            // "pdf" and passes, while "letter.rtf" is rejected with an alert.
            if (!ext.toLowerCase().equals("doc") && !ext.toLowerCase().equals("docx") && !ext.toLowerCase().equals("xls")
                    && !ext.toLowerCase().equals("xlsx") && !ext.toLowerCase().equals("pdf") && !ext.toLowerCase().equals("txt")) {
                AlertView alertView = new AlertView(getActivity(), null);
                alertView.setTitleAndContent(0, R.string.valid_file);
                alertView.show(true);
                return;
            }

            try {
                // If the reported size is not a number the exception is only printed and
                // documentSize keeps its previous value, 0 on first use.
                documentSize = Long.valueOf(UriUtil.Companion.fileSize(getContext(), fileUri));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // documentName is assigned before the length check, so it holds the picked name even
            // when that check rejects the file.
            documentName = name;

            // Only the base name is limited: a 31-character name plus ".pdf" is rejected, a
            // 30-character one passes. Renaming enforces the same 30-character limit.
            if (StringUtil.getNameWithNoSuffix(name).length() > 30) {
                AlertView alertView = new AlertView(getActivity(), null);
                alertView.setTitleAndContent(0, R.string.file_name_exceeds);
                alertView.show(true);
                return;
            }

            // Members send the file to the server after validation; visitors, with no member info,
            // keep the file locally instead.
            if (UserData.getMemberInfoJson() != null) {
                new CVUploadValidationTask().execute();
            } else {
                saveLocalUploadCover(fileUri);
            }
        }
    }

    /**
     * Stores the picked file locally, then rebuilds the visitor rows and sets a new adapter so the
     * list shows the new row.
     */
    private void saveLocalUploadCover(Uri fileUri) {
        LocalUploadCoverLetterData data = LocalUploadCoverLetterData.getLocalUploadCoverData(getActivity());
        data.saveUploadCoverLetter(fileUri, getActivity());
        setupVisitorUI();
        swipeMenuListView.setAdapter(new ViewsAdapter());
    }

    private void initViews() {
        uploadContainer = (LinearLayout) findViewById(R.id.myCoverLetter_uploadedCoverLetterContainer);
        uploadCoverDeleteView = findViewById(R.id.uploadCoverDeleteImageView);
        uploadCoverTickView = findViewById(R.id.uploadCoverTickImageView);
        onlineCoverTickView = findViewById(R.id.onlineCover_tickImageView);
        defaultCoverTickView = findViewById(R.id.defaultCover_tickImageView);
        default_coverletter_titleTv = (TextView) findViewById(R.id.myCoverLetter_default_cover_letter_titleTv);
        default_coverletter_lastUpdateTv = (TextView) findViewById(R.id.myCoverLetter_default_cover_letter_lastUpdateTv);
        online_coverletter_titleTv = (TextView) findViewById(R.id.myCoverLetter_onlineCoverLetter_titleTv);
        online_coverletter_lastUpdateTc = (TextView) findViewById(R.id.myCoverLetter_onlineCoverLetter_lastUpdateTv);
        upload_coverletter_titleTv = (TextView) findViewById(R.id.localAttachment_title_textView);
        upload_coverletter_lastUpdateTv = (TextView) findViewById(R.id.localAttachment_lastUpdate_textView);
        bottomLayout = findViewById(R.id.myCoverLetter_button);
        findViewById(R.id.myCoverLetter_uploadBtn).setOnClickListener(this);

        // No member info JSON means a visitor; that decides which set of rows goes into viewList
        // before the list is configured.
        if (UserData.getMemberInfoJson() == null) {
            setupVisitorUI();
        } else {
            setupMemberUI();
        }

        // Must run after the row setup above, because it sets an adapter that reads viewList.
        initSwipeMenuListView();
    }


    private void initSwipeMenuListView() {
        swipeMenuListView = (SwipeMenuListView) findViewById(R.id.swipeMenuListView);
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Only server or local attachment rows get swipe items; online and default rows
                // get an empty menu. Rename is added first and delete second, which gives them
                // indexes 0 and 1 in onMenuItemClick.
                int viewType = menu.getViewType();
                if (viewType == TAG_ATTACHMENT || viewType == TAG_LOCAL_ATTACHMENT) {
                    SwipeMenuItem editItem = new SwipeMenuItem(getActivity().getApplicationContext());
                    editItem.setBackground(R.color.joblisting_share);
                    // 50 dp is converted to pixels for the current screen density.
                    editItem.setWidth(UnitConverter.dp2px(getActivity(), 50));
                    editItem.setTitle(R.string.rename);
                    editItem.setTitleSize(8);
                    editItem.setTitleColor(Color.WHITE);
                    editItem.setIcon(R.drawable.icon_edit);
                    menu.addMenuItem(editItem);

                    SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                    deleteItem.setBackground(R.color.joblisting_batch);
                    deleteItem.setWidth(UnitConverter.dp2px(getActivity(), 50));
                    deleteItem.setTitle(R.string.delete);
                    deleteItem.setTitleSize(8);
                    deleteItem.setTitleColor(Color.WHITE);
                    deleteItem.setIcon(R.drawable.icon_delete_garbage);
                    menu.addMenuItem(deleteItem);
                }
            }
        };
        swipeMenuListView.setMenuCreator(creator);

        swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes viewList directly because the adapter serves those views in the
                // same order.
                final View view = viewList.get(position);
                switch (index) {
                    case 0:
                        final TextView titleTv = (TextView) view.findViewById(R.id.title_textView);
                        final CharSequence title = titleTv.getText();
                        // The name is split so the user edits only the base name; the suffix is
                        // added back for a server rename.
                        final String nameWithNoSubffix = StringUtil.getNameWithNoSuffix(title.toString());
                        final String subffix = StringUtil.getSuffix(title.toString());
                        final EditTextAlertView alertView = new EditTextAlertView(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView());
                        alertView.setTitleAndContent(R.string.rename, 0);
                        alertView.getEditText().setHint(R.string.new_name);
                        alertView.getEditText().setText(nameWithNoSubffix);
                        alertView.setConfirmListener(new ConfirmAlertView.AlertViewOnClickListener() {

                            @Override
                            public void alertViewOnClick() {
                                String newName = alertView.getEditText().getText().toString();
                                // An unchanged, blank or whitespace-only name is ignored silently;
                                // a name over 30 characters shows an alert.
                                if (nameWithNoSubffix.equals(newName)) {
                                    return;
                                }
                                if (newName == null || TextUtils.isEmpty(newName.trim())) {
                                    return;
                                }

                                if (newName.length() > 30) {
                                    AlertView alertView = new AlertView(getActivity(), null);
                                    alertView.setTitleAndContent(0, R.string.file_name_exceeds);
                                    alertView.show(true);
                                    return;
                                }

                                GoogleAnalyticsUtil.SendEvent(getString(R.string.CoverLetterActivity), "Rename-Cover-Letter");

                                // The row's tag decides whether the rename goes to the server or
                                // to local storage.
                                int type = (Integer) view.getTag();
                                switch (type) {
                                    case TAG_ATTACHMENT:
                                        Attachment attachment = (Attachment) view.getTag(R.id.tag_attachment);
                                        attachmentId = attachment.getId();
                                        // The suffix is re-attached, e.g. "Letter.pdf" renamed to
                                        // "Final" gives cvname "Final.pdf"; CVRenameTask reads
                                        // both fields.
                                        cvname = newName + "." + subffix;
                                        new CVRenameTask().execute();
                                        break;
                                    case TAG_LOCAL_ATTACHMENT:
                                        LocalUploadCoverLetterData data = LocalUploadCoverLetterData.getLocalUploadCoverData(getActivity());
                                        // The local rename receives the new base name without the
                                        // suffix, unlike the server path above.
                                        data.renameUploadCoverLetter(newName);
                                        setupVisitorUI();
                                        swipeMenuListView.setAdapter(new ViewsAdapter());

                                        // Marks the hosting activity's result as OK to signal that
                                        // a letter changed.
                                        getActivity().setResult(Activity.RESULT_OK);
                                        break;
                                }
                            }
                        });
                        alertView.show(true);
                        break;
                    case 1:
                        final ConfirmAlertView confirmDeleteAlertView = new ConfirmAlertView(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView());
                        confirmDeleteAlertView.setTitleAndContent(R.string.delete, R.string.confirmToDelete);
                        confirmDeleteAlertView.setConfirmListener(new ConfirmAlertView.AlertViewOnClickListener() {

                            @Override
                            public void alertViewOnClick() {
                                int type = (Integer) view.getTag();
                                switch (type) {
                                    case TAG_ATTACHMENT:
                                        Attachment attachment = (Attachment) view.getTag(R.id.tag_attachment);
                                        // attachmentId must be set before execute() because
                                        // CVDeleteTask reads the field rather than a parameter.
                                        attachmentId = attachment.getId();
                                        new CVDeleteTask().execute();
                                        break;
                                    case TAG_LOCAL_ATTACHMENT:
                                        LocalUploadCoverLetterData data = LocalUploadCoverLetterData.getLocalUploadCoverData(getActivity());
                                        data.removeUploadCoverLetter();
                                        VisitorData visitorData = VisitorData.getVisitorData(getActivity());
                                        // If the removed local file was the visitor's selection,
                                        // the selection is reset to none so it does not point at a
                                        // missing file.
                                        if (visitorData.getCoverLetterSelectionId() == Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER) {
                                            visitorData.setCoverLetterSelectionId(Constant.K_COVER_LETTER.ID_NONE);
                                        }
                                        setupVisitorUI();
                                        swipeMenuListView.setAdapter(new ViewsAdapter());
                                        break;
                                }
                            }
                        });
                        confirmDeleteAlertView.show(true);
                        break;
                }
                return false;
            }
        });

        swipeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the row view itself, since getItem hands back the
                // viewList entry.
                View itemView = (View) parent.getItemAtPosition(position);
                int type = (Integer) itemView.getTag();
                switch (type) {
                    case TAG_ATTACHMENT:
                        Attachment attachment = (Attachment) itemView.getTag(R.id.tag_attachment);
                        attachmentId = attachment.getId();
                        fileExt = attachment.getDocExt();
                        dropbox = false;
                        new CVDownloadTask().execute();
                        break;
                    case TAG_DEFAULT_COVER_LETTER:
                        onPreviewDefaultCoverLetter();
                        break;
                    case TAG_ONLINE_COVER_LETTER:
                        onPreviewOnlineCoverLetter();
                        break;
                    case TAG_LOCAL_ATTACHMENT:
                        previewUploadAttachment();
                        break;
                }
            }
        });

        swipeMenuListView.setAdapter(new ViewsAdapter());
    }

    /**
     * Builds one row and wires its checkbox; the handler reads the row's tag when tapped, so
     * callers must tag the row before adding it to viewList.
     */
    private View getListItemView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.my_resume_list_item, null);
        view.findViewById(R.id.default_checkBox_bg).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the checkbox; selecting one row first clears every other row, so at most
                // one row stays checked. Deselecting stores none (or id 0) for that kind.
                boolean isSelected = !v.isSelected();
                if (isSelected) {
                    clearCheckedExceptView(view);
                }
                v.setSelected(isSelected);
                int viewType = (Integer) view.getTag();
                switch (viewType) {
                    case TAG_ATTACHMENT:
                        Attachment attachment = (Attachment) view.getTag(R.id.tag_attachment);
                        // The flag in the position used for an uploaded attachment is true only
                        // when selecting, and the id is the attachment's id when selected,
                        // otherwise 0.
                        UserData.getCvSelectionPreference()
                                .saveCoverLetterPreference(false, false, isSelected, isSelected ? attachment.getId() : 0);
                        break;
                    case TAG_LOCAL_ATTACHMENT:
                        VisitorData.getVisitorData(getActivity()).setCoverLetterSelectionId(isSelected ? Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER : Constant.K_COVER_LETTER.ID_NONE);
                        break;
                    case TAG_DEFAULT_COVER_LETTER:
                        // Online and default selections go to the member preference when logged
                        // in, otherwise to the visitor's stored selection id.
                        if (UserData.isLogined()) {
                            UserData.getCvSelectionPreference().saveCoverLetterPreference(false, isSelected, false, 0);
                        } else {
                            VisitorData.getVisitorData(getActivity()).setCoverLetterSelectionId(isSelected ? Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER : Constant.K_COVER_LETTER.ID_NONE);
                        }
                        break;
                    case TAG_ONLINE_COVER_LETTER:
                        if (UserData.isLogined()) {
                            UserData.getCvSelectionPreference().saveCoverLetterPreference(isSelected, false, false, 0);
                        } else {
                            VisitorData.getVisitorData(getActivity()).setCoverLetterSelectionId(isSelected ? Constant.K_COVER_LETTER.ID_ONLINE_COVER_LETTER : Constant.K_COVER_LETTER.ID_NONE);
                        }
                        break;
                }
            }
        });
        return view;
    }

    /**
     * The default row has its more-action hidden; its subtitle view replaces the one found in
     * initViews as default_coverletter_lastUpdateTv.
     */
    private View getDefaultCoverItemView() {
        View view = getListItemView();
        view.setTag(TAG_DEFAULT_COVER_LETTER);
        TextView titleTv = (TextView) view.findViewById(R.id.title_textView);
        titleTv.setText(R.string.Recruit_Default_Cover_Letter);
        view.findViewById(R.id.jobList_moreaction).setVisibility(View.INVISIBLE);
        default_coverletter_lastUpdateTv = (TextView) view.findViewById(R.id.subTitle_textView);
        return view;
    }

    /**
     * Compares by identity, so only the passed row keeps its checkbox state.
     */
    private void clearCheckedExceptView(View exceptView) {
        for (View v : viewList) {
            if (exceptView != v) {
                v.findViewById(R.id.default_checkBox_bg).setSelected(false);
            }
        }
    }

    /**
     * Visitor rows: the default row first, checked when the visitor's stored id is the default
     * letter, then the local upload if one exists.
     */
    private void setupVisitorUI() {
        viewList.clear();
        View defaultCover_view = getDefaultCoverItemView();
        defaultCover_view.findViewById(R.id.default_checkBox_bg)
                .setSelected(VisitorData.getVisitorData(getActivity()).getCoverLetterSelectionId() == Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER);
        viewList.add(defaultCover_view);
        setupVisitorCoverLetter();
    }

    private void setupVisitorCoverLetter() {
        LocalUploadCoverLetterData data = LocalUploadCoverLetterData.getLocalUploadCoverData(getActivity());
        if (data.hasLocalUploadCoverLetter()) {
            View view = getListItemView();
            view.setTag(TAG_LOCAL_ATTACHMENT);
            TextView titleTv = (TextView) view.findViewById(R.id.title_textView);
            titleTv.setText(data.getName());
            // The subtitle is set only when formatting yields a non-empty date string; otherwise
            // it keeps the layout's text.
            String updatedDate = DateUtil.dateToString(getString(R.string.date_format), data.getLastUpdateDate());
            if (!TextUtils.isEmpty(updatedDate)) {
                TextView subtitleTv = (TextView) view.findViewById(R.id.subTitle_textView);
                subtitleTv.setText("(" + getString(R.string.Last_Update) + " : " + updatedDate + ")");
            }
            view.findViewById(R.id.default_checkBox_bg)
                    .setSelected(VisitorData.getVisitorData(getActivity()).getCoverLetterSelectionId() == Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER);
            viewList.add(view);
        }
    }

    /**
     * Appends a read-only AttachmentView with title and, when an update date exists, the formatted
     * date into uploadContainer.
     */
    private void addAttachmentView(CoverLetterAttachment attachment) {
        AttachmentView view = new AttachmentView(getActivity());
        TextView titleTv = view.getTitleTextView();
        titleTv.setText(attachment.getTitle());
        if (attachment.getUpdateDate() != null) {
            String updateDate = DateUtil.dateToString(getString(R.string.date_format), attachment.getUpdateDate());
            TextView lastUpdate = view.getLastUpdateTextView();
            lastUpdate.setText(getString(R.string.Last_Update) + " : " + updateDate);
        }
        uploadContainer.addView(view);
    }

    /**
     * Member rows in order: online letter, default letter, then each server attachment; checkbox
     * states come from the saved selection preference.
     */
    private void setupMemberUI() {
        CvSelectionPreferenceData data = UserData.getCvSelectionPreference();
        viewList.clear();
        View onlineCover_view = getListItemView();
        onlineCover_view.setTag(TAG_ONLINE_COVER_LETTER);
        TextView titleTv = (TextView) onlineCover_view.findViewById(R.id.title_textView);
        titleTv.setText(R.string.your_online_cover_letter);
        onlineCover_view.findViewById(R.id.jobList_moreaction).setVisibility(View.INVISIBLE);
        onlineCover_view.findViewById(R.id.default_checkBox_bg).setSelected(data.isOnlineCover());
        if (!TextUtils.isEmpty(UserData.getCoverLetterData().getOnlineCoverLetterUpdatedDate())) {
            TextView subtitleTv = (TextView) onlineCover_view.findViewById(R.id.subTitle_textView);
            subtitleTv.setText(
                    "(" + getString(R.string.Last_Update) + ": " + UserData.getCoverLetterData().getOnlineCoverLetterUpdatedDate() + ")");
        }
        viewList.add(onlineCover_view);
        View defaultCover_view = getDefaultCoverItemView();
        defaultCover_view.findViewById(R.id.default_checkBox_bg).setSelected(data.isDefaultCover());
        viewList.add(defaultCover_view);

        setupMemberCoverLetter();

        // Marks that member rows have been built at least once.
        initFinished = true;
    }

    private void setupMemberCoverLetter() {
        CvSelectionPreferenceData data = UserData.getCvSelectionPreference();
        if (UserData.getCoverLetterData() != null) {
            Attachment[] attachments = UserData.getCoverLetterData().getAttachment();
            // The row whose attachment id equals the saved upload selection starts checked; with
            // no match, no attachment row is checked.
            int selectedCoverLetterId = data.getSelectedUploadCoverId();
            for (int i = 0; i < attachments.length; i++) {
                Attachment attachment = attachments[i];
                View view = getListItemView();
                view.setTag(TAG_ATTACHMENT);
                view.setTag(R.id.tag_attachment, attachment);
                if (attachment.getId() == selectedCoverLetterId) {
                    view.findViewById(R.id.default_checkBox_bg).setSelected(true);
                }
                TextView titleTv = (TextView) view.findViewById(R.id.title_textView);
                titleTv.setText(attachment.getDocName());
                TextView subtitleTv = (TextView) view.findViewById(R.id.subTitle_textView);
                // The server's date text is shown as-is, unlike the visitor row which formats a
                // date value.
                String updateTime = "(" + getString(R.string.Last_Update) + ": " + attachment.getUpdatedDate() + ")";
                subtitleTv.setText(updateTime);
                viewList.add(view);
            }
        }
    }

    /**
     * Rebuilds uploadContainer from the array: removes old children, updates the edit item's
     * visibility, then adds one wired AttachmentView per entry. A null array leaves the container
     * empty and hides the edit item.
     */
    protected void dataBindAttachment(Attachment[] attachments, LinearLayout uploadContainer) {
        uploadContainer.removeAllViews();
        if (menuEdit != null) {
            menuEdit.setVisible(attachments != null && attachments.length > 0);
        }
        if (attachments == null) {
            return;
        }
        int length = attachments.length;
        for (int i = 0; i < length; i++) {
            final Attachment attachment = attachments[i];
            AttachmentView view = new AttachmentView(getActivity());
            view.setOnPreviewListener(new AttachmentView.OnPreviewListener() {

                @Override
                public void onPreview(AttachmentView v) {
                    // Preview starts a download of this attachment; attachmentId and fileExt are
                    // set first because CVDownloadTask reads them.
                    attachmentId = attachment.getId();
                    fileExt = attachment.getDocExt();
                    new CVDownloadTask().execute();
                }
            });
            TextView titleTv = view.getTitleTextView();
            TextView lastUpdate = view.getLastUpdateTextView();
            titleTv.setTextColor(getResources().getColor(R.color.main_text_grey_color));
            lastUpdate.setTextColor(getResources().getColor(R.color.main_text_grey_color));
            view.setOnTickLestener(new AttachmentView.OnTickListener() {

                @Override
                public void onTick(AttachmentView v, boolean tick) {
                    // Unticking stores ID_NONE rather than the attachment's id, which clears the
                    // selection.
                    updateSelectionState(tick ? attachment.getId() : Constant.K_COVER_LETTER.ID_NONE);
                }
            });
            view.setOnDeleteListener(new AttachmentView.OnDeleteListener() {

                @Override
                public void onDelete(AttachmentView v) {
                    attachmentId = attachment.getId();
                    // Edit mode is closed before the delete request starts, restoring ticks and
                    // the bottom layout.
                    openEditMode(false);
                    new CVDeleteTask().execute();
                }
            });

            titleTv.setText(attachment.getDocName());
            lastUpdate.setText(getString(R.string.Last_Update) + " : " + attachment.getUpdatedDate());
            uploadContainer.addView(view);
        }
    }

    /**
     * Stores the chosen id and restyles rows to match: visitors' choice goes to VisitorData,
     * members' to the selection preference. Alpha 1 shows a tick and 0 hides it while keeping its
     * space in the layout.
     */
    private void updateSelectionState(int id) {
        JSONObject json = UserData.getMemberInfoJson();
        if (json == null) {
            VisitorData vd = VisitorData.getVisitorData(getActivity());
            vd.setCoverLetterSelectionId(id);
            // default cover
            defaultCoverTickView.setAlpha(id == Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER ? 1 : 0);

            // The selected row's title and date turn blue and the others grey, so colour and tick
            // always change together.
            default_coverletter_titleTv.setTextColor(id == Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER ? getResources().getColor(R.color.text_blue) :
                    getResources().getColor(R.color.main_text_grey_color));

            default_coverletter_lastUpdateTv.setTextColor(id == Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER ? getResources().getColor(R.color.text_blue) :
                    getResources().getColor(R.color.main_text_grey_color));

            // Upload cover
            uploadCoverTickView.setAlpha(id == Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER ? 1 : 0);

            upload_coverletter_titleTv.setTextColor(id == Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER ? getResources().getColor(R.color.text_blue) :
                    getResources().getColor(R.color.main_text_grey_color));

            upload_coverletter_lastUpdateTv.setTextColor(id == Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER ? getResources().getColor(R.color.text_blue) :
                    getResources().getColor(R.color.main_text_grey_color));

        } else {
            UserData.getCvSelectionPreference().saveCoverLetterPreference(id);
            // Online cover
            onlineCoverTickView.setAlpha(id == Constant.K_COVER_LETTER.ID_ONLINE_COVER_LETTER ? 1 : 0);
            // default cover
            defaultCoverTickView.setAlpha(id == Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER ? 1 : 0);
            // Upload cover
            for (int i = 0; i < uploadContainer.getChildCount(); i++) {
                // Every child is cast to AttachmentView and paired with attachments[i] by index;
                // extra children beyond the array length would fail.
                AttachmentView av = (AttachmentView) uploadContainer.getChildAt(i);
                av.setTick(id == attachments[i].getId());
                av.getTitleTextView().setTextColor(id == attachments[i].getId() ? getResources().getColor(R.color.text_blue) :
                        getResources().getColor(R.color.main_text_grey_color));
                av.getLastUpdateTextView().setTextColor(id == attachments[i].getId() ? getResources().getColor(R.color.text_blue) :
                        getResources().getColor(R.color.main_text_grey_color));
            }
        }
    }

    private void onPreviewOnlineCoverLetter() {
        Intent intent = new Intent(getActivity(), CoverLetterPreviewActivity.class);
        // The boolean extra tells CoverLetterPreviewActivity which letter to show; the default
        // preview uses isDefaultCover instead.
        intent.putExtra("isOnlineCover", true);
        getActivity().startActivity(intent);
    }

    private void onPreviewDefaultCoverLetter() {
        Intent intent = new Intent(getActivity(), CoverLetterPreviewActivity.class);
        intent.putExtra("isDefaultCover", true);
        getActivity().startActivity(intent);
    }

    private void previewUploadAttachment() {
        // Below API 33 both storage permissions must already be granted; if the check fails, the
        // preview is simply not opened.
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU // not granted from API 33; the file is the app's own
                && !PermissionUtil.checkPermission(getActivity(), permissions)) {
            return;
        }
        LocalUploadCoverLetterData data = LocalUploadCoverLetterData.getLocalUploadCoverData(getActivity());
        File file = data.getFile();
        // No stored file means nothing to preview, so it returns quietly.
        if (file == null) {
            return;
        }
        String ext = FileUtil.getSuffix(file);
        // The file is copied to a fixed temp name that each preview overwrites, e.g. "letter.docx"
        // becomes TEMP_DIR/temp.docx, and the copy is opened in an external app; with no app for
        // the type a toast is shown.
        String targetPath = FilePolicy.TEMP_DIR + "/temp." + ext;
        FileUtil.copy(file.getAbsolutePath(), targetPath);
        File tempFile = new File(targetPath);
        try {
            AppLauncher.openFile(getContext(), tempFile);
        } catch (ActivityNotFoundException e) {
            ToastHelper.MakeShortText(getString(R.string.Error_Cannot_find_app_to_open_this_file));
        }
    }


    /**
     * Visitors swap the upload tick for the delete icon; members switch each AttachmentView's
     * delete mode and hide the online and default ticks. The bottom button area is gone while
     * editing.
     */
    private void openEditMode(boolean enable) {
        JSONObject json = UserData.getMemberInfoJson();
        if (json == null) {
            uploadCoverTickView.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
            uploadCoverDeleteView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        } else {
            for (int i = 0; i < uploadContainer.getChildCount(); i++) {
                AttachmentView av = (AttachmentView) uploadContainer.getChildAt(i);
                av.enableDeleteMode(enable);
            }
            onlineCoverTickView.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
            defaultCoverTickView.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        }
        menuEdit.setTitle(enable ? R.string.DONE : R.string.Edit);
        bottomLayout.setVisibility(enable ? View.GONE : View.VISIBLE);
        isEdit = enable;
    }

    /**
     * Asks the server to check the file's name, size and type (IsValidating "Y", no file content)
     * before the real upload.
     */
    private class CVUploadValidationTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        private boolean isValid = false;
        private boolean hasLoggedIn = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(getActivity(), null, getString(R.string.Validating_the_File) + "...");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_UPLOAD);
            List<NameValuePair> params = new ArrayList<>(4);
            params.add(new BasicNameValuePair("filename", documentName));
            params.add(new BasicNameValuePair("docname", documentName));
            params.add(new BasicNameValuePair("filesize", Long.toString(documentSize)));
            params.add(new BasicNameValuePair("type", documentType));
            params.add(new BasicNameValuePair("IsValidating", "Y"));
            // Preset to true so a network or parse failure is not treated as logged out; it then
            // falls through to the error dialog with the fail_to_upload message.
            hasLoggedIn = true;
            try {
                String responseBody = HttpUtil.getInstance().syncPostString(url, NameValuePairListConverter.toMap(params));
                JSONObject json = (JSONObject) (new JSONTokener(responseBody)).nextValue();
                hasLoggedIn = json.getBoolean("HasLoggedIn");
                isValid = json.getBoolean("IsValid");
                message = json.getString("Message");
            } catch (Exception e) {
                e.printStackTrace();
                message = getString(R.string.fail_to_upload);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();
            // A logged-out answer triggers a re-login, and this validation is started again only
            // if that login succeeds.
            if (!hasLoggedIn) {
                LoginFragment.reLogin(new LoginFragment.LoginedListener(getActivity()) {

                    @Override
                    public void onLogined(boolean hasLogined) {
                        if (hasLogined) {
                            new CVUploadValidationTask().execute();
                        }
                    }
                });
                return;
            }

            if (!isValid || !hasLoggedIn) {
                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
                return;
            }
            // Only a valid answer from a logged-in session moves on to the actual upload.
            new CVUploadTask().execute();
        }
    }


    /**
     * Sends the file content to the same upload URL without the validating flag, then refreshes
     * the list on success.
     */
    private class CVUploadTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        private boolean isValid = false;
        private boolean hasLoggedIn = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = ProgressDialog.show(getActivity(), "", getString(R.string.Uploading) + "...");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_UPLOAD);
            String encodedFile = null;
            try {
                // Reads the whole file through its URI and Base64-encodes it with flag 0
                // (DEFAULT); a read failure sets the fail_to_upload message and skips the request,
                // leaving both flags false.
                encodedFile = android.util.Base64.encodeToString(UriUtil.Companion.fileBtyes(getContext(), fileUri), 0);
            } catch (Exception e1) {
                Log.e(TAG, e1.toString());
                message = getString(R.string.fail_to_upload);
                return null;
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>(5);
            params.add(new BasicNameValuePair("filename", documentName));
            params.add(new BasicNameValuePair("docname", documentName));
            params.add(new BasicNameValuePair("file", SecurityEncodeHelper.EncodeString(encodedFile)));
            params.add(new BasicNameValuePair("type", documentType));
            params.add(new BasicNameValuePair("fileSize", Long.toString(documentSize)));
            try {
                // 60000 ms gives the request 60 seconds, since the body carries the whole encoded
                // file.
                String responseBody = HttpUtil.getInstance().setTimeout(60000).syncPostString(url, NameValuePairListConverter.toMap(params));
                JSONObject json = (JSONObject) (new JSONTokener(responseBody)).nextValue();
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
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();
            // This task has no re-login path: a logged-out answer shows the server message like
            // any other failure.
            if (!isValid || !hasLoggedIn) {
                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
                return;
            } else {
                new RefreshAttachmentListTask().execute();
            }
        }
    }

    /**
     * Serves the prebuilt row views from viewList; getItemId and getItemViewType both return the
     * row's TAG_* value.
     */
    private class ViewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public Object getItem(int position) {
            return viewList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (Integer) viewList.get(position).getTag();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored because each row is a distinct prebuilt view that holds its
            // own checkbox state.
            return viewList.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return (Integer) viewList.get(position).getTag();
        }
    }

    private class CVDeleteTask extends AsyncTask<Void, Void, Void> {
        private boolean isValid = false;
        private boolean hasLoggedIn = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((BaseActivity)getActivity()).showLoadView();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_DELETE);
            List<NameValuePair> params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("id", Integer.toString(attachmentId)));
            params.add(new BasicNameValuePair("type", documentType));
            try {
                String responseBody = HttpUtil.getInstance().syncPostString(url, NameValuePairListConverter.toMap(params));
                JSONObject json = (JSONObject) (new JSONTokener(responseBody)).nextValue();
                hasLoggedIn = json.getBoolean("HasLoggedIn");
                isValid = json.getBoolean("IsValid");
                message = json.getString("Message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            ((BaseActivity)getActivity()).hideLoadView();
            // A network or parse failure leaves both flags false, so it lands in this dialog with
            // whatever message is set.
            if (!isValid || !hasLoggedIn) {
                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
            } else {
                new RefreshAttachmentListTask().execute();

                CvSelectionPreferenceData data = UserData.getCvSelectionPreference();
                // If the deleted attachment was the saved selection, the selection is cleared.
                if (data.getSelectedCoverLetterId() == attachmentId) {
                    data.saveCoverLetterPreference(Constant.K_COVER_LETTER.ID_NONE);
                }
            }
        }
    }

    /**
     * Renames the attachment in attachmentId to cvname on the server, retrying after a re-login
     * when the session has expired.
     */
    private class CVRenameTask extends AsyncTask<Void, Void, Void> {
        private boolean isValid;
        private boolean hasLoggedIn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((BaseActivity)getActivity()).showLoadView();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_RENAME);
            List<NameValuePair> params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("id", Integer.toString(attachmentId)));
            params.add(new BasicNameValuePair("name", cvname));
            params.add(new BasicNameValuePair("type", documentType));
            // Preset to true so a network failure shows the cannot_process message instead of
            // starting a re-login.
            hasLoggedIn = true;
            try {
                String responseBody = HttpUtil.getInstance().syncPostString(url, NameValuePairListConverter.toMap(params));
                JSONObject json = (JSONObject) (new JSONTokener(responseBody)).nextValue();
                hasLoggedIn = json.getBoolean("HasLoggedIn");
                isValid = json.getBoolean("IsValid");
                message = json.getString("Message");
            } catch (Exception e) {
                e.printStackTrace();
                message = getString(R.string.cannot_process);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ((BaseActivity)getActivity()).hideLoadView();
            if (!hasLoggedIn) {
                LoginFragment.reLogin(new LoginFragment.LoginedListener(getActivity()) {

                    @Override
                    public void onLogined(boolean hasLogined) {
                        if (hasLogined) {
                            new CVRenameTask().execute();
                        }
                    }
                });
                return;
            }
            if (!isValid || !hasLoggedIn) {
                MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), message);
            } else {
                new RefreshAttachmentListTask().execute();
            }
        }
    }

    boolean dropbox;

    /**
     * Fetches the attachment as JSON with the file inside, reports progress, then writes the file
     * to the temp directory and opens it.
     */
    private class CVDownloadTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog pd;
        private boolean isValid = false;
        private boolean hasLoggedIn = false;
        double fileSize;
        double downloaded;
        InputStream input;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage(getString(R.string.Downloading) + "...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The id and type are appended as query parameters to the download URL.
            String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_MEMBER_CV_DOWNLOAD) + "&id=" + Integer.toString(attachmentId) + "&type=" + documentType;

            try {
                URL uurl = new URL(url);
                URLConnection connection = uurl.openConnection();
                connection.setDoOutput(true);
                // The session id is sent as a cookie; identity encoding asks for an uncompressed
                // body so Content-Length matches the stream read for progress.
                connection.setRequestProperty("Cookie", SessionHelper.GetSessionId());
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                fileSize = connection.getContentLength();
                input = connection.getInputStream();
                char[] buffer = new char[1024];
                int count;
                StringWriter sw = new StringWriter();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                while ((count = reader.read(buffer)) != -1) {
                    sw.write(buffer, 0, count);
                    downloaded += count;
                    // Progress is the share read so far of the reported length, e.g. 256000 of
                    // 512000 gives 50.
                    publishProgress((int) ((downloaded / fileSize) * 100));
                }
                // Forces the bar to 100 once the stream ends.
                publishProgress(100);
                input.close();
                String responseBody = sw.toString();
                JSONObject json = (JSONObject) (new JSONTokener(responseBody)).nextValue();
                hasLoggedIn = json.getBoolean("HasLoggedIn");
                // The server's IsValid goes into the fragment field isDownloaded; the CV field is
                // decoded by SecurityEncodeHelper here and Base64-decoded in onPostExecute.
                isDownloaded = json.getBoolean("IsValid");
                message = json.getString("Message");
                cvBytes = SecurityEncodeHelper.DecodeString(json.getString("CV"));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the stream when an exception skipped the close inside the try block.
                if (input != null) {
                    try {
                        input.close();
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
        protected void onPostExecute(Void aVoid) {
            pd.dismiss();
            // Fails with a toast when the answer was invalid, the session was logged out or no CV
            // content arrived, e.g. after a network error.
            if (!isDownloaded || !hasLoggedIn || cvBytes == null) {
                ToastHelper.MakeShortText(getString(R.string.cannot_process));
            } else {
                byte[] data = Base64.decode(cvBytes, 0);
                // fileExt is appended with no separator: id 42 and ext ".pdf" give
                // TEMP_DIR/42.pdf.
                String path = FilePolicy.TEMP_DIR + "/" + Integer.toString(attachmentId) + fileExt;
                try {
                    // append=false overwrites any earlier download of the same attachment.
                    FileOutputStream os = new FileOutputStream(path, false);
                    os.write(data);
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastHelper.MakeShortText(getString(R.string.cannot_process));
                    return;
                }
                File file = new File(path);
                try{
                    AppLauncher.openFile(getContext(), file);
                }catch (ActivityNotFoundException e) {
                    ToastHelper.MakeShortText(getString(R.string.Error_Cannot_find_app_to_open_this_file));
                }

            }
        }
    }

    /**
     * Reloads the member rows after an upload, rename or delete; its background step does nothing
     * and the work happens in onPostExecute.
     */
    private class RefreshAttachmentListTask extends AsyncTask<Void, Void, Void> {
        boolean hasLoggedIn = false;
        boolean isError = false;
        CoverLetterData clData = null;
        CvData cvData = null;
        String errMsg = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((BaseActivity)getActivity()).showLoadView();
        }


        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            ((BaseActivity)getActivity()).hideLoadView();
            if (isError) {
                ToastHelper.MakeLongText(getString(R.string.cannot_get_data));
                return;
            } else {
                // For members it logs in again with the stored email and password and rebuilds the
                // rows in the login callback; for visitors nothing happens.
                if (UserData.getMemberInfoJson() != null) {
                    try {
                        LoginFragment.Login(UserData.getMemberInfoJson().getString("EMAIL"),
                                UserData.getMemberInfoJson().getString("kUserPwd"), new LoginFragment.LoginedListener(getActivity()) {

                                    @Override
                                    public void onLogined(boolean hasLogined) {
                                        RefreshAttachmentListTask.this.hasLoggedIn = hasLogined;
                                        // A failed login starts another refresh task, which tries
                                        // the login again.
                                        if (!RefreshAttachmentListTask.this.hasLoggedIn) {
                                            new RefreshAttachmentListTask().execute();
                                            return;
                                        }
                                        setupMemberUI();
                                        swipeMenuListView.setAdapter(new ViewsAdapter());
                                        // message holds the text left by the task that started
                                        // this refresh; an empty one becomes Success.
                                        if (TextUtils.isEmpty(message)) {
                                            message = getString(R.string.Success);
                                        }
                                        MessageBox.ShowMsgDialog(getActivity(), getString(R.string.DONE), message);
                                        // Marks the hosting activity's result as OK to signal that
                                        // the list changed.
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
    }

    /**
     * Maps the URL's file extension to a MIME type through the platform table; returns null when
     * there is no extension or the type is unknown.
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
     * Reads a whole file into an array sized by file.length(); the loop keeps reading until the
     * array is full or the stream ends, e.g. reads of 6 and then 4 bytes fill a 10-byte file. A
     * short read throws, and the stream is closed in finally either way.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
        long length = file.length();
        byte[] bytes = new byte[(int) length];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }
        return bytes;
        } finally {
            is.close();
        }
    }

    /**
     * Selects the row clicked, but only outside edit mode. A row whose tick is hidden (alpha 0)
     * becomes the selection; clicking a row already ticked leaves ID_NONE, which clears the
     * selection.
     */
    private OnClickListener selectionListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (isEdit) {
                return;
            }
            int selectionId = Constant.K_COVER_LETTER.ID_NONE;
            switch (view.getId()) {
                case R.id.my_onlineCoverLetterRow:
                    if (onlineCoverTickView.getAlpha() == 0) {
                        selectionId = Constant.K_COVER_LETTER.ID_ONLINE_COVER_LETTER;
                    }
                    break;
                case R.id.default_cover_letterRow:
                    if (defaultCoverTickView.getAlpha() == 0) {
                        selectionId = Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER;
                    }
                    break;
                case R.id.attachmentRow:
                    if (uploadCoverTickView.getAlpha() == 0) {
                        selectionId = Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER;
                    }
                    break;
                default:
                    break;
            }
            updateSelectionState(selectionId);
        }
    };

    /**
     * Opens the preview that matches the clicked arrow; any exception from the online preview is
     * swallowed.
     */
    private OnClickListener previewListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.onlineCover_arrow_layout:
                    try {
                        onPreviewOnlineCoverLetter();
                    } catch (Exception e) {
                    }
                    break;
                case R.id.defaultCover_arrow_layout:
                    onPreviewDefaultCoverLetter();
                    break;
                case R.id.uploadAttachment_arrow_layout:
                    previewUploadAttachment();
                    break;
            }
        }
    };

    /**
     * The upload button checks limits first: members may hold at most 5 server attachments and
     * visitors one local file; only under the limit does it open the selector, whose result comes
     * back through onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myCoverLetter_uploadBtn:
                JSONObject json = UserData.getMemberInfoJson();
                if (json != null) {
                    if (UserData.getCoverLetterData().getAttachment().length >= 5) {
                        MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), getString(R.string.max_cover_letter, 5));
                        return;
                    }
                } else {
                    LocalUploadCoverLetterData data = LocalUploadCoverLetterData.getLocalUploadCoverData(getActivity());
                    if (data.hasLocalUploadCoverLetter()) {
                        MessageBox.ShowMsgDialog(getActivity(), getString(R.string.ATTENTION_PLEASE), getString(R.string.max_cover_letter, 1));
                        return;
                    }
                }
                Intent intent = new Intent(getActivity(), UploadSelectorActivity.class);
                intent.putExtra("HEADER_TITLE", getString(R.string.upload_cover_letter));
                startActivityForResult(intent, REQUEST_CODE_UPLOAD_SELECTOR);
                break;
        }
    }
}

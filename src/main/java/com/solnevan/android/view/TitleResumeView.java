/*
 * Builds the resume picker rows inside the expandable list inherited from TitleRCView, and handles
 * picking and previewing one. setupViews fills the list from one of two sources. For a logged-in
 * member it adds the online resume, the mobile resume, attachment rows and possibly an upload row;
 * for a visitor it adds the mobile resume plus either the stored upload or an upload row. It then
 * restores the saved choice. Each row's tag holds an Integer id: clicking a row stores that id in
 * selectedId and persists it, and previewOnClick later uses selectedId to open the matching
 * preview.
 */
package com.solnevan.android.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.findjobs.JobApplicationActivity;
import com.solnevan.android.activity.resume.CoverLetterPreviewActivity;
import com.solnevan.android.activity.resume.MobileResumeActivity;
import com.solnevan.android.common.Constant;
import com.solnevan.android.data.LocalUploadResumeData;
import com.solnevan.android.data.UserData;
import com.solnevan.android.data.VisitorData;
import com.solnevan.android.model.member.Attachment;
import com.solnevan.android.policy.FilePolicy;
import com.solnevan.android.utils.AppLauncher;
import com.solnevan.android.utils.FileUtil;

import java.io.File;

public class TitleResumeView extends TitleRCView {
    /**
     * Members with this many attachments or more get no upload row; see setupMemberData.
     */
    private static final int kMaxMemberAttachments = 5;
    
    public TitleResumeView(Context context) {
        this(context, null);
    }

    public TitleResumeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public TitleResumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Assigns the inherited documentType field before any rows are built.
        documentType = "R";
        
        setupViews();
    }

    public void refreshViews() {
        // Keeps the first child of extendedView and drops every row after it, so setupViews can
        // add a fresh set without duplicating rows.
        extendedView.removeViews(1, extendedView.getChildCount() - 1);
        // Forgets the old upload row, which was just removed, so setUploadOnClickListener does not
        // attach to a detached view; setupViews may add a new one.
        uploadView = null;
        setupViews();
    }
    
    private void setupViews() {
        // Login state decides the row source, and the same check decides where the selection is
        // read from and saved to.
        if (UserData.isLogined()) {
            setupMemberData();
        } else {
            setupVisitorData();
        }
        setupDefaultSelected();
    }
    
    private void setupDefaultSelected() {
        if (UserData.isLogined()) {
            selectedId = UserData.getCvSelectionPreference().getSelectedResumeId();
        } else {
            selectedId = VisitorData.getVisitorData(getContext()).getResumeSelectionId();
        }
        // Looks up the row whose tag matches the saved id; if none matches, the button text and
        // preview visibility stay as they were.
        View view = findViewInExtendedViewByTag(selectedId);
        if (view != null) {
            button.setText(((TextView)view.findViewById(R.id.title_textView)).getText());
            previewLayout.setVisibility(View.VISIBLE);
            view.setSelected(true);
        }
    }
    
    private void setupMemberData() {
        // The online resume row is added even when getCvData() is null; it then shows the layout's
        // default texts but still carries ID_ONLINE_RESUME.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.resume_coverletter_item, null);
        if (UserData.getCvData() != null) {
            ((TextView)view.findViewById(R.id.title_textView)).setText(R.string.Your_Online_Resume);
            ((TextView)view.findViewById(R.id.subTitle_textView)).setText("(" + getContext().getString(R.string.Last_Update) + ": " + 
                    UserData.getCvData().getOnlineCvUpdatedDate() + ")");
        }
        view.setTag(Integer.valueOf(Constant.K_RESUME.ID_ONLINE_RESUME));
        view.setOnClickListener(itemOnclickListener);
        extendedView.addView(view);
        
        addMobileResume();
        
        if (UserData.getCvData() != null) {
            Attachment[] attachments = UserData.getCvData().getAttachment();
            // A null attachment array adds no rows. Each row is tagged with the attachment's own
            // id, which the default branch of previewOnClick later matches.
            for (int i = 0; attachments != null && i < attachments.length; i ++) {
                Attachment attachment = attachments[i];
                view = LayoutInflater.from(getContext()).inflate(R.layout.resume_coverletter_item, null);
                ((TextView)view.findViewById(R.id.title_textView)).setText(attachment.getDocName());
                ((TextView)view.findViewById(R.id.subTitle_textView)).setText("(" + getContext().getString(R.string.Last_Update) + ": " + 
                        attachment.getUpdatedDate() + ")");
                view.setTag(Integer.valueOf(attachment.getId()));
                view.setOnClickListener(itemOnclickListener);
                extendedView.addView(view);
            }
            // Example: 3 attachments gives 3 < 5, so the upload row appears; 5 attachments hides
            // it. With no CV data, neither attachment rows nor the upload row are added.
            if (attachments == null || attachments.length < kMaxMemberAttachments) {
                addUploadView(getContext().getString(R.string.upload_resume));
            }
        }
    }
    
    private void addMobileResume() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.resume_coverletter_item, null);
        ((TextView)view.findViewById(R.id.title_textView)).setText(R.string.mobile_resume);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing or empty stored date makes the row show the not-yet-created text instead of a
        // date.
        String lastUpdate = pref.getString("pref_mobile_resume_last_update_date", "");
        if (TextUtils.isEmpty(lastUpdate)) {
            ((TextView)view.findViewById(R.id.subTitle_textView)).setText(R.string.not_yet_create);
        } else {
            ((TextView)view.findViewById(R.id.subTitle_textView)).setText("(" + getContext().getString(R.string.Last_Update) + ": " + lastUpdate + ")");
        }
        view.setTag(Integer.valueOf(Constant.K_RESUME.ID_MOBILE_RESUME));
        view.setOnClickListener(itemOnclickListener);
        extendedView.addView(view);
    }
    
    private void setupVisitorData() {
        addMobileResume();
        
        LocalUploadResumeData data = LocalUploadResumeData.getLocalUploadResumeData(getContext());
        // A visitor sees either the stored upload or an upload row, never both.
        if (data.hasLocalUploadResume()) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.resume_coverletter_item, null);
            ((TextView)view.findViewById(R.id.title_textView)).setText(data.getName());
            // The local date is formatted with the app's date_format string, whereas member rows
            // show the date values as received.
            String dateString = DateUtil.dateToString(getContext().getString(R.string.date_format), data.getLastUpdateDate());
            ((TextView)view.findViewById(R.id.subTitle_textView)).setText("(" + getContext().getString(R.string.Last_Update) + ": " + dateString + ")");
            view.setTag(Integer.valueOf(Constant.K_RESUME.ID_LOCAL_UPLOAD_RESUME));
            view.setOnClickListener(itemOnclickListener);
            extendedView.addView(view);
        } else {
            addUploadView(getContext().getString(R.string.upload_resume));
        }
    }
    
    private View.OnClickListener itemOnclickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Drops the earlier selection before this row is marked selected below.
            clearSelected();
            button.setText(((TextView)view.findViewById(R.id.title_textView)).getText());
            // Every row built here is tagged with an Integer, so this cast holds for them.
            selectedId = ((Integer)view.getTag()).intValue();
            // Persists the choice to the same store setupDefaultSelected reads, so the pick
            // survives refreshViews.
            if (UserData.isLogined()) {
                UserData.getCvSelectionPreference().saveResumePreference(selectedId);
            } else {
                VisitorData.getVisitorData(getContext()).setResumeSelectionId(selectedId);
            }
            previewLayout.setVisibility(View.VISIBLE);
            // Collapses the list and resets the arrow after a pick, and clears any shown error
            // because a choice now exists.
            extendedView.setVisibility(View.GONE);
            arrow.setSelected(false);
            view.setSelected(true);
            clearError();
        }
    };
    
    @Override
    protected void previewOnClick() {
        super.previewOnClick();
        // The ID constants are compile-time ints, as case labels require; any other value is
        // treated as an attachment id.
        switch (selectedId) {
        case Constant.K_RESUME.ID_ONLINE_RESUME:
            // online cv
            goToOnlineResumePreviewActivity();
            break;
        case Constant.K_RESUME.ID_LOCAL_UPLOAD_RESUME:
            // uploaded cv
            previewUploadResume();
            break;
        case Constant.K_RESUME.ID_MOBILE_RESUME:
            // mobile cv
            goToMobileResume();
            break;
        case Constant.K_RESUME.ID_NONE:
            break;
        default:
            // Without CV data no attachment can match, so nothing opens.
            if (UserData.getCvData() == null) {
                break;
            }
            // Scans the attachments for the selected id; on a match, the inherited attachmentId,
            // fileExt and dropbox fields are set before CVDownloadTask is started with no
            // arguments.
            Attachment[] attachments = UserData.getCvData().getAttachment();
            for (int i = 0; attachments != null && i < attachments.length; i ++) {
                Attachment attachment = attachments[i];
                if (selectedId == attachment.getId()) {
                    attachmentId = attachment.getId();
                    fileExt = attachment.getDocExt();
                    dropbox = false;
                    new CVDownloadTask().execute();
                }
            }
            break;
        }
    }
    
    private void goToMobileResume() {
        // The context is cast to Activity, so this view must be hosted by an Activity; the result
        // returns to that Activity's onActivityResult under CODE_RESUME_SELECTOR.
        Intent intent = new Intent(getContext(), MobileResumeActivity.class);
        ((Activity)getContext()).startActivityForResult(intent, JobApplicationActivity.CODE_RESUME_SELECTOR);
    }

    private void goToOnlineResumePreviewActivity() {
        Intent intent = new Intent(getContext(), CoverLetterPreviewActivity.class);
        intent.putExtra("isFromMemberApply", true);
        intent.putExtra("isOnlineCv", true);
        // A plain startActivity: unlike the mobile resume, no result is requested.
        getContext().startActivity(intent);
    }
    
    private void previewUploadResume() {
        LocalUploadResumeData data = LocalUploadResumeData.getLocalUploadResumeData(getContext());
        File dirty = data.getFile();
        // With no stored file there is nothing to preview.
        if (dirty == null) {
            return;
        }
        String ext = FileUtil.getSuffix(dirty);
        // The copy always gets the fixed name temp.<ext> in FilePolicy.TEMP_DIR, keeping only the
        // original suffix; for example, a stored cv.pdf is opened as TEMP_DIR/temp.pdf.
        String fileName = FilePolicy.TEMP_DIR + "/temp." + ext;
        FileUtil.copy(dirty.getAbsolutePath(), fileName);
        dirty = new File(fileName);
        
        try {
            AppLauncher.openFile(getContext(), dirty);
        } catch (ActivityNotFoundException e) {
            ToastHelper.MakeShortText(getContext().getString(R.string.Error_Cannot_find_app_to_open_this_file));
        }
    }
    
    @Override
    public View.OnClickListener getUploadOnClickListener() {
        return uploadOnClickListener;
    }
    
    @Override
    public void setUploadOnClickListener(View.OnClickListener listener) {
        uploadOnClickListener = listener;
        // If the upload row already exists it gets the listener right away; otherwise only the
        // field is stored.
        if (uploadView != null) {
            uploadView.setOnClickListener(uploadOnClickListener);
        }
    }
}

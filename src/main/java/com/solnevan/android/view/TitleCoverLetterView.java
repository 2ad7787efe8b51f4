/*
 * Builds a selectable list of cover letters inside the parent's extendedView and previews the
 * chosen one. The list always starts with a default letter. Logged-in members then get an online
 * letter, a row for each uploaded attachment, and an upload row while they hold fewer than five
 * attachments. Visitors get either their one locally uploaded letter or an upload row. Each row is
 * tagged with an integer id. Clicking a row stores that id in selectedId, saves it to member
 * preferences or visitor data, shows its title on the button and reveals the preview.
 * previewOnClick then dispatches on selectedId to open a preview screen, the local file, or a
 * download of the matching attachment.
 */
package com.solnevan.android.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.ToastHelper;

import com.solnevan.android.R;
import com.solnevan.android.activity.resume.CoverLetterPreviewActivity;
import com.solnevan.android.common.Constant;
import com.solnevan.android.data.LocalUploadCoverLetterData;
import com.solnevan.android.data.UserData;
import com.solnevan.android.data.VisitorData;
import com.solnevan.android.model.member.Attachment;
import com.solnevan.android.policy.FilePolicy;
import com.solnevan.android.utils.AppLauncher;
import com.solnevan.android.utils.FileUtil;

import java.io.File;

public class TitleCoverLetterView extends TitleRCView {

    /**
     * Limit on member attachments before the upload row disappears: 3 attachments show an upload
     * row, 5 do not, and a null array counts as none.
     */
    private static final int kMaxMemberAttachments = 5;

    public TitleCoverLetterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleCoverLetterView(Context context) {
        this(context, null);
    }

    public TitleCoverLetterView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        documentType = "L";
        // Runs after documentType is set, so the rows are built with it already in place.
        setupViews();
    }

    public void refreshViews() {
        // Removes every row except index 0. For example, 6 children remove 5 starting at index 1,
        // and setupViews then rebuilds the rows from the current login state.
        extendedView.removeViews(1, extendedView.getChildCount() - 1);
        // Drops the old upload row reference before setupViews may add a fresh one.
        uploadView = null;
        setupViews();
    }

    private void setupViews() {

        if (UserData.isLogined()) {
            setupMemberData();
        } else {
            setupVisitorData();
        }

        // Must follow row creation, because it looks up the saved id among the tags of the rows
        // just added.
        setupDefaultSelected();
    }

    private void setupDefaultSelected() {
        if (UserData.isLogined()) {
            selectedId = UserData.getCvSelectionPreference()
                    .getSelectedCoverLetterId();
        } else {
            selectedId = VisitorData.getVisitorData(getContext())
                    .getCoverLetterSelectionId();
        }

        // If the saved id matches no row, for example an attachment that is no longer listed,
        // nothing is marked selected and the button text and preview stay as they were.
        View defaultOpt = findViewInExtendedViewByTag(selectedId);

        if (defaultOpt != null) {

            button.setText(((TextView) defaultOpt
                    .findViewById(R.id.title_textView)).getText());
            previewLayout.setVisibility(VISIBLE);
            defaultOpt.setSelected(true);
        }
    }

    /**
     * The online row is added even when no cover letter data exists; it then keeps the layout's
     * own texts but still carries the online id tag.
     */
    private void setupMemberData() {
        addDefaultCoverLetter();

        View onlineView = LayoutInflater.from(getContext()).inflate(
                R.layout.resume_coverletter_item, null);

        if (UserData.getCoverLetterData() != null) {
            ((TextView) onlineView.findViewById(R.id.title_textView))
                    .setText(R.string.your_online_cover_letter);

            ((TextView) onlineView.findViewById(R.id.subTitle_textView))
                    .setText("("
                            + getContext().getString(R.string.Last_Update)
                            + ": "
                            + UserData.getCoverLetterData()
                                    .getOnlineCoverLetterUpdatedDate() + ")");
        }

        onlineView.setTag(Constant.K_COVER_LETTER.ID_ONLINE_COVER_LETTER);
        onlineView.setOnClickListener(itemOnclickListener);
        extendedView.addView(onlineView);

        // Without cover letter data a member gets no attachment rows and no upload row.
        if (UserData.getCoverLetterData() != null) {

            Attachment[] attachments = UserData.getCoverLetterData()
                    .getAttachment();

            // add attachment data
            for (int idx = 0; attachments != null && idx < attachments.length; idx++) {

                Attachment attach = attachments[idx];

                View indexView = LayoutInflater.from(getContext()).inflate(
                        R.layout.resume_coverletter_item, null);

                ((TextView) indexView.findViewById(R.id.title_textView))
                        .setText(attach.getDocName());
                ((TextView) indexView.findViewById(R.id.subTitle_textView))
                        .setText("("
                                + getContext().getString(R.string.Last_Update)
                                + ": " + attach.getUpdatedDate() + ")");
                // The click handler reads every tag back as Integer, so this id has to box to
                // Integer for that cast to succeed.
                indexView.setTag(attach.getId());
                indexView.setOnClickListener(itemOnclickListener);
                extendedView.addView(indexView);
            }

            if (attachments == null
                    || attachments.length < kMaxMemberAttachments) {
                addUploadView(getContext().getString(
                        R.string.upload_cover_letter));
            }
        }

    }

    /**
     * A visitor sees either the stored local letter or the upload row, never both, so there is at
     * most one visitor upload.
     */
    private void setupVisitorData() {
        addDefaultCoverLetter();

        LocalUploadCoverLetterData localCoverData = LocalUploadCoverLetterData
                .getLocalUploadCoverData(getContext());
        if (localCoverData.hasLocalUploadCoverLetter()) {
            View indexView = LayoutInflater.from(getContext()).inflate(
                    R.layout.resume_coverletter_item, null);

            ((TextView) indexView.findViewById(R.id.title_textView))
                    .setText(localCoverData.getName());

            // Uses the date_format string resource as the pattern for the stored upload date.
            String strDate = DateUtil.dateToString(
                    getContext().getString(R.string.date_format),
                    localCoverData.getLastUpdateDate());
            ((TextView) indexView.findViewById(R.id.subTitle_textView))
                    .setText("("
                            + getContext().getString(R.string.Last_Update)
                            + ": " + strDate + ")");

            indexView.setTag(Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER);
            indexView.setOnClickListener(itemOnclickListener);
            extendedView.addView(indexView);
        } else {
            addUploadView(getContext().getString(R.string.upload_cover_letter));
        }
    }

    private void addDefaultCoverLetter() {
        View defaultView = LayoutInflater.from(getContext()).inflate(
                R.layout.resume_coverletter_item, null);

        ((TextView) defaultView.findViewById(R.id.title_textView))
                .setText(R.string.Recruit_Default_Cover_Letter);
        ((TextView) defaultView.findViewById(R.id.subTitle_textView))
                .setText(null);
        defaultView.setTag(Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER);
        defaultView.setOnClickListener(itemOnclickListener);
        extendedView.addView(defaultView);
    }

    /**
     * Shared by every row. clearSelected runs first so only the clicked row ends up selected. The
     * chosen id is persisted per login state, which is what setupDefaultSelected reads back when
     * the list is rebuilt.
     */
    private OnClickListener itemOnclickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            clearSelected();

            button.setText(((TextView) v.findViewById(R.id.title_textView))
                    .getText());
            selectedId = (Integer) v.getTag();

            if (UserData.isLogined()) {
                UserData.getCvSelectionPreference().saveCoverLetterPreference(
                        selectedId);
            } else {
                VisitorData.getVisitorData(getContext())
                        .setCoverLetterSelectionId(selectedId);
            }

            previewLayout.setVisibility(VISIBLE);
            // Collapses the list and resets the arrow state once a choice is made.
            extendedView.setVisibility(View.GONE);
            arrow.setSelected(false);
            v.setSelected(true);

            clearError();
        }
    };

    @Override
    protected void previewOnClick() {
        super.previewOnClick();

        // -3: local uploaded letter, -2: default letter, -1: online letter
        switch (selectedId) {
        case Constant.K_COVER_LETTER.ID_LOCAL_UPLOAD_COVER_LETTER:
            previewUploadAttachment();
            break;

        case Constant.K_COVER_LETTER.ID_DEFAULT_COVER_LETTER:
            onPreviewDefaultCoverLetter();
            break;

        case Constant.K_COVER_LETTER.ID_ONLINE_COVER_LETTER:
            onPreviewOnlineCoverLetter();
            break;

        case Constant.K_COVER_LETTER.ID_NONE:
            break;

        default:

            // Any other id is treated as a member attachment id; with no cover letter data there
            // is nothing to match.
            if (UserData.getCoverLetterData() == null) {
                break;
            }

            Attachment[] attachments = UserData.getCoverLetterData()
                    .getAttachment();

            // A linear search by id: a match sets attachmentId, fileExt and dropbox before
            // starting CVDownloadTask, while an id with no match does nothing.
            for (int index = 0; attachments != null && index < attachments.length; index++) {

                Attachment attach = attachments[index];

                if (selectedId == attach.getId()) {
                    attachmentId = attach.getId();
                    fileExt = attach.getDocExt();
                    dropbox = false;
                    new CVDownloadTask().execute();
                }
            }
            break;
        }

    }

    /**
     * The online and default previews open the same activity; only the boolean extra differs.
     */
    private void onPreviewOnlineCoverLetter() {
        Intent intent = new Intent(getContext(),
                CoverLetterPreviewActivity.class);
        intent.putExtra("isOnlineCover", true);
        getContext().startActivity(intent);
    }

    private void onPreviewDefaultCoverLetter() {
        Intent intent = new Intent(getContext(),
                CoverLetterPreviewActivity.class);
        intent.putExtra("isDefaultCover", true);
        getContext().startActivity(intent);
    }

    private void previewUploadAttachment() {

        LocalUploadCoverLetterData data = LocalUploadCoverLetterData
                .getLocalUploadCoverData(getContext());

        File file = data.getFile();

        // Without a stored file the preview silently does nothing.
        if (file == null) {
            return;
        }

        String fileExt = FileUtil.getSuffix(file);
        // The temp name depends only on the extension, so each preview of the same type writes to
        // the same path in TEMP_DIR.
        String toFilePath = FilePolicy.TEMP_DIR + "/temp." + fileExt;
        FileUtil.copy(file.getAbsolutePath(), toFilePath);
        File newFile = new File(toFilePath);

        try {
            AppLauncher.openFile(getContext(), newFile);
        } catch (ActivityNotFoundException e) {
            // If no app can open the copied file, the exception is turned into a short toast
            // instead of propagating.
            ToastHelper
                    .MakeShortText(getContext()
                            .getString(
                                    R.string.Error_Cannot_find_app_to_open_this_file));
        }
    }
}

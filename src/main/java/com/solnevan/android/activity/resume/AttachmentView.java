/*
 * A list row that inflates the attachment_item layout, exposes its title and last-update text
 * views, and switches between a tick mode and a delete mode. The tick state is not kept in a
 * field: it is read from and written to the tick image's alpha, where 1 means ticked and 0
 * unticked. Taps on the whole row, the arrow area and the remove image all go through one onClick,
 * which forwards each tap to whichever of the three listeners is set, passing this view.
 */
package com.solnevan.android.activity.resume;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevan.android.R;

public class AttachmentView extends FrameLayout implements View.OnClickListener {
    private TextView titleTextView;
    private TextView lastUpdateTextView;
    private ImageView tickImg;
    private ImageView removeImg;

    private OnDeleteListener onDeleteListener;
    private OnPreviewListener onPreviewListener;
    /**
     * Fired only when the user taps the row; setTick changes the state without notifying it.
     */
    private OnTickListener onTickLestener;


    public AttachmentView(Context context) {
        super(context);
        this.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With a null root the inflated layout is added as a child without the layout params
        // declared on its root element.
        addView(LayoutInflater.from(context).inflate(R.layout.attachment_item,null));
        titleTextView=findViewById(R.id.attachment_titleTv);
        lastUpdateTextView=findViewById(R.id.attachment_lastUpdateTv);
        tickImg=findViewById(R.id.myResume_mobileResumeTickImageView);
        removeImg=findViewById(R.id.myResume_mobileResumeLeftImageView);

        // This view is the click listener for all three tap targets, and onClick tells them apart
        // by view id.
        removeImg.setOnClickListener(this);
        findViewById(R.id.arrow_layout).setOnClickListener(this);
        findViewById(R.id.attachment_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attachment_layout:
                // Ticking is only possible while the tick image is shown (not in delete mode)
                if (View.INVISIBLE != tickImg.getVisibility()) {
                    // The new state is the inverse of the current alpha: at alpha 0, isTick() is
                    // false, so isTick becomes true, alpha is set to 1 and the listener receives
                    // true.
                    boolean isTick = !isTick();
                    // The tick is hidden through alpha rather than visibility, so the visibility
                    // check above can still tell delete mode apart.
                    tickImg.setAlpha(isTick ? 1.0F : 0.0F);
                    if (null!=onTickLestener)onTickLestener.onTick(this,isTick);

                }

                break;
            case R.id.arrow_layout:
                if (null!=onPreviewListener)onPreviewListener.onPreview(this);
                break;
            case R.id.myResume_mobileResumeLeftImageView:
                if (null!=onDeleteListener)onDeleteListener.onDelete(this);
                break;
        }
    }
    /**
     * Swaps which image is shown, using INVISIBLE so the row keeps its space. While delete mode is
     * on, row taps no longer toggle the tick, and the tick alpha is left untouched, so the ticked
     * state returns when the mode is turned off.
     */
    public void enableDeleteMode(boolean enable) {
        if (enable) {
            tickImg.setVisibility(View.INVISIBLE);
            removeImg.setVisibility(View.VISIBLE);
        } else {
            tickImg.setVisibility(View.VISIBLE);
            removeImg.setVisibility(View.INVISIBLE);
        }
    }


    public void setTick(boolean tick) {
        tickImg.setAlpha(tick ? 1.0F : 0.0F);
    }
    /**
     * Any non-zero alpha counts as ticked.
     */
    public boolean isTick(){return tickImg.getAlpha()!=0.0F;}

    public OnDeleteListener getOnDeleteListener() {
        return onDeleteListener;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    public OnPreviewListener getOnPreviewListener() {
        return onPreviewListener;
    }

    public void setOnPreviewListener(OnPreviewListener onPreviewListener) {
        this.onPreviewListener = onPreviewListener;
    }

    public OnTickListener getOnTickLestener() {
        return onTickLestener;
    }

    public void setOnTickLestener(OnTickListener onTickLestener) {
        this.onTickLestener = onTickLestener;
    }



    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getLastUpdateTextView() {
        return lastUpdateTextView;
    }

    public ImageView getTickImg() {
        return tickImg;
    }

    public interface OnTickListener{
        void onTick(AttachmentView view,boolean select);
    }
    public interface OnDeleteListener {
        void onDelete(AttachmentView view);
    }
    public interface OnPreviewListener {
        void onPreview(AttachmentView view);
    }
}

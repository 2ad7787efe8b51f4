/*
 * Extends the base alert with a confirm button and a cancel button, both inflated into the custom
 * view container, each with its own optional AlertViewOnClickListener. Both buttons hide the alert
 * without animation before calling their listener. The text of each button can be set from a
 * resource id or a CharSequence.
 */
package com.solnevan.android.view.alert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solnevan.android.R;

public class ConfirmCancelAlertView extends AlertView
{
    /**
     * Both buttons are assigned in initViews during the super constructor; with no field
     * initializers, those assignments are kept.
     */
    protected Button confirmButton;
    protected Button cancelButton;

    protected LinearLayout linearLayout;

    protected AlertViewOnClickListener confirmListener;
    protected AlertViewOnClickListener cancelListener;

    public ConfirmCancelAlertView(Context context, ViewGroup rootView)
    {
        super(context, rootView);
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        // inflate attaches the button layout to customViewContainer and returns the container,
        // which is then searched for the row.
        linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.confirm_cancel_buttons, customViewContainer)
                .findViewById(R.id.linearLayout);

        confirmButton = (Button) linearLayout.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ConfirmCancelAlertView.this.hide(false);

                if(confirmListener != null)
                {
                    confirmListener.alertViewOnClick();
                }
            }
        });

        // Looked up inside linearLayout, not alertView, so it gets this layout's button rather
        // than the base layout's view with the same id. Its click goes to the listener below, not
        // to AlertView.onClick, so alertViewListener is not called for it.
        cancelButton = (Button) linearLayout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hiding first means the listener runs with the alert already detached from
                // rootView.
                ConfirmCancelAlertView.this.hide(false);

                if(cancelListener != null)
                {
                    cancelListener.alertViewOnClick();
                }
            }
        });
    }

    public AlertViewOnClickListener getConfirmListener()
    {
        return confirmListener;
    }

    public void setConfirmListener(AlertViewOnClickListener confirmListener)
    {
        this.confirmListener = confirmListener;
    }

    public void setConfirmTitle(int stringResource)
    {
        confirmButton.setText(stringResource);
    }

    public void setConfirmTitle(CharSequence text)
    {
        confirmButton.setText(text);
    }

    public AlertViewOnClickListener getCancelListener()
    {
        return cancelListener;
    }

    public void setCancelListener(AlertViewOnClickListener cancelListener)
    {
        this.cancelListener = cancelListener;
    }

    public void setCancelTitle(int stringResource)
    {
        cancelButton.setText(stringResource);
    }

    public void setCancelTitle(CharSequence text)
    {
        cancelButton.setText(text);
    }

    public interface AlertViewOnClickListener
    {
        void alertViewOnClick();
    }
}

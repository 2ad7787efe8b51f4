/*
 * Extends the base alert with a single confirm button placed in the custom view container;
 * clicking it hides the alert at once and then calls the optional AlertViewOnClickListener.
 */
package com.solnevan.android.view.alert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solnevan.android.R;

public class ConfirmAlertView extends AlertView
{
    /**
     * Assigned in initViews, which runs inside the super constructor; these fields have no
     * initializers, so those assignments are kept.
     */
    protected Button confirmButton;

    protected LinearLayout linearLayout;

    protected AlertViewOnClickListener confirmListener;

    public ConfirmAlertView(Context context, ViewGroup rootView)
    {
        super(context, rootView);
    }

    @Override
    protected void initViews()
    {
        super.initViews();

        // inflate with a root attaches the layout to customViewContainer and returns that
        // container, so findViewById searches it for the button row.
        linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.default_button, customViewContainer)
                .findViewById(R.id.linearLayout);

        confirmButton = (Button) linearLayout.findViewById(R.id.defaultButton);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hidden before the listener runs, so the listener can show this or another alert
                // again.
                ConfirmAlertView.this.hide(false);

                if(confirmListener != null)
                {
                    confirmListener.alertViewOnClick();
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

    public interface AlertViewOnClickListener
    {
        void alertViewOnClick();
    }
}

/*
 * Adds a text field to the confirm alert and keeps the confirm button enabled only while the field
 * holds text; hiding clears the field's focus first.
 */
package com.solnevan.android.view.alert;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solnevan.android.R;

public class EditTextAlertView extends ConfirmAlertView
{
    protected EditText editText;

    public EditTextAlertView(Context context, ViewGroup rootView)
    {
        super(context, rootView);

        // Runs after the super constructor, when initViews has already set linearLayout; index 0
        // puts the field before the confirm button in the row.
        editText = (EditText) LayoutInflater.from(context).inflate(R.layout.default_edittext, null);
        linearLayout.addView(editText, 0);

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Checked after every edit; for example, deleting the last character gives length
                // 0 and disables the button.
                confirmButton.setEnabled(s.length() > 0);
            }
        });
    }

    @Override
    public void hide(boolean animated)
    {
        // Focus is dropped while the field is still attached, before the view is removed.
        editText.clearFocus();

        super.hide(animated);
    }

    public EditText getEditText()
    {
        return editText;
    }
}

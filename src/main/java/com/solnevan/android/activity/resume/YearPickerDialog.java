/*
 * Asks for a range of years with two NumberPickers spanning the hundred years up to the current
 * year. Both pickers are set up in the constructor. The OK handler is attached in show, where it
 * checks that from is not after to before passing the range to OnSelectedListener and dismissing
 * the dialog.
 */
package com.solnevan.android.activity.resume;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.solnevan.android.R;

import java.util.Calendar;

public class YearPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private static final int Years = 100;
    private final int thisYear;
    private OnSelectedListener onSelectedListener;
    private NumberPicker numberPickerFrom, numberPickerTo;
    private TextView fromTextView;

    interface OnSelectedListener {
        void onSelected(int from, int to);
    }

    protected YearPickerDialog(Context context, OnSelectedListener onSelectedListener) {
        super(context);
        thisYear = Calendar.getInstance().get(Calendar.YEAR);

        this.onSelectedListener = onSelectedListener;
        View view = LayoutInflater.from(context).inflate(R.layout.year_picker, null);
        fromTextView = (TextView) view.findViewById(R.id.from_text);
        numberPickerFrom = (NumberPicker) view.findViewById(R.id.numberPickerFrom);
        numberPickerTo = (NumberPicker) view.findViewById(R.id.numberPickerTo);

        // With current year Y, both pickers cover Y-100 to Y. From starts at Y-1 and to starts at
        // Y, a one-year range.
        numberPickerFrom.setMaxValue(thisYear);
        numberPickerFrom.setMinValue(thisYear - 100);
        numberPickerFrom.setValue(thisYear-1);
        // Without wrapping, scrolling stops at the oldest and newest year instead of jumping
        // between them.
        numberPickerFrom.setWrapSelectorWheel(false);

        numberPickerTo.setMaxValue(thisYear);
        numberPickerTo.setMinValue(thisYear - 100);
        numberPickerTo.setValue(thisYear);
        numberPickerTo.setWrapSelectorWheel(false);

        // Both buttons get null listeners here, so the neutral button only closes the dialog. The
        // real OK handling is added in show.
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getText(R.string.no), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.OK), (DialogInterface.OnClickListener)null);
        setTitle(R.string.select_years);
        setView(view);
    }

    @Override
    public void show() {
        super.show();
        // getButton returns a button only once the dialog is shown, so the listener is set after
        // super.show(). Replacing it keeps the dialog open when the range is invalid.
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, from Y and to Y-3 moves from to Y-3 and shakes the label. The
                // dialog stays open so the user can confirm the corrected range.
                if (numberPickerFrom.getValue() > numberPickerTo.getValue()) {
                    numberPickerFrom.setValue(numberPickerTo.getValue());
                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                    fromTextView.startAnimation(shake);
                } else {
                    if (onSelectedListener != null) {
                        onSelectedListener.onSelected(numberPickerFrom.getValue(), numberPickerTo.getValue());
                    }
                    YearPickerDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * NumberPicker clamps values outside Y-100 to Y because wrapping is off. The from ≤ to rule is
     * checked only when OK is pressed.
     */
    public void setYears(int fromYear, int toYear) {
        numberPickerFrom.setValue(fromYear);
        numberPickerTo.setValue(toYear);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

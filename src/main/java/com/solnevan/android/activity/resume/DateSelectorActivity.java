/*
 * Lets the user pick one day on a calendar limited by the START_DATE and END_DATE extras. If they
 * are missing, the range runs from now to six months ahead. The first selection returns the Date
 * under SELECTED_DATE with RESULT_OK and closes the screen.
 */
package com.solnevan.android.activity.resume;

import android.content.Intent;
import android.os.Bundle;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.recruitmentday.calendar.CalendarPickerView;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker
 */
public class DateSelectorActivity extends BaseActivity {
    public static final String SELECTED_DATE = "SELECTED_DATE";
    public static final String START_DATE = "START_DATE";
    public static final String END_DATE = "END_DATE";

    private CalendarPickerView calendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_selector_view);

        Intent i = getIntent();
        Date startDate = i.hasExtra(START_DATE) ? (Date)i.getSerializableExtra(START_DATE) : Calendar.getInstance().getTime();
        Date endDate;
        if (i.hasExtra(END_DATE)) {
            endDate = (Date) i.getSerializableExtra(END_DATE);
        } else {
            Calendar c = Calendar.getInstance();
            // The default end is six calendar months ahead, for example the 10th of March gives
            // the 10th of September.
            c.add(Calendar.MONTH, 6);
            endDate = c.getTime();
        }

        calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
        calendar.isDisplayArrow = false;
        // The third argument tells the calendar whether the caller supplied a start date or the
        // current time is used.
        calendar.init(startDate, endDate, i.hasExtra(START_DATE));
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener(){

            @Override
            public void onDateSelected(Date date) {
                Intent intent = new Intent();
                intent.putExtra(SELECTED_DATE, date);
                setResult(RESULT_OK, intent);
                DateSelectorActivity.this.finish();
            }

            // Unselecting a day and the arrows do nothing, so picking a date is the only way this
            // screen returns a result.
            @Override
            public void onDateUnselected(Date date) {

            }

            @Override
            public void onArrowSelected(boolean isNext) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.DateSelectorActivity),DateSelectorActivity.this);
    }
}

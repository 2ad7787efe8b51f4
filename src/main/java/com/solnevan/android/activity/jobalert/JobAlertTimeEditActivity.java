/*
 * Edits the weekdays and time of day for job alerts, stored in the private "K_JOB_ALERT"
 * preferences. On creation, each day's flag is loaded into daysMap and ticks the matching
 * checkbox, and the picker is set from an "HH:mm" time extra. onClickSave reads the checkboxes
 * back, writes every day flag and the time string, commits, and then calls
 * JobAlertService.setAlert before closing with RESULT_OK.
 */
package com.solnevan.android.activity.jobalert;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import cbo.util.ViewUtil;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.services.JobAlertService;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class JobAlertTimeEditActivity extends BaseActivity {

    /**
     * DAYS and CHECKBOX_ID are parallel arrays indexed from Sunday. They must stay the same length
     * and order, because both loops pair DAYS[i] with CHECKBOX_ID[i].
     */
    public static final String[] DAYS = new String[]{"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
    public static final int[] CHECKBOX_ID = new int[]{R.id.jobAlert_sun, R.id.jobAlert_mon, R.id.jobAlert_tue, R.id.jobAlert_wed, R.id.jobAlert_thu, R.id.jobAlert_fri, R.id.jobAlert_sat};
    private Map<String, Boolean> daysMap;
    private TimePicker timePicker;
    private SharedPreferences sp;
    /**
     * 24-hour pattern that matches the 24-hour picker. For example, "07:30" sets hour 7 and minute
     * 30, and 19:05 on the picker saves as "19:05".
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_alert_time_edit);
        initSharedPreferences();
        timePicker = (TimePicker) findViewById(R.id.jobAlert_timePicker);
        timePicker.setIs24HourView(true);
        try {
            // A missing or unparsable "time" extra throws here and is caught below.
            Date selectedDate = sdf.parse(getIntent().getStringExtra("time"));
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(selectedDate);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        } catch (Exception e) {
            // no valid time given: keep the picker's default time
        }
    }

    private void initSharedPreferences() {
        sp = getSharedPreferences("K_JOB_ALERT", MODE_PRIVATE);
        daysMap = new HashMap<String, Boolean>();
        for (String day : DAYS) {
            // Days never saved default to false.
            daysMap.put(day, sp.getBoolean(day, false));
        }
        setDaysCheckBox();
    }

    private void setDaysCheckBox() {
        for (int i = 0; i < DAYS.length; ++i) {
            // Boxes are only ever set to checked; days stored as false leave the box as the layout
            // has it.
            if (daysMap.get(DAYS[i])) {
                CheckBox cb = (CheckBox) findViewById(CHECKBOX_ID[i]);
                cb.setChecked(true);
            }
        }
    }

    public void onClickSave(View view) {
        Date date = ViewUtil.getDateFromTimePicker(timePicker);
        String timeStr = sdf.format(date);

        for (int i = 0; i < DAYS.length; ++i) {
            CheckBox cb = (CheckBox) findViewById(CHECKBOX_ID[i]);
            // The checkbox state, not the loaded map, decides what gets saved.
            daysMap.put(DAYS[i], cb.isChecked());
        }

        SharedPreferences.Editor editor = sp.edit();
        for (String day : DAYS) {
            editor.putBoolean(day, daysMap.get(day));
        }
        editor.putString("k_jobAlert_time", timeStr);
        // commit writes synchronously, so the new values are stored before setAlert runs.
        editor.commit();

        JobAlertService.setAlert(Recruit.getContext());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.JobAlertTimeEditActivity), this);
    }
}

/*
 * Shows the user's saved job alerts, lets them add, edit, preview or delete them up to a limit of
 * five, and holds the on/off switch, days and time for alert delivery. Alerts are rows of a local
 * JobAlert table: initData reads them, sends their keywords, category ids and last preview times
 * to the job alert count endpoint, and builds the string maps in data from the reply, resolving
 * category names from the landing JSON. Each map is tied back to its table row by its
 * created_datetime value, which edit, preview and delete use to look the row up. Add and edit both
 * go through JobAlertSearchItemActivity and return to onActivityResult, which tells them apart by
 * selectedIndex. The schedule lives in the K_JOB_ALERT preferences as one boolean per day in DAYS
 * plus a time string, read by initSharedPreferences and summarised on screen by setDays.
 */
package com.solnevan.android.activity.jobalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import cbo.util.DateUtil;
import cbo.util.ToastHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.activity.findjobs.JobSectionListFragmentActivity;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.common.DB;
import com.solnevan.android.common.Recruit;
import com.solnevan.android.data.UserData;
import com.solnevan.android.model.job.JobAlert;
import com.solnevan.android.services.JobAlertService;
import com.solnevan.android.utils.DialogUtil;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlertFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Request code for JobAlertSearchItemActivity, shared by add and edit; onActivityResult
     * separates the two by selectedIndex.
     */
    private static final int CODE_ALERT_EDIT = 16;
    /**
     * Request code for the preview listing; its result is handled in the branch that runs when the
     * result is not RESULT_OK.
     */
    private static final int JOB_ALERT_PREVIEW = 3;
    /**
     * Request code for JobAlertTimeEditActivity; an OK result only reloads the schedule from
     * preferences.
     */
    private static final int JOB_ALERT_TIME_EDIT =2;

    /**
     * Key in each row map for the count text returned by the server; the list item shows its icon
     * only when this is non-empty and not "0".
     */
    private static final String COUNT = "COUNT";
    /**
     * Checked against data.size() before opening the add screen, so it limits the rows currently
     * shown, not the rows in the table.
     */
    public static final int MAX_JOB_ALERT=5;
    /**
     * Format of the last preview time written to the table and to the LAST_PREVIEW key when a
     * preview returns.
     */
    public static final String DATETIME_FORMAT="yyyy-MM-dd HH:mm:ss";
    private SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
    /**
     * Sunday first; setDays pairs these by index with R.array.shortDay_array, so that array must
     * list its short names in the same order.
     */
    public static final String[] DAYS={"SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"};
    public static final String TIME_FORMAT="HH:mm";

    //view
    private View alertTimeView;
    private Button timeBtn;
    private TextView daysTextView;
    private ListView listView;
    private TextView emptyView;
    private Switch alertSwitch;

    //menu
    private MenuItem menuAdd;


    private SimpleAdapter adapter;
    /**
     * One map per shown alert with the keys created_datetime, KEYWORD, CATEGORY_ID, FUNCTION_ID,
     * CATEGORY_NAME, COUNT and, after a preview, LAST_PREVIEW. The adapter holds this exact list,
     * so it must be replaced only before initViews builds the adapter.
     */
    private List<Map<String, String>> data=new ArrayList<Map<String,String>>();
    /**
     * Row the action sheet was opened on; -1 means the next CODE_ALERT_EDIT result is an add
     * rather than an edit.
     */
    private int selectedIndex=-1;
    /**
     * Per-day flags copied from preferences by initSharedPreferences; every key in DAYS is filled,
     * so setDays can unbox each lookup.
     */
    private Map<String, Boolean> daysMap;
    private SharedPreferences sp;
    /**
     * True while setDays changes the switch from code, so the switch listener does not write all
     * days back to preferences.
     */
    private boolean loadingDays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's own root parameters are not applied against the
        // container.
        return inflater.inflate(R.layout.job_alert, null);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        alertTimeView = findViewById(R.id.alertTimeView);
        timeBtn=(Button) findViewById(R.id.timeBtn);
        daysTextView = (TextView) findViewById(R.id.daysTextView);
        listView = (ListView) findViewById(R.id.listView);
        emptyView=(TextView) findViewById(R.id.emptyText);
        alertSwitch = (Switch) findViewById(R.id.jobAlert_switch);

        // initData runs before initViews because it may replace data with a new list, and the
        // adapter made in initViews must wrap that final list.
        initData();
        initViews();
        // Reads the schedule last, after initViews has set the switch listener; the loadingDays
        // guard keeps that listener from firing during this first load.
        initSharedPreferences();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.jobalert_menu, menu);
        menuAdd=menu.findItem(R.id.action_add);

        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_add){
            // With five rows shown, the add screen is not opened and a toast names the limit
            // instead.
            if(data.size()>=MAX_JOB_ALERT){
                ToastHelper.MakeShortText(getString(R.string.Only_Alert_is_Allowed_Please_Delete_or_Reuse_Existing_Record, MAX_JOB_ALERT));

            }else{
                // Marks the coming result as an add so onActivityResult appends a new row instead
                // of editing the last selected one.
                selectedIndex=-1;
                startActivityForResult(new Intent(getActivity(), JobAlertSearchItemActivity.class), CODE_ALERT_EDIT);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode,final Intent intent) {
        // Only an OK result is applied for add, edit and time edit; any other result code falls
        // through to the preview check.
        if(resultCode==Activity.RESULT_OK){
            if (requestCode == CODE_ALERT_EDIT) {
                try {
                    // Rejects a result whose keyword, category id and function id all match an
                    // existing row. The edited row is compared too, so saving an edit without
                    // changing these three fields also shows the exists dialog.
                    for (Map<String, String> map : data) {
                        if (map.get("KEYWORD").equals(intent.getStringExtra("KEYWORD"))
                                && map.get("CATEGORY_ID").equals(intent.getStringExtra("CATEGORY_ID"))
                                && map.get("FUNCTION_ID").equals(intent.getStringExtra("FUNCTION_ID"))) {
                            Dialog d = DialogUtil.createErrorOKDialog(getActivity(), getString(R.string.job_alert_exist));
                            d.show();
                            return;
                        }
                    }

                    // A selected row means edit: the table row is found by the row's
                    // created_datetime, updated with the four returned values, and the same map is
                    // updated in place so the adapter sees the change.
                    if (selectedIndex > -1) {// go to edit
                        HashMap<String, String> map = (HashMap<String, String>) data.get(selectedIndex);

                        // created_datetime is the only link between a map and its table row; it is
                        // set once when the alert is added and never changed by an edit.
                        JobAlert alertItem = DB.getDb().findFirst(Selector.from(JobAlert.class).where("created_datetime", "=", map.get("created_datetime").toString()));
                        alertItem.setKeyword(intent.getStringExtra("KEYWORD"));
                        alertItem.setJobCatId(intent.getStringExtra("CATEGORY_ID"));
                        alertItem.setJobFuncId(intent.getStringExtra("FUNCTION_ID"));
                        alertItem.setJobCatName(intent.getStringExtra("CATEGORY_NAME"));

                        map.put("KEYWORD", intent.getStringExtra("KEYWORD"));
                        map.put("CATEGORY_ID", intent.getStringExtra("CATEGORY_ID"));
                        map.put("FUNCTION_ID", intent.getStringExtra("FUNCTION_ID"));
                        map.put("CATEGORY_NAME", intent.getStringExtra("CATEGORY_NAME"));
                        DB.getDb().saveOrUpdate(alertItem);
                    } else {// go to add
                        // Current epoch milliseconds as text become the new row's
                        // created_datetime, e.g. "1700000000000", and later identify the row for
                        // edit, preview and delete.
                        String time = Long.valueOf(System.currentTimeMillis()).toString();

                        JobAlert alertItem = new JobAlert();
                        alertItem.setCreatedDatetime(time);
                        alertItem.setKeyword(intent.getStringExtra("KEYWORD"));
                        alertItem.setJobCatId(intent.getStringExtra("CATEGORY_ID"));
                        alertItem.setJobFuncId(intent.getStringExtra("FUNCTION_ID"));
                        alertItem.setJobCatName(intent.getStringExtra("CATEGORY_NAME"));
                        DB.getDb().saveOrUpdate(alertItem);

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("created_datetime", time);
                        map.put("KEYWORD", intent.getStringExtra("KEYWORD"));
                        map.put("CATEGORY_ID", intent.getStringExtra("CATEGORY_ID"));
                        map.put("FUNCTION_ID", intent.getStringExtra("FUNCTION_ID"));
                        map.put("CATEGORY_NAME", intent.getStringExtra("CATEGORY_NAME"));
                        // A new alert has no server count yet, so COUNT is empty and the adapter
                        // hides its icon.
                        map.put(COUNT, "");
                        data.add(map);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Reached only after a successful add or edit; an exception in either path
                    // skips the event, the refresh and the selectedIndex reset.
                    GoogleAnalyticsUtil.SendEvent(getString(R.string.JobAlertSearchItemActivity), "Job Alert - Add Or Edit",intent.getStringExtra("CATEGORY_NAME"));
                    adapter.notifyDataSetChanged();
                    selectedIndex=-1;
                }catch(Exception e){GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);}
            } else if (requestCode == JOB_ALERT_TIME_EDIT) {//returned from time edit activity
                // Reloads time and days from preferences so the button text and day summary show
                // what is stored now.
                initSharedPreferences();
            }
        }else if(requestCode == JOB_ALERT_PREVIEW){//clear red point when job alert "preview button" is clicked
            try {
                HashMap<String, String> map = (HashMap<String, String>) data.get(selectedIndex);
                Date now = new Date();
                Selector query =Selector.from(JobAlert.class).where("created_datetime", "=",map.get("created_datetime").toString());
                JobAlert alertItem = DB.getDb().findFirst(query);
                alertItem.setLastPreviewDatetime(DateUtil.dateToString(DATETIME_FORMAT, now));
                DB.getDb().saveOrUpdate(alertItem);
                map.put("LAST_PREVIEW", DateUtil.dateToString(DATETIME_FORMAT, now));
                map.put(COUNT, "0");
                adapter.notifyDataSetChanged();
            }catch(Exception e){GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);}
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * List adapter that fills title and subtitle from KEYWORD and CATEGORY_NAME, then adjusts the
     * title and the alert icon per row. It reads the fragment's data field, the same list it was
     * built with.
     */
    class Adapter extends SimpleAdapter{
        public Adapter(Context context, List<? extends Map<String, ?>> data,
                       int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v=super.getView(position, convertView, parent);
            String count=data.get(position).get(COUNT);
            String keyword=data.get(position).get("KEYWORD");
            TextView title= (TextView) v.findViewById(R.id.title);
            ImageView alertIcon=(ImageView) v.findViewById(R.id.jobAlertItem_icon);
            // A row with an empty keyword shows "-" as its title instead of blank text.
            if(TextUtils.isEmpty(keyword)){title.setText("-");}
            // The icon shows only for a count that is neither empty nor "0", e.g. "3" shows it, ""
            // and "0" hide it.
            if(TextUtils.isEmpty(count) || count.equals("0")){
                alertIcon.setVisibility(View.GONE);
            }else{
                alertIcon.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }

    //==common method==
    private void initViews() {
        // All three schedule views lead to the same time edit screen through onClick.
        alertTimeView.setOnClickListener(this);
        timeBtn.setOnClickListener(this);
        daysTextView.setOnClickListener(this);

        // Binds KEYWORD to R.id.title and CATEGORY_NAME to R.id.subTitle in job_alert_list_item.
        final String[] from={"KEYWORD", "CATEGORY_NAME"};
        adapter=new Adapter(getActivity(), data, R.layout.job_alert_list_item, from, new int[]{R.id.title, R.id.subTitle});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Turning the switch on selects all seven days and turning it off clears them all; then
        // the schedule is reloaded to refresh the summary and the alert service is rescheduled.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // Ignores changes made by setDays during initSharedPreferences, which would
                // otherwise overwrite a partial day selection with all true or all false.
                if(loadingDays){return;}
                SharedPreferences.Editor editor = sp.edit();
                for(String day:DAYS){
                    editor.putBoolean(day, isChecked);
                }
                editor.commit();
                // Reloading updates the day summary text; the setChecked it makes is skipped by
                // the loadingDays guard.
                initSharedPreferences();
                // Called after commit, so the service sees the new day flags when it reschedules.
                JobAlertService.setAlert(Recruit.getContext());
            }
        });
    }
    /**
     * Loads saved alerts and asks the server for their counts; rows appear in data only when the
     * reply arrives, so the list is empty until then.
     */
    private void initData() {
        List<JobAlert> dataList=null;
        try {
            // Newest first by _id; the server reply is matched to this same order by index.
            dataList=DB.getDb().findAll(Selector.from(JobAlert.class).orderBy("_id",false));
        } catch (DbException e) {
            e.printStackTrace();
        }

        // A failed query leaves dataList null, which is shown the same way as no saved alerts.
        if(dataList==null||dataList.size()==0){
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else{
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            ((BaseActivity)getActivity()).showLoadView();
            // Replaced before initViews creates the adapter, so the adapter wraps this list.
            data=new ArrayList<Map<String,String>>();
            StringBuilder keywordList= new StringBuilder();
            StringBuilder categoryIdList= new StringBuilder();
            StringBuilder timeList= new StringBuilder();
            if(dataList!=null){
                for (JobAlert item : dataList) {
                    // Builds three comma-joined lists in table order, e.g. keywords "java" and
                    // "sales" give "java,sales,", and the trailing comma is then removed.
                    timeList.append(item.getLastPreviewDatetime() + ",");
                    keywordList.append(item.getKeyword() + ",");
                    categoryIdList.append(item.getJobCatId() + ",");
                }
                // Safe because this branch runs only when dataList has at least one item, so each
                // builder ends with a comma.
                keywordList.deleteCharAt(keywordList.length() - 1);
                categoryIdList.deleteCharAt(categoryIdList.length() - 1);
                timeList.deleteCharAt(timeList.length() - 1);
            }
            Map<String, String> params = new HashMap<String, String>(3);
            try {
                // Keywords and preview times are URL-encoded as UTF-8; the category id list is
                // sent as built.
                params.put("JobAlertUpdateDatetime", URLEncoder.encode(timeList.toString(),"UTF-8"));
                params.put("jobAlertKeywordList", URLEncoder.encode(keywordList.toString(), "UTF-8"));
                params.put("jobAlertCategoryIdList", categoryIdList.toString());
            }catch(Exception e){
                GoogleAnalyticsUtil.SendError(Thread.currentThread(), e);
            }
            // Effectively final copy so the callback can index the same list the request was built
            // from.
            final List<JobAlert> finalList = dataList;
            HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_JOB_ALERT_COUNT), params, new HttpUtil.OnFinishListenerRunInActivity(getActivity()) {
                        @Override
                        public void onFinish(String str) {
                            // Skips all work if the fragment has left its activity before the
                            // reply arrives.
                            if (JobAlertFragment.this.getActivity() != null) {
                                ((BaseActivity) JobAlertFragment.this.getActivity()).hideLoadView();
                                // An empty reply leaves the list empty and does not refresh the
                                // adapter.
                                if (!TextUtils.isEmpty(str)) {
                                    try {
                                        JSONObject apiInfo = UserData.getLandingJson();
                                        // Category tree from the landing JSON, used to turn stored
                                        // category and function ids into display names.
                                        JSONArray jobCategoriesNewList_0 = apiInfo.getJSONObject("JobCategories").getJSONArray("JobCategories");
                                        JSONArray jobCategoriesNewList_1 = new JSONObject(str).getJSONArray("JobAlertText");

                                        // JobAlertText holds one count per alert, by index in
                                        // finalList.
                                        for (int i = 0; i < jobCategoriesNewList_1.length(); i++) {
                                            // An alert whose count text is empty is not added to
                                            // the list at all.
                                            if (TextUtils.isEmpty(jobCategoriesNewList_1.getString(i))) {
                                                continue;
                                            }
                                            String catId = finalList.get(i).getJobCatId();
                                            String jobFuncId = finalList.get(i).getJobFuncId();
                                            Map<String, String> m = new HashMap<String, String>();
                                            m.put("created_datetime", finalList.get(i).getCreatedDatetime());
                                            m.put("KEYWORD", finalList.get(i).getKeyword());
                                            m.put("CATEGORY_ID", catId);
                                            m.put("FUNCTION_ID", jobFuncId);

                                            String name = null;
                                            if (apiInfo != null) {
                                                // Picks the name: with a function id that is set and
                                                // not "0", the function's name under the matching
                                                // category; with only a category id, the word for
                                                // all plus the category name; with neither, just the
                                                // word for all.
                                                if ((!TextUtils.isEmpty(catId) && !catId.equals("0")) || (!TextUtils.isEmpty(jobFuncId) && !jobFuncId.equals("0"))) {
                                                    if (!TextUtils.isEmpty(jobFuncId) && !jobFuncId.equals("0")) {
                                                        if (jobCategoriesNewList_0 != null) {
                                                            for (int j = 0; j < jobCategoriesNewList_0.length(); j++) {
                                                                // Category and function ids are compared as strings
                                                                // with the JSON "Id" values, so an id not found in
                                                                // the tree leaves name null.
                                                                if (jobCategoriesNewList_0.getJSONObject(j).getString("Id").equals(catId)){
                                                                    JSONArray finally_jobCategoriesNewList = jobCategoriesNewList_0.getJSONObject(j).getJSONArray("JobFunctions");
                                                                    if (finally_jobCategoriesNewList != null) {
                                                                        for (int k = 0; k < finally_jobCategoriesNewList.length(); k++) {
                                                                            if (finally_jobCategoriesNewList.getJSONObject(k).getString("Id").equals(jobFuncId)) {
                                                                                name = String.valueOf(finally_jobCategoriesNewList.getJSONObject(k).getString("Name"));
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    } else {//else jobFuncId not pick,so just first layer
                                                        if (jobCategoriesNewList_0 != null) {
                                                            for (int l = 0; l < jobCategoriesNewList_0.length(); l++) {
                                                                if (jobCategoriesNewList_0.getJSONObject(l).getString("Id").equals(catId)) {
                                                                    // A category chosen without a function reads as, for
                                                                    // example, "All Sales", from R.string.all plus the
                                                                    // category's Name.
                                                                    name = JobAlertFragment.this.getString(R.string.all) + " " + jobCategoriesNewList_0.getJSONObject(l).getString("Name");
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    name = JobAlertFragment.this.getString(R.string.all);
                                                }
                                            }
                                            // Name stays null when apiInfo is null or no id
                                            // matched, and the adapter then binds that null
                                            // subtitle.
                                            m.put("CATEGORY_NAME", name);
                                            // The server's count text for this alert, which drives
                                            // the row icon.
                                            m.put(COUNT, jobCategoriesNewList_1.getString(i));
                                            data.add(m);
                                        }

                                    } catch (JSONException e) {
                                        // A JSON error stops the loop; rows added before it stay
                                        // and are still shown by the refresh below.
                                        e.printStackTrace();
                                    }
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        }
                    }
                    , null);
        }
    }
    /**
     * Reads the schedule from the K_JOB_ALERT preferences: the time under k_jobAlert_time, "08:30"
     * if unset, and each day in DAYS, false if unset.
     */
    private void initSharedPreferences(){
        sp = getActivity().getSharedPreferences("K_JOB_ALERT", Context.MODE_PRIVATE);
        String timeStr = sp.getString("k_jobAlert_time", "08:30");
        timeBtn.setText(timeStr);

        daysMap = new HashMap<String, Boolean>();
        for(String day:DAYS){
            daysMap.put(day, sp.getBoolean(day, false));
        }

        // Raises the guard so the setChecked calls in setDays do not reach the switch listener.
        loadingDays=true;
        setDays();
        loadingDays=false;
    }
    /**
     * Sets the switch and the day summary from daysMap. No day selected turns the switch off and
     * hides the text; only Saturday and Sunday, all five workdays without weekend, or all seven
     * show Weekend, Workday or EveryDay. Any other mix lists the short names of the selected days
     * in Sunday-first order.
     */
    private void setDays(){
        String[] weekend={"SUNDAY","SATURDAY"};
        String[] workDay={"MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY"};
        boolean isWeekendAllTrue=true;
        boolean isWeekendAllFalse=true;
        for(String day:weekend){
            if(daysMap.get(day)){
                isWeekendAllFalse=false;
            }else{
                isWeekendAllTrue=false;
            }
        }
        boolean isWorkDayAllTrue=true;
        boolean isWorkDayAllFalse=true;
        for(String day:workDay){
            if(daysMap.get(day)){
                isWorkDayAllFalse=false;
            }else{
                isWorkDayAllTrue=false;
            }
        }
        // Each group has an all-true and an all-false flag; a group with some days on and some off
        // has both false and falls through to the short name list.
        if(isWorkDayAllFalse && isWeekendAllFalse){//no day is chosen
            alertSwitch.setChecked(false);
            daysTextView.setText("");
            daysTextView.setVisibility(View.GONE);
            return;

        }else if(isWorkDayAllFalse && isWeekendAllTrue){
            alertSwitch.setChecked(true);
            daysTextView.setText(getString(R.string.Weekend));
            daysTextView.setVisibility(View.VISIBLE);
            return;
        }else if(isWorkDayAllTrue && isWeekendAllFalse){
            alertSwitch.setChecked(true);
            daysTextView.setText(getString(R.string.Workday));
            daysTextView.setVisibility(View.VISIBLE);
            return;
        }else if(isWorkDayAllTrue && isWeekendAllTrue){
            alertSwitch.setChecked(true);
            daysTextView.setText(getString(R.string.EveryDay));
            daysTextView.setVisibility(View.VISIBLE);
            return;
        }
        // Maps each DAYS entry by index to R.array.shortDay_array, which needs at least seven
        // entries.
        String[] array=getActivity().getResources().getStringArray(R.array.shortDay_array);
        Map<String, String> shortDayMap=new HashMap<String, String>();
        for (int i = 0; i < DAYS.length; i++) {
            shortDayMap.put(DAYS[i], array[i]);
        }

        // For example Monday and Wednesday selected give the short names of those two joined by
        // one space.
        StringBuilder showDays = new StringBuilder();
        for(String day:DAYS){
            if(daysMap.get(day)){
                showDays.append(shortDayMap.get(day) + " ");
            }
        }
        // At least one day is selected when this is reached, because the all-off case returned
        // above, so the trailing space always exists.
        showDays.deleteCharAt(showDays.length() - 1);
        alertSwitch.setChecked(true);
        daysTextView.setText(showDays.toString());
        daysTextView.setVisibility(View.VISIBLE);
    }

    private void onClickTimeEdit() {

        // Sends the current button text as the starting time for the editor.
        Intent intent = new Intent(getActivity(), JobAlertTimeEditActivity.class);
        intent.putExtra("time", timeBtn.getText().toString());
        startActivityForResult(intent, JOB_ALERT_TIME_EDIT);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.alertTimeView:
            case R.id.daysTextView:
            case R.id.timeBtn:
                // The schedule editor opens only while the switch is on.
                if(alertSwitch.isChecked()){onClickTimeEdit();}
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
        // Remembered so the preview result in onActivityResult and the edit result know which row
        // they belong to.
        selectedIndex=position;
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setItems(R.array.jboAlert_item_actionSheet, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Action sheet choices by position in R.array.jboAlert_item_actionSheet: 0
                        // preview, 1 edit, 2 delete.
                        if (which == 0) {
                            preview(selectedIndex);
                        } else if (which == 1) {
                            edit(selectedIndex);
                        } else if (which == 2) {
                            delete(selectedIndex);
                        }
                    }
                }).create().show();
    }

    /**
     * After confirmation, deletes the table row found by the row's created_datetime, removes the
     * map at the same position and shows the empty view when no rows remain.
     */
    protected void delete(final int position) {
        DialogUtil
                .createWarningYesNoDialog(getActivity(),
                        getString(R.string.confirmToDelete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,	int whichButton) {
                                try{
                                Selector query = Selector.from(JobAlert.class).where("created_datetime", "=", data.get(position).get("created_datetime").toString());
                                JobAlert alertItem = DB.getDb().findFirst(query);
                                DB.getDb().delete(alertItem);
                                GoogleAnalyticsUtil.SendEvent(getString(R.string.JobAlertSearchItemActivity), "Job Alert - Remove");
                                data.remove(position);
                                adapter.notifyDataSetChanged();
                                if (data == null || data.size() == 0) {
                                    listView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }}catch (Exception e){}
                            }
                        }).show();
    }
    /**
     * Opens the search item screen with the row's map as ALERT_MAP; selectedIndex is already set
     * by onItemClick, so the result is handled as an edit.
     */
    protected void edit(int position) {
        HashMap<String, String> map = (HashMap<String, String>) data.get(position);

        Intent intent = new Intent(getActivity(), JobAlertSearchItemActivity.class);
        intent.putExtra("ALERT_MAP", map);
        startActivityForResult(intent, CODE_ALERT_EDIT);
    }
    /**
     * Opens the job listing with the alert's keyword, category id and function id under searchPath
     * "B"; the return path clears the row's icon.
     */
    protected void preview(int position) {
        GoogleAnalyticsUtil.SendEvent(getString(R.string.JobAlertListingActivity),
                "Job Alert - Preview");

        Map<String, String> map = data.get(position);
        Intent intent = new Intent(getActivity(),
                JobSectionListFragmentActivity.class);
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("searchPath", "B");
        params.put("keyword", map.get("KEYWORD"));
        params.put("jobCatId", map.get("CATEGORY_ID"));
        params.put("jobFuncId", map.get("FUNCTION_ID"));
        intent.putExtra("PARAMS", params);
        intent.putExtra("title",getString(R.string.PreviewJobs));
        startActivityForResult(intent, JOB_ALERT_PREVIEW);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen view each time the fragment resumes, not only when it is first
        // created.
        GoogleAnalyticsUtil.SendScreenView(getString(R.string.JobAlertListingActivity),getActivity());
    }

}

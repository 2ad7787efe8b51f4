/*
 * Lists the salary check job categories held in the cached background JSON from UserData, showing
 * each entry's Name. Tapping a row opens SalaryCheckDetailActivity with the entry's Id and Name as
 * the "ID" and "NAME" extras that the activity reads. The data is read before the adapter is
 * attached, and a missing or malformed list leaves it null, which the adapter treats as zero rows.
 */
package com.solnevan.android.activity.salarycheck;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.base.BaseFragment;
import com.solnevan.android.data.UserData;
import com.solnevan.android.utils.GoogleAnalyticsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalaryCheckFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * JSON keys inside each category object; these differ from the intent extra keys used when
     * launching the detail screen.
     */
    private static final String ID = "Id";
    private static final String NAME = "Name";
    private JSONArray data;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.salary_check, null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The data must be loaded before initViews attaches the adapter; the superclass call runs
        // afterwards.
        initData();
        initViews();
        super.onActivityCreated(savedInstanceState);
    }
    
    private void initData() {
        JSONObject resume = UserData.getBackgroundJson();
        if(resume != null) {
            try {
                // If the background JSON lacks either level of this path, the exception is logged
                // and data stays null.
                data = resume.getJSONObject("salaryCheckJobCategoryList").getJSONArray("SalaryCheckJobCategories");
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void initViews() {
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new SalaryCheckAdapter());
        listView.setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Positions map one-to-one to data indices because the list has no headers. A null
            // data gives zero rows, so no click can reach here.
            JSONObject choice = data.getJSONObject(position);
            String name = choice.getString(NAME);
            String checkId = choice.getString(ID);
            Intent intent = new Intent(getActivity(), SalaryCheckDetailActivity.class);
            intent.putExtra("ID", checkId);
            intent.putExtra("NAME", name);
            startActivity(intent);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        GoogleAnalyticsUtil.SendScreenView(this.getString(R.string.SalaryCheckListingActivity), this.getActivity());
    }
    
    private class SalaryCheckAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            // A null data array yields an empty list instead of a crash.
            if(data != null) {
                return data.length();
            }
            return 0;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                // Inflated only for a new row; the single TextView is cached in a Holder tag for
                // recycled rows.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.category_list_item, null);
                Holder holder = new Holder();
                holder.titleTextView = (TextView) convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            }
            Holder holder = (Holder) convertView.getTag();
            if(data != null) {
                try {
                    JSONObject dataObject = data.getJSONObject(position);
                    String name = dataObject.getString(NAME);
                    holder.titleTextView.setText(name);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
        
        private class Holder {
            public TextView titleTextView;
        }
    }
}

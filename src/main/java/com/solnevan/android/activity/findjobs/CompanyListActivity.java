/*
 * Shows a paged, pull-to-refresh list of companies for one job category, loaded as JSON from the
 * server, and opens an employer-filtered job list when a company is tapped. loadData sends one
 * page request; its callback hands the response to dealWithJson and setupData, which append rows
 * to the shared data list that CompanyAdapter renders. The scroll listener asks for the next page
 * once the loading footer comes into view, and pull-to-refresh restarts from page one. loadingMore
 * and latestRequestId together keep a single request in flight and drop responses that a newer
 * request has replaced.
 */
package com.solnevan.android.activity.findjobs;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.utils.GoogleAnalyticsUtil;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.UrlImageViewUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyListActivity extends BaseActivity {

    /**
     * Keys of each row map; COMPANY_NAME is also the adapter's bound column.
     */
    public static final String COMPANY_NAME = "COMPANY_NAME";
    public static final String COMPANY_ID = "COMPANY_ID";
    public static final String COMPANY_LOGO_URL = "COMPANY_LOGO_URL";
    private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    private SimpleAdapter adapter;
    private PtrClassicFrameLayout mPtrFrame;

    private ListView listView;
    /**
     * Incremented before each request, so the first request sends page 1; refresh resets it to 0.
     */
    private int pageNo = 0;
    private LinearLayout footView;
    /**
     * Picked once per activity instance, a value from 0 to 998, and sent unchanged with every page
     * request.
     */
    private int searchSeed = (int) (Math.random() * 999);

    private View emptyInfoView;

    /**
     * True from the moment a request is sent until its response has been handled; while set,
     * loadData and scroll-triggered loads do nothing.
     */
    private boolean loadingMore = false;

    /**
     * Each request takes the next id, and only the response whose id still equals this value is
     * applied.
     */
    private int latestRequestId = 0;

    /**
     * Fixed category sent with every request and passed on to the job list; it also picks the
     * analytics screen name.
     */
    private String jobCatId = "22000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_section_list);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsUtil.SendScreenView(" Category_Company_List_" + (jobCatId.equals("22000") ? "Beauty" : "General"), this);
    }

    private void initViews() {
        emptyInfoView = findViewById(R.id.emptyInfo);
        emptyInfoView.setVisibility(View.INVISIBLE);
        findViewById(R.id.sectionEmptyNewSearch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CompanyListActivity.this.onBackPressed();
            }
        });
        TextView emptySearchTextView = findViewById(R.id.sectionEmptyText);
        emptySearchTextView.setText(getString(R.string.empty_search_job));
        // Order matters: loadData hides footView, created in initListView, and its callback uses
        // mPtrFrame, created in initRefreshView.
        initRefreshView();
        initListView();
        loadData();
    }

    private void initRefreshView() {
        mPtrFrame = findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Clearing loadingMore lets a refresh start even while a page load is in flight;
                // that older response is then dropped because latestRequestId moves on.
                pageNo = 0;
                loadingMore = false;
                loadData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    private void initListView() {
        listView = findViewById(R.id.list);
        String[] from = new String[]{COMPANY_NAME};
        int[] to = new int[]{R.id.company_name};
        adapter = new CompanyAdapter(this, data, R.layout.company_list_item, from, to);
        listView.setAdapter(adapter);

        //add a layout that can see all list item completely
        View spaceHeaderView = LayoutInflater.from(this).inflate(R.layout.listview_space_header, null);
        // Header and footer are added with no item data, so taps on them give a null item from
        // getItemAtPosition.
        listView.addHeaderView(spaceHeaderView);

        footView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listview_loading_footerview, null);
        listView.addFooterView(footView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item == null) {
                    return;
                }
                String companyId = ((Map<String, String>) item).get(COMPANY_ID);
                // Search parameters go to the job list as a serializable map under "PARAMS",
                // carrying the tapped company's id and the current category.
                HashMap<String, String> param = new HashMap<>();
                param.put("searchPath", "E");
                param.put("searchType", "C");
                param.put("employerId", companyId);
                param.put("jobCatId", jobCatId);
                Bundle bundle = new Bundle();
                bundle.putSerializable("PARAMS", param);
                Intent intent = new Intent(CompanyListActivity.this, JobSectionListFragmentActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (loadingMore) {
                    return;
                } else {
                    // totalItemCount counts the header and footer too; for example, with 3
                    // companies the total is 5, and if all 5 rows fit on screen no load is made. A
                    // GONE footer is never shown, so loading stops once it is hidden.
                    if (footView.isShown() && totalItemCount > visibleItemCount) {
                        loadData();
                    }
                }
            }
        });
    }

    private void loadData() {
        // The footer stays hidden while the list is empty; setupData shows it again when more
        // companies remain.
        if (data == null || data.size() == 0) {
            footView.setVisibility(View.GONE);
        }

        // loadingMore is cleared in onFinish once the latest request's response has been handled.
        if (loadingMore) {
            return;
        }
        pageNo++;
        loadingMore = true;
        final int requestId = ++latestRequestId;
        Map<String, String> params = new HashMap<>();
        params.put("jobCatId", jobCatId);
        params.put("searchPath", "C");
        params.put("searchSeed", "" + searchSeed);
        params.put("page", "" + pageNo);
        String url = AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_COMPANY);
        showLoadView();
        HttpUtil.getInstance().httpGetString(url, params, new HttpUtil.OnFinishListenerRunInActivity(this) {
            @Override
            public void onFinish(String responeString) {
                // The loading view is hidden for every response, stale ones included.
                hideLoadView();
                // A stale response leaves loadingMore alone, since the newer request still owns
                // it.
                if (requestId != latestRequestId) {
                    return;
                }
                // An empty response ends any refresh and swaps the whole list for the empty-state
                // view, even if earlier pages were shown.
                if (TextUtils.isEmpty(responeString)) {
                    loadingMore = false;
                    if (mPtrFrame.isRefreshing()) {
                        mPtrFrame.refreshComplete();
                    }
                    showEmptyInfoView(true);
                    return;
                }
                // Old rows are cleared only when the refresh response arrives, so the list stays
                // filled while the refresh runs.
                if (mPtrFrame.isRefreshing()) {
                    data.clear();
                    mPtrFrame.refreshComplete();
                }
                dealWithJson(responeString);
                loadingMore = false;
            }
        }, null);
    }

    private void dealWithJson(String responeString) {
        try {
            JSONObject json = new JSONObject(responeString);
            // When IsValid is false, nothing changes: rows, footer and empty view stay as they
            // were.
            if (!json.getBoolean("IsValid")) {
                return;
            }
            setupData(json);
        } catch (JSONException e) {
            e.printStackTrace();
            showEmptyInfoView(true);
        }
    }

    private void setupData(JSONObject json) {
        try {
            JSONArray companies = json.getJSONArray("JobCategoryCompanies");
            json.getInt("PageSize");
            int total = json.getInt("Total");
            if (companies != null) {
                for (int i = 0; i < companies.length(); i++) {
                    JSONObject company = companies.getJSONObject(i);
                    Map<String, String> item = new HashMap<>();
                    // Each field is read with getString, so a company missing one of these keys
                    // throws and ends the loop; later companies on that page are skipped.
                    item.put(COMPANY_ID, company.getString("EmployerID"));
                    item.put(COMPANY_LOGO_URL, company.getString("LogoURL"));
                    item.put(COMPANY_NAME, company.getString("Company"));
                    data.add(item);
                }
                adapter.notifyDataSetChanged();
            }
            // Rows gathered so far are compared with the server's Total; e.g. Total 45 with 40
            // rows keeps the footer visible for another page, and at 45 rows it is hidden.
            if (data.size() >= total) {
                footView.setVisibility(View.GONE);
            } else {
                footView.setVisibility(View.VISIBLE);
            }
            if (data.size() < 1) {
                showEmptyInfoView(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showEmptyInfoView(boolean show) {
        // The list frame and the empty-state view are toggled in opposite ways, so only one of
        // them is visible.
        mPtrFrame.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        emptyInfoView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    class CompanyAdapter extends SimpleAdapter {

        public CompanyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            final ImageView logoView = view.findViewById(R.id.company_logo);
            // A recycled row may still show an earlier logo, so the logo is hidden on every bind
            // and made visible only after its image loads.
            logoView.setVisibility(View.GONE);
            if(AppUrl.isBaseProductionUAT()){
                // The position passed here does not count the list header, so it indexes data
                // directly.
                String url = data.get(position).get(COMPANY_LOGO_URL);
                UrlImageViewUtil.setUrlDrawable(logoView, url, new UrlImageViewUtil.Callback() {
                    @Override
                    public void onSuccess(Drawable drawable) {
                        logoView.setVisibility(View.VISIBLE);
                    }
                });
            }
            return view;
        }
    }
}

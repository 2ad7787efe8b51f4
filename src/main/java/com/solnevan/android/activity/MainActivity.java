package com.solnevan.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.solnevan.android.R;
import com.solnevan.android.activity.CoverLetter.CoverLetterFragment;
import com.solnevan.android.activity.advancedsearch.AdvancedSearchFragment;
import com.solnevan.android.activity.applicationhistory.ApplicationHistoryFragment;
import com.solnevan.android.activity.apply_downloaded_job.JobDownloadedFragment;
import com.solnevan.android.activity.article.ArticleListingFragment;
import com.solnevan.android.activity.findjobs.CategorySearchActivity;
import com.solnevan.android.activity.jobalert.JobAlertFragment;
import com.solnevan.android.activity.member.LoginFragment;
import com.solnevan.android.activity.member.MemberRegisterActivity;
import com.solnevan.android.activity.myaccount.MyAccountFragment;
import com.solnevan.android.activity.resume.MyResumeFragment;
import com.solnevan.android.activity.recruitmentday.RecruitmentDayFragment;
import com.solnevan.android.activity.salarycheck.SalaryCheckFragment;
import com.solnevan.android.activity.viewhistory.JobViewedFragment;
import com.solnevan.android.activity.notification.NotificationFragment;
import com.solnevan.android.activity.qr_code.QRCodeFragment;
import com.solnevan.android.activity.setting.AppSettingFragment;
import com.solnevan.android.data.UserData;
import com.solnevan.android.policy.SharePreferencePolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's home: a side menu of screens by title and a content area that shows one fragment at a
 * time. It is singleTask, so notifications and other screens reach it again through onNewIntent.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String KEY_MENU_TITLE = "k_menu_title";

    private static MainActivity instance;

    private DrawerLayout drawerLayout;
    private ListView menuListView;
    private final List<MenuEntry> menuEntries = new ArrayList<>();
    private final MenuAdapter menuAdapter = new MenuAdapter();
    /** True while another screen covers this one: from onStop until it is shown again. */
    private boolean covered;

    /** A menu row: its title and the fragment it shows. */
    private static class MenuEntry {
        final String title;
        final Class<? extends Fragment> fragmentClass;
        final boolean hasBadge;

        MenuEntry(String title, Class<? extends Fragment> fragmentClass, boolean hasBadge) {
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.hasBadge = hasBadge;
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /** Brings MainActivity back to the front and shows the menu entry with that title. */
    public static void backToMainActivity(Activity activity, String title) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(KEY_MENU_TITLE, title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.main_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeAsUpIndicator(R.drawable.icon_menu);

        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawerLayout);
        menuListView = (ListView) findViewById(R.id.main_menuListView);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(this);

        updateMenu();
        displayMainPage();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        covered = false;
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        covered = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        covered = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAppVersion(this);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Opens what the extras of LandingActivity or backToMainActivity ask for. */
    private void handleIntent(Intent intent) {
        String title = intent.getStringExtra(KEY_MENU_TITLE);
        if (!TextUtils.isEmpty(title)) {
            displayByTitle(title);
        }
        if (intent.getBooleanExtra("k_is_from_myjobs_notification", false)) {
            displayByTitle(getString(R.string.my_jobs));
        }
        // a tapped push notification: its Page and Url, handed on by LandingActivity
        String page = intent.getStringExtra("Page");
        if ("Notification".equals(page)) {
            displayByTitle(getString(R.string.notification));
        } else if (!TextUtils.isEmpty(page)) {
            String url = intent.getStringExtra("Url");
            NotificationFragment.openPage(this, page, url == null ? "" : url);
        }
    }

    /** Rebuilds the menu for the login state and the notification badge. */
    public void updateMenu() {
        menuEntries.clear();
        addMenuEntry(R.string.find_jobs, AdvancedSearchFragment.class);
        addMenuEntry(R.string.browse_by_category, CategorySearchActivity.class);
        if (UserData.isLogined()) {
            addMenuEntry(R.string.member_my_account, MyAccountFragment.class);
        } else {
            addMenuEntry(R.string.member_login, LoginFragment.class);
        }
        addMenuEntry(R.string.my_resume, MyResumeFragment.class);
        addMenuEntry(R.string.my_cover_letter, CoverLetterFragment.class);
        addMenuEntry(R.string.my_jobs, JobAlertFragment.class);
        addMenuEntry(R.string.view_history, JobViewedFragment.class);
        addMenuEntry(R.string.job_downloaded, JobDownloadedFragment.class);
        addMenuEntry(R.string.job_applyed, ApplicationHistoryFragment.class);
        addMenuEntry(R.string.recruitment_day, RecruitmentDayFragment.class);
        addMenuEntry(R.string.salary_check, SalaryCheckFragment.class);
        addMenuEntry(R.string.magazine, ArticleListingFragment.class);
        menuEntries.add(new MenuEntry(getString(R.string.notification), NotificationFragment.class, true));
        if (UserData.isLogined()) {
            addMenuEntry(R.string.setting_qr_scan, QRCodeFragment.class);
        }
        addMenuEntry(R.string.setting, AppSettingFragment.class);
        menuAdapter.notifyDataSetChanged();
    }

    public void updateMenuLogin() {
        updateMenu();
    }

    private void addMenuEntry(int titleResId, Class<? extends Fragment> fragmentClass) {
        menuEntries.add(new MenuEntry(getString(titleResId), fragmentClass, false));
    }

    public void displayMainPage() {
        displayByTitle(getString(R.string.find_jobs));
    }

    public void displayRecruitmentDay() {
        displayByTitle(getString(R.string.recruitment_day));
    }

    public void displaySalaryCheck() {
        displayByTitle(getString(R.string.salary_check));
    }

    /** The sign-up form, pre-filled from the extras email, firstname, lastname, facebookID / googleID. */
    public void displaySignUp(Intent intent) {
        display(getString(R.string.member_register), newFragment(MemberRegisterActivity.class, intent.getExtras()));
    }

    public void displayArticle() {
        displayByTitle(getString(R.string.magazine));
    }

    public void displayByTitle(String title) {
        if (covered) {
            // called from a screen in front of this one: come to the front, there showing that entry
            backToMainActivity(this, title);
            return;
        }
        for (MenuEntry entry : menuEntries) {
            if (entry.title.equals(title)) {
                display(entry.title, newFragment(entry.fragmentClass, null));
                return;
            }
        }
    }

    private Fragment newFragment(Class<? extends Fragment> fragmentClass, Bundle arguments) {
        try {
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(arguments);
            return fragment;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void display(String title, Fragment fragment) {
        setTitleBarWithTitle(title);
        // the outgoing screen's views go first, so that the new one finds only its own (its bannerView)
        ((ViewGroup) findViewById(R.id.main_content)).removeAllViews();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment)
                .commitAllowingStateLoss();
        drawerLayout.closeDrawer(GravityCompat.START, false);
    }

    public void toggleMenu() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            toggleMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuEntry entry = menuEntries.get(position);
        display(entry.title, newFragment(entry.fragmentClass, null));
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return menuEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return menuEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_item, parent, false);
            }
            MenuEntry entry = menuEntries.get(position);
            ((TextView) convertView.findViewById(R.id.menu_title)).setText(entry.title);
            boolean badge = entry.hasBadge && SharePreferencePolicy.getDefaultSharedPreferences()
                    .getBoolean(SharePreferencePolicy.PrefMyAccount.PREF_HOT_NEWS_SEQ, false);
            convertView.findViewById(R.id.menu_badge).setVisibility(badge ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}

package com.solnevan.android.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.solnevan.android.activity.BaseActivity;

/**
 * Shows the one fragment whose class name the FRAGMENT_CLASS extra gives; the intent's extras are
 * its arguments.
 */
public class BaseFragmentActivity extends BaseActivity {

    public static final String FRAGMENT_CLASS = "FRAGMENT_CLASS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(FRAGMENT_CLASS));
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }
}

/*
 * Hosts a CoverLetterFragment in the frame layout and adds it only when the activity starts fresh.
 */
package com.solnevan.android.activity.CoverLetter;

import android.os.Bundle;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;

public class CoverLetterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);
        // A restored state already holds the fragment, so adding it again would stack a second
        // copy.
        if (savedInstanceState == null) {
            CoverLetterFragment fragment = new CoverLetterFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, fragment).commit();
        }
    }
}

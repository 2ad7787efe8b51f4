/*
 * Hosts MyResumeFragment inside the frame_layout container.
 */
package com.solnevan.android.activity.resume;

import android.os.Bundle;

import com.solnevan.android.R;
import com.solnevan.android.activity.BaseActivity;

public class MyResumeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_layout);

        // Added only on first creation; after recreation the fragment manager restores the
        // fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            MyResumeFragment itemFragment = new MyResumeFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_layout, itemFragment)
                    .commit();
        }
    }
}

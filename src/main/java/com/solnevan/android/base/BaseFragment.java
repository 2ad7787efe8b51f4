package com.solnevan.android.base;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The app's fragments look their views up in the view made by onCreateView, as an activity does.
 */
public class BaseFragment extends Fragment {

    public View findViewById(int id) {
        return getView().findViewById(id);
    }
}

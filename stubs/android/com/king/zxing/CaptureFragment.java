/*
 * Stand-in for zxing-lite's CaptureFragment (com.king.zxing), which no registry serves. The camera
 * is a device and there is none here: a plain androidx Fragment showing the subclass's layout (or,
 * without one, an empty preview area built in code) whose CaptureHelper takes the scanner calls.
 * A decoded scan is handed in through getCaptureHelper().onDecoded(text), which calls
 * onResultCallback(text).
 */
package com.king.zxing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class CaptureFragment extends Fragment {
    private final CaptureHelper captureHelper = new CaptureHelper(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getLayoutId() != 0) {
            return inflater.inflate(getLayoutId(), container, false);
        }
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.addView(new SurfaceView(inflater.getContext()));
        return layout;
    }

    public int getLayoutId() {
        return 0;
    }

    public int getSurfaceViewId() {
        return 0;
    }

    public int getViewfinderViewId() {
        return 0;
    }

    public CaptureHelper getCaptureHelper() {
        return captureHelper;
    }

    /** Receives a decoded scan; returns true when it was handled. */
    public boolean onResultCallback(String result) {
        return false;
    }
}

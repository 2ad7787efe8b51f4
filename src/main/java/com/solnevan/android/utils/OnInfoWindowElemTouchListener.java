package com.solnevan.android.utils;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Makes a view inside a map info window (fed touches by MapWrapperLayout) act as a button: it shows
 * pressed while touched and a release over it calls onClickConfirmed. The map draws the window as
 * a picture, so the marker's window is shown again after each change.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final View view;
    private Marker marker;
    private boolean pressed;

    public OnInfoWindowElemTouchListener(View view) {
        this.view = view;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth()
                && event.getY() >= 0 && event.getY() <= view.getHeight();
        boolean wasPressed = pressed;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(inside);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inside) {
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (wasPressed && inside) {
                    onClickConfirmed(view, marker);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
        }
        return wasPressed || pressed;
    }

    private void setPressed(boolean pressed) {
        if (this.pressed == pressed) {
            return;
        }
        this.pressed = pressed;
        view.setPressed(pressed);
        if (marker != null) {
            marker.showInfoWindow();
        }
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}

/*
 * Stand-in for zxing-lite's CaptureHelper (com.king.zxing), which no registry serves. There is no
 * camera: it keeps the scanner settings, and onDecoded(text) delivers a decoded scan to the
 * fragment's onResultCallback. As with a scanner, decoding pauses after a result until
 * restartPreviewAndDecode().
 */
package com.king.zxing;

public class CaptureHelper {
    private final CaptureFragment fragment;
    private boolean playBeep;
    private boolean fullScreenScan;
    private boolean supportAutoZoom;
    private boolean decoding = true;

    CaptureHelper(CaptureFragment fragment) {
        this.fragment = fragment;
    }

    public CaptureHelper playBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
        return this;
    }

    public CaptureHelper supportAutoZoom(boolean supportAutoZoom) {
        this.supportAutoZoom = supportAutoZoom;
        return this;
    }

    public void restartPreviewAndDecode() {
        decoding = true;
    }

    /** A decoded scan; ignored (false) while decoding is paused after an earlier result. */
    public boolean onDecoded(String text) {
        if (!decoding) {
            return false;
        }
        decoding = false;
        return fragment.onResultCallback(text);
    }
}

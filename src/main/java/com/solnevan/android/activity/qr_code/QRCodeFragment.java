package com.solnevan.android.activity.qr_code;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cbo.util.SecurityEncodeHelper;

import com.king.zxing.CaptureFragment;
import com.solnevan.android.R;
import com.solnevan.android.activity.CustomWebviewActivity;
import com.solnevan.android.common.AppUrl;
import com.solnevan.android.data.UserData;
import com.solnevan.android.utils.AppLauncher;
import com.solnevan.android.utils.HttpUtil;
import com.solnevan.android.utils.MD5;
import com.solnevan.android.view.alert.AlertView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeFragment extends CaptureFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCaptureHelper().playBeep(true);
        getCaptureHelper().fullScreenScan(true);
        getCaptureHelper().supportAutoZoom(false);


    }

    @Override
    public boolean onResultCallback(String result) {
        handleQRCode(result);

        return true;
    }

    private void handleQRCode(String result) {
        if (TextUtils.isEmpty(result)) {
            // An empty result returns without an alert, so this path does not restart decoding.
            return;
        }

        boolean legalUrl = false;
        String url = result.toLowerCase();
        if (url.startsWith("http://"))
            url = url.replaceFirst("http://", "");

        // Expected format: jfeqr-<jfid>-<emp>
        if (url.startsWith("jfeqr")) {
            String[] qrData = url.split("-");
            if (qrData.length == 3) {
                String jfid = qrData[1];
                String emp = qrData[2];
                try {
                    String email = UserData.getMemberInfoJson().getString("EMAIL");
                    // The token is the MD5 of "<email>-<emp>" built from the raw email, while the
                    // email parameter itself is sent encoded.
                    String md5Raw = email + "-" + emp;
                    String password = UserData.getMemberInfoJson().getString("kUserPwd");

                    password = SecurityEncodeHelper.EncodeString(password);

                    Map<String, String> params = new HashMap<>();
                    params.put("jfid", jfid);
                    params.put("emp", emp);
                    params.put("email", SecurityEncodeHelper.EncodeString(email));
                    params.put("token", MD5.md5String(md5Raw));

                    params.put("p", password);

                    // legalUrl becomes true only after both member fields were read. If EMAIL or
                    // kUserPwd is missing, the JSONException skips this line and the invalid-code
                    // alert below is shown instead.
                    legalUrl = true;
                    HttpUtil.getInstance().httpGetString(AppUrl.getUrl(AppUrl.MessageID.MESSAGE_ID_SEND_QR_CODE), params, new HttpUtil.OnFinishListenerRunInActivity(getActivity()) {
                        @Override
                        public void onFinish(String result) {
                            handleSeverResult(result);
                        }
                    }, new HttpUtil.OnFailureListenerRunInActivity(getActivity()) {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed request shows the generic cannot-get-data alert, and
                            // dismissing it resumes scanning.
                            showCancelMessage(getString(R.string.cannot_get_data));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Any scan that never reaches the request shows the invalid-code alert; once a request is
        // sent, handleSeverResult decides what the user sees.
        if (!legalUrl) {
            showCancelMessage(getString(R.string.error_qr_code));
        }


    }

    /**
     * Uses a Handler on the calling thread's looper, so the restart of preview and decoding runs
     * 500 ms later on that same thread.
     */
    private void restartQRScaning() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getCaptureHelper().restartPreviewAndDecode();
            }
        }, 500);
    }

    /**
     * Every reply must contain IsSuccess and Message; a missing key or malformed body lands in the
     * catch and shows cannot_get_data. On success, Action picks the outcome: MSG shows Message,
     * ILK opens RedirectUrl in CustomWebviewActivity, and ELK opens it in the external browser.
     * Any other or absent Action runs no branch, so no alert appears here to restart scanning.
     */
    private void handleSeverResult(String data) {
        try {
            JSONObject json = new JSONObject(data);
            boolean isSuccess = json.getBoolean("IsSuccess");
            String message = json.getString("Message");

            if (isSuccess) {
                String action = null;
                if (json.has("Action"))
                    action = json.getString("Action");

                String redirectUrl = null;
                if (json.has("RedirectUrl"))
                    redirectUrl = json.getString("RedirectUrl");

                if ("MSG".equals(action)) {
                    showCancelMessage(message);
                } else if ("ILK".equals(action)) {
                    Intent myIntent = new Intent(getActivity(), CustomWebviewActivity.class);
                    myIntent.putExtra("Link", redirectUrl);
                    startActivity(myIntent);
                } else if ("ELK".equals(action)) {
                    AppLauncher.openBroswer(getActivity(), redirectUrl);
                }

            } else {
                // A failure reply with an empty Message falls back to the invalid-code text.
                if (TextUtils.isEmpty(message))
                    message = getString(R.string.error_qr_code);

                showCancelMessage(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showCancelMessage(getString(R.string.cannot_get_data));
        }
    }

    private void showCancelMessage(String message) {
        // Only the listener's cancel callback restarts scanning; the alert is shown with no title,
        // just the message.
        AlertView alertView = new AlertView(getActivity(), null);
        alertView.setAlertViewListener(new AlertView.AlertViewListener() {
            @Override
            public void cancelAlertView() {
                restartQRScaning();
            }
        });
        alertView.setTitleAndContent(null, message);
        alertView.show(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getCaptureHelper().restartPreviewAndDecode();
    }


    @Override
    public int getLayoutId() {
        return R.layout.qr_code_layout;
    }

    @Override
    public int getSurfaceViewId() {
        return R.id.surfaceView;
    }

    @Override
    public int getViewfinderViewId() {
        return R.id.viewfinderView;
    }
}

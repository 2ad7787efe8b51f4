/*
 * Keeps web pages in the app's WebView but sends tapped links elsewhere: phone, mail and other
 * scheme links go to matching apps, and http(s) links go to an external browser. Page loads get a
 * hideHeader=Y parameter and, for app server URLs, the session cookie. Load errors show a bundled
 * error page, and certificate errors show a dialog that cancels the load.
 */
package com.solnevan.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Collections;

import com.solnevan.android.utils.StreamHelper;
import cbo.util.SessionHelper;
import cbo.util.ToastHelper;

import com.solnevan.android.R;

public class RecruitWebViewClient extends WebViewClient {
    private Activity activity = null;

    public RecruitWebViewClient(Activity activity, WebView webView) {
        this.activity = activity;
    }

    /**
     * Created once per client and reused across calls; FLAG_ACTIVITY_NEW_TASK lets them start from
     * the view's context, which need not be an Activity.
     */
    protected final Intent emailIntent = new Intent(Intent.ACTION_SEND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//intent to send an email
    protected final Intent launchBrowser = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//intent to launch a browser


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(url.toLowerCase().startsWith("http") && !url.toLowerCase().contains("hideheader=y")){
            view.loadUrl(url + (url.contains("?") ? "&hideHeader=Y" : "?hideHeader=Y"),
                    AppUrl.isAppServerUrl(url) ? Collections.singletonMap("Cookie", SessionHelper.GetSessionId())
                            : Collections.<String, String>emptyMap());
        }
        else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {

        try {
            String data = StreamHelper.ReadToEnd(activity.getAssets().open("LoadError.htm"));
            // #HREF# in the asset is replaced with the HTML-escaped failing URL, or nothing when
            // it is null; the asset base URL lets the page load other bundled files.
            data = data.replace("#HREF#", TextUtils.htmlEncode(failingUrl == null ? "" : failingUrl));
            view.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        } catch (Exception e) {
            ToastHelper.MakeShortText(view.getContext().getString(R.string.cannot_get_data));

        }

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {


        // tel: and mailto: are checked first because the non-http branch below would otherwise
        // catch them too.
        if(url.toLowerCase().startsWith("tel:"))
        {//if is a telephone, call it
            Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                view.getContext().startActivity(tel);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        else if(url.toLowerCase().startsWith("mailto:"))
        {//if is a email, send it

            // The address is lower-cased and its mailto: prefix removed; putExtra replaces any
            // address left on the shared intent by an earlier tap.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.toLowerCase().replace("mailto:", "")});
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("message/rfc822");
            try {
                view.getContext().startActivity(Intent.createChooser(emailIntent, view.getResources().getString(R.string.send_email)));
            } catch (ActivityNotFoundException e) {
                ToastHelper.MakeShortText(view.getResources().getString(R.string.no_email_client));
            }
            return true;
        }

        else if (!url.startsWith("http"))
        {
            // A URL not starting with lower-case "http", such as an app deep link, is offered to
            // whatever app handles it; any launch failure shows a toast.
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try
            {
                activity.startActivity(i);
            }
            catch (Exception e) {
                Toast.makeText(view.getContext(), "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            return true;

        }
        else if ((url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:")))
        {
            // Every http: or https: link leaves the WebView for an external browser; false is
            // returned only for text like "httpx:" that starts with http but is neither.
            launchBrowser.setData(Uri.parse(url));
            view.getContext().startActivity(launchBrowser);
            return true;
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Images are detected by a substring anywhere in the lower-cased URL, so ".png" inside a
        // query string also hides the scroll bars.
        if(url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg") || url.toLowerCase().contains(".png") || url.toLowerCase().contains(".gif")){
            view.setVerticalScrollBarEnabled(false);
            view.setHorizontalScrollBarEnabled(false);
        }else {
            view.setVerticalScrollBarEnabled(true);
            view.setHorizontalScrollBarEnabled(true);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Both buttons call cancel, so a page with a certificate error never loads; the dialog
        // needs activity to be a live Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
        builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.create().show();
    }
}

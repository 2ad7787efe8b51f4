/*
 * Every request goes through newCall, which takes a one-shot timeout set by setTimeout on the same
 * thread, builds a client with it, attaches the stored session cookie and picks POST or GET from
 * the params. httpGetString runs the call in the background and hands the body, or the failure, to
 * a listener through deliver on the main thread; syncPostString runs it on the calling thread and
 * throws instead. Both paths share read, which stores any returned cookie, treats non-2xx codes as
 * failures and always closes the response.
 */
package com.solnevan.android.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cbo.util.SessionHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's HTTP client for the backend: form parameters out, the body back as a string. Each
 * request sends the session cookie held by SessionHelper, and a Set-Cookie in the reply replaces it.
 * Listeners are called on the main thread; the RunInActivity ones only while their activity is alive.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * Thirty seconds, applied alike to connect, read and write.
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    /**
     * Created on first use; getInstance is synchronized so two threads cannot each make one.
     */
    private static HttpUtil instance;

    /**
     * One value per thread, so a timeout set on one thread never reaches a request made on
     * another.
     */
    private final ThreadLocal<Integer> pendingTimeout = new ThreadLocal<Integer>();

    public interface OnFinishListener {
        void onFinish(String result);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    public abstract static class OnFinishListenerRunInActivity implements OnFinishListener {
        private final Activity activity;

        public OnFinishListenerRunInActivity(Activity activity) {
            this.activity = activity;
        }
    }

    public abstract static class OnFailureListenerRunInActivity implements OnFailureListener {
        private final Activity activity;

        public OnFailureListenerRunInActivity(Activity activity) {
            this.activity = activity;
        }
    }

    public static synchronized HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    /** Applies to the next request made on this thread only; later requests go back to the default. */
    public HttpUtil setTimeout(int timeoutMillisecond) {
        // Example: setTimeout(5000).httpGetString(...) gives that request 5 s and the next one 30
        // s again; a value set but not used stays until this thread's next request.
        pendingTimeout.set(timeoutMillisecond);
        return this;
    }

    /** Appends the non-null params to url as an encoded query string. */
    public static String urlWithParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Example: "a?x=1" with {k: "v w"} becomes "a?x=1&k=v+w", since URLEncoder writes a space
        // as +.
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value is skipped without using up the ? separator.
            if (entry.getValue() == null) {
                continue;
            }
            try {
                sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * Asynchronous: POSTs params as a form when there are any, else GETs. On a failure without a
     * failure listener, onFinish gets null, so callers that treat an empty result as a failure go on.
     */
    public void httpGetString(String url, Map<String, String> params, final OnFinishListener onFinishListener,
                              final OnFailureListener onFailureListener) {
        // Params decide the method in newCall, so a null or empty map here means a GET.
        Call call = newCall(url, params);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.w(TAG, "request failed: " + call.request().url().encodedPath(), e);
                if (onFailureListener != null) {
                    deliver(onFailureListener instanceof OnFailureListenerRunInActivity
                            ? ((OnFailureListenerRunInActivity) onFailureListener).activity : null, new Runnable() {
                        @Override
                        public void run() {
                            onFailureListener.onFailure(e);
                        }
                    }, onFailureListener instanceof OnFailureListenerRunInActivity);
                } else {
                    // Without a failure listener the finish listener gets null, under the same
                    // delivery rules as a result.
                    finish(onFinishListener, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // read throws for a non-2xx code too, so an HTTP error takes the same path as
                    // a network failure.
                    body = read(response);
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                finish(onFinishListener, body);
            }
        });
    }

    /** Blocking POST (params in the body only: some carry whole files); for background threads. */
    public String syncPostString(String url, Map<String, String> params) throws Exception {
        // With null or empty params newCall builds a GET; any failure, a non-2xx code included, is
        // thrown to the caller.
        return read(newCall(url, params).execute());
    }

    private Call newCall(String url, Map<String, String> params) {
        Integer pending = pendingTimeout.get();
        // Removed at once so the override lasts for exactly one request.
        pendingTimeout.remove();
        int timeoutMillisecond = pending != null ? pending : DEFAULT_TIMEOUT;
        // A new client per call, so the timeout set for one request does not affect others.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutMillisecond, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillisecond, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillisecond, TimeUnit.MILLISECONDS)
                .build();
        Request.Builder builder = new Request.Builder().url(url)
                .header("Cookie", SessionHelper.GetSessionId());
        if (params != null && !params.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
            // post switches the request to POST with the form as its body; only non-null values
            // are in the form.
            builder.post(form.build());
        }
        return client.newCall(builder.build());
    }

    private static String read(Response response) throws IOException {
        try {
            // The header value is stored as it arrives and becomes the Cookie of later requests.
            String cookie = response.header("Set-Cookie");
            if (cookie != null) {
                SessionHelper.SetSessionId(cookie);
            }
            // The cookie is saved before this check, so even an error reply updates the session.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        } finally {
            // Closing in finally releases the connection on the error path as well.
            response.close();
        }
    }

    private void finish(final OnFinishListener listener, final String result) {
        if (listener == null) {
            return;
        }
        boolean inActivity = listener instanceof OnFinishListenerRunInActivity;
        deliver(inActivity ? ((OnFinishListenerRunInActivity) listener).activity : null, new Runnable() {
            @Override
            public void run() {
                listener.onFinish(result);
            }
        }, inActivity);
    }

    private void deliver(final Activity activity, final Runnable runnable, boolean inActivity) {
        if (!inActivity) {
            // Plain listeners are always posted to the main thread, whatever the state of any
            // activity.
            new Handler(Looper.getMainLooper()).post(runnable);
            return;
        }
        // Checked on the calling thread first, so nothing is queued for an activity already going
        // away.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again when the task runs, since the activity can be destroyed while the
                // task waits in the UI queue.
                if (!activity.isDestroyed()) {
                    runnable.run();
                }
            }
        });
    }
}

/*
 * Sends GET and POST requests with OkHttp, building a new client with a 30-second connect timeout
 * for each call. In every method the params first go through HttpUtil.urlWithParams. httpGet and
 * httpPost are asynchronous and report to the Callback on OkHttp's thread. httpGetSycn blocks and
 * returns the Response, which the caller must close.
 */
package com.solnevan.android.utils;

import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtil {
    public static void httpGet(String url, Map<String, String> params, Callback callback) {

        url = HttpUtil.urlWithParams(url, params);

        Log.d("url",url);
        OkHttpClient okHttpClient = buildHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Runs on the calling thread, so it must not be called on the main thread. Network failures
     * surface as IOException.
     */
    public static Response httpGetSycn(String url, Map<String, String> params) throws IOException {
        url = HttpUtil.urlWithParams(url, params);
        Log.d("url",url);
        OkHttpClient okHttpClient = buildHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = okHttpClient.newCall(request);
        return call.execute();
    }

    private static OkHttpClient buildHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .build();
    }

    public static void httpPost(String url, Map<String, String> params, Callback callback) {
        try {
            url = HttpUtil.urlWithParams(url, params);
            Log.d("url",url);
            OkHttpClient okHttpClient = buildHttpClient();
            Request.Builder requestBuilder = new Request.Builder().url(url);
            // The params are also used as the form body. With no params no body is set, so OkHttp
            // sends the request as a GET.
            if (params != null && params.size() > 0) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                for (String key : params.keySet()) {
                    formBodyBuilder.add(key, params.get(key));
                }
                requestBuilder.post(formBodyBuilder.build());
            }
            Call call = okHttpClient.newCall(requestBuilder.build());
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(null, new IOException(e));
        }
    }
}

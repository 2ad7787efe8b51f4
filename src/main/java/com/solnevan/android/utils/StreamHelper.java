/*
 * Wraps the app's HTTP fetching. Three Request overloads (a form POST, a plain GET and a GET with
 * timeouts) each escape spaces as %20 and can append a ts query parameter. Each sends the
 * SessionHelper session id as a Cookie header and returns the body stream only on status 200; any
 * other status throws an IOException with the reason phrase. DownloadString and DownloadData drain
 * those streams, while DownloadBitmap fetches through URLConnection with an optional on-disk cache
 * under FilePolicy.CACHE_DIR. LoadImageTask runs the cached bitmap download off the main thread
 * and shows the result in an ImageView.
 */
package com.solnevan.android.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import cbo.util.SessionHelper;
import cbo.util.XLogger;

import com.solnevan.android.common.AppUrl;
import com.solnevan.android.policy.FilePolicy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class StreamHelper {
    private static final String TAG = "StreamHelper";

    /**
     * Sends inputs as a UTF-8 form-encoded body; with null inputs the POST carries no body. The
     * caller owns the returned stream and must close it.
     */
    public static InputStream Request(String url, Boolean apendTimeStamp, List<NameValuePair> inputs)
            throws ClientProtocolException, IOException {
        InputStream stream = null;
        // Only spaces are escaped; every other character is sent as given.
        url = url.replace(" ", "%20");
        if (apendTimeStamp){
            // The ts parameter makes each request URL distinct, so no intermediate cache can
            // answer it.
            url = AppendTimeStamp(url);
        }
        HttpClient client = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        // The session id is sent verbatim as the whole Cookie value.
        httppost.addHeader("Cookie", SessionHelper.GetSessionId());

        if (inputs != null) {
            httppost.setEntity(new UrlEncodedFormEntity(inputs, HTTP.UTF_8));
        }

        if (client == null || httppost == null) {
            return null;
        }

        // Blocks until the response arrives, so every overload must be called off the main thread.
        HttpResponse response = client.execute(httppost);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                || response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            stream = response.getEntity().getContent();

        } else {
            throw new IOException("Request failed: ["
                    + response.getStatusLine().getReasonPhrase() + "]");
        }

        return stream;

    }

    public static InputStream Request(String url, Boolean apendTimeStamp) throws ClientProtocolException, IOException {
        InputStream stream = null;
        url = url.replace(" ", "%20");
        if (apendTimeStamp){
            url = AppendTimeStamp(url);
        }
        HttpClient client = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        httpget.addHeader("Cookie", SessionHelper.GetSessionId());

        HttpResponse response = client.execute(httpget);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            stream = response.getEntity().getContent();

        } else {
            throw new IOException("Request failed: ["
                    + response.getStatusLine().getReasonPhrase() + "]");
        }
        return stream;
    }

    /**
     * The same value limits both connecting and waiting between reads. For example, 5000 allows up
     * to 5 s to connect and up to 5 s of silence per read.
     */
    public static InputStream Request(String url, int timeoutMillisecond, Boolean apendTimeStamp)
            throws ClientProtocolException, IOException {
        InputStream stream = null;
        url = url.replace(" ", "%20");
        if (apendTimeStamp){
            url = AppendTimeStamp(url);
        }

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = timeoutMillisecond;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = timeoutMillisecond;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet(url);
        httpget.addHeader("Cookie", SessionHelper.GetSessionId());

        HttpResponse response = client.execute(httpget);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            stream = response.getEntity().getContent();

        } else {
            throw new IOException("Request failed: ["
                    + response.getStatusLine().getReasonPhrase() + "]");
        }
        return stream;
    }

    public static String DownloadString(String url) throws ClientProtocolException, IOException {
        // Every DownloadString overload passes true, so a timestamp is always appended, and
        // ReadToEnd closes the stream.
        InputStream is = Request(url, true);
        return ReadToEnd(is);
    }

    public static String DownloadString(String url, int timeoutMillisecond) throws ClientProtocolException, IOException {
        InputStream is = Request(url, timeoutMillisecond, true);
        return ReadToEnd(is);
    }

    public static String DownloadString(String url, List<NameValuePair> inputs) throws ClientProtocolException, IOException {
        InputStream is = Request(url, true, inputs);
        return ReadToEnd(is);
    }

    /**
     * Copies the body one byte at a time; the finally block closes the network stream even if a
     * read throws.
     */
    public static byte[] DownloadData(String url) throws ClientProtocolException, IOException {
        InputStream is = Request(url, true);

        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

        int ch;
        try {
            while ((ch = is.read()) != -1) {
                bytestream.write(ch);
            }
        } finally {
            is.close();
        }

        byte imgdata[] = bytestream.toByteArray();
        bytestream.close();

        return imgdata;
    }

    /**
     * Null or empty url returns null without any network access. With useCache, the cache path is
     * CACHE_DIR plus the url with AppUrl.BASE_URL removed, so BASE_URL + "img/a.png" maps to
     * CACHE_DIR/img/a.png. A cache hit is decoded from disk. Otherwise the image is downloaded,
     * decoded and, if the cache file is new, written back.
     */
    public static Bitmap DownloadBitmap(String url, boolean useCache) throws IOException{
        Bitmap bm = null;

        if (TextUtils.isEmpty(url)){
            return bm;
        }

        String filePath = null;
        File file = null;

        if (useCache){
            filePath = FilePolicy.CACHE_DIR + "/" + url.replace(AppUrl.BASE_URL, "");
            // Collapses the doubled slashes left by a trailing slash on CACHE_DIR or a leading
            // slash on the path, e.g. "cache//img/a.png" becomes "cache/img/a.png".
            filePath = filePath.replace("///", "/").replace("//", "/");
            file = new File(filePath);
            // If the canonical path leaves the cache directory, for example through "../" in the
            // url, caching is dropped for this call; the download still happens.
            if (!isInsideDirectory(String.valueOf(FilePolicy.CACHE_DIR), file)) {
                file = null;
            }
        }

        FileOutputStream fileOut = null;
        // open
        try {
            // If it exists read it
            if (file != null){
                // A zero-length file counts as a miss. A file that exists but does not decode also
                // falls through to the download, and createNewFile below then refuses to overwrite
                // it.
                if ((file.exists() && file.length() > 0)){
                    bm = BitmapFactory.decodeFile(filePath);
                    if (bm != null){
                        XLogger.v(TAG, "Read Bitmap From cache: "  + url);
                        return bm;
                    }
                }
            }

            // Start download
            URLConnection conn = new URL(url).openConnection();
            // This switches the connection's own HTTP cache, separate from the file cache handled
            // here.
            conn.setUseCaches(useCache);
            conn.addRequestProperty("Cookie", SessionHelper.GetSessionId());
            {
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is, 8190);
                // The buffer starts at 50 bytes and grows as each byte is appended.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                try {
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }
                } finally {
                    bis.close();
                }

                byte[] imageData = baf.toByteArray();
                XLogger.v(TAG, "imageData.length: " + imageData.length);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                // Bytes that BitmapFactory cannot decode become an IOException, which the outer
                // catch rethrows with the same message.
                if (bm == null) {
                    XLogger.e(TAG, "Could not load image 1");
                    throw new IOException("Could not load image.");
                }

                if (file != null){
                    try {
                        XLogger.v(TAG, "useCache");
                        File parentDir = new File(file.getParent());
                        if (!parentDir.exists()) {
                            XLogger.v(TAG, "Create Parent Directory");
                            XLogger.v(TAG, file.getParent());
                            parentDir.mkdirs();
                        }
                        // createNewFile returns false for an existing file, so an existing cache
                        // entry is never rewritten.
                        if (file.createNewFile()) {
                            fileOut = new FileOutputStream(file);

                            // The format comes from the text after the last dot, lowercased.
                            // "a.JPG" is saved as JPEG, "a.jpeg" as PNG, and a path with no dot
                            // (dot -1) compares the whole path, so it is saved as PNG.
                            int dot = filePath.lastIndexOf(".");
                            String sub = filePath.substring(dot + 1, filePath.length()).toLowerCase();
                            CompressFormat format = sub.equals("jpg") ? CompressFormat.JPEG : CompressFormat.PNG;
                            bm.compress(format, 100, fileOut);
                            XLogger.v(TAG, "Save Bitmap to cache");
                        }
                    } catch (Exception ex1) {
                        // caching is best effort; the downloaded bitmap is still returned
                    }
                }
            }
        } catch (IOException ex2) {
            // Every IOException in the try, including network failures, is replaced by one generic
            // message, so the original cause is not passed on.
            XLogger.e(TAG, "Could not load image 3");
            throw new IOException("Could not load image.");
        } finally {
            // Runs on both success and failure; an error while closing escapes as an IOException.
            if (fileOut != null) {
                fileOut.close();
            }
        }

        return bm;
    }

    public static Bitmap DownloadBitmap(String url) throws IOException{
        return DownloadBitmap(url, false);
    }

    /**
     * Compares canonical paths and appends a separator to the base, so "/cache2/x" is not treated
     * as inside "/cache" and the base directory itself is not inside. Any IOException while
     * resolving the paths yields false.
     */
    private static boolean isInsideDirectory(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unlike Request, this sends no cookie and no timestamp and does not check the HTTP status;
     * the stream is decoded straight into a Drawable and then closed.
     */
    public static Drawable DownloadDrawable(String url) throws Exception{
        URL newurl = new URL(url);
        InputStream is = newurl.openStream();
        Drawable d;
        try {
            d = (is == null) ? null : Drawable.createFromStream(is, "src");
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return d;
    }

    /**
     * A null stream yields "". Otherwise the bytes are decoded as UTF-8 in 8192-char chunks, and
     * the stream is closed even if decoding fails.
     */
    public static String ReadToEnd(InputStream is) throws IOException {
        String str = "";
        if (is == null) {

        } else {
            Writer writer = new StringWriter();
            char[] buffer = new char[8192];

            try {
                Reader reader = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            str = writer.toString();
        }
        return str;
    }

    private static String AppendTimeStamp(String url) {
        // Picks the separator by whether a query already exists: "list" becomes "list?ts=<millis>"
        // and "list?x=1" becomes "list?x=1&ts=<millis>".
        if (url.indexOf("?") < 0)
            return url + "?ts=" + new Date().getTime();
        else
            return url + "&ts=" + new Date().getTime();
    }

    /**
     * Expects params[0] to be the ImageView and params[1] the url String, in that order. The
     * download uses the disk cache, and a failure only prints the stack trace and leaves the view
     * unchanged.
     */
    public static class LoadImageTask extends AsyncTask<Object, Void, Void> {
        /**
         * These fields carry the view and bitmap from doInBackground to onPostExecute, which runs
         * on the main thread.
         */
        ImageView iv = null;
        Bitmap bm = null;

        @Override
        protected Void doInBackground(Object... params) {
            iv = (ImageView) params[0];
            String url = (String) params[1];

            try {
                bm = DownloadBitmap(url, true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (bm != null){
                iv.setImageBitmap(bm);
            }
        }
    }
}

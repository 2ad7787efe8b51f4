/*
 * Builds a link to rlinkz.aspx under AppUrl.BASE_URL with page, section, item and the target URL
 * as query values. An empty URL returns the base URL alone. A URL that already contains
 * rlinkz.aspx is returned unchanged, so wrapping it again has no effect.
 */
package com.solnevan.android.utils;

import android.text.TextUtils;

import com.solnevan.android.common.AppUrl;

public class ImageUtil {
    public static String rlinkzCreator(String page, String section, String item, String url) {
        if (TextUtils.isEmpty(url)) {
            return AppUrl.BASE_URL;
        }

        if (url.contains("rlinkz.aspx")) {
            return url;
        }

        return AppUrl.BASE_URL + "/jobseeker/rlinkz.aspx?page=" + page + "&section=" + section
                + "&item=" + item + "&url=" + url;
    }
}

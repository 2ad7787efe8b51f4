/*
 * Starts other apps with view intents: one opens a URL string, the other hands an existing local
 * file to an app that handles its MIME type. Each method returns without launching when its input
 * is empty or the file is missing.
 */
package com.solnevan.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class AppLauncher {
	/**
	 * Uri.parse does not check the scheme. startActivity throws if no installed activity can view
	 * the URI.
	 */
	public static void openBroswer(Activity context, String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(it);
	}

	/**
	 * 打开文件
	 */
	public static void openFile(Context context, File file) {
		// 判断文件是否存在
		if (file != null && file.exists()) {
			String fileName = file.getAbsolutePath();
			// The extension comes from the path text, so "/sdcard/docs/report.pdf" gives "pdf",
			// which maps to "application/pdf". An unknown extension leaves type null.
			String end=MimeTypeMap.getFileExtensionFromUrl(fileName);
			String type = null;
			if (end != null) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = UriForFile.getUriForFile(context, file);
			// The read grant lets the chosen app open the content URI built for the file.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uri, type);
			// 按照传入的类型去寻找对应的app打开,如果系统找不到可以显示的app,那么就会抛出一个异常
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}

/*
 * Splits a file name at its last dot to get the part before it or the part after it.
 */
package com.solnevan.android.utils;

import android.text.TextUtils;

public class StringUtil {
	
	//去掉文件类型后缀
	public static String getNameWithNoSuffix(String name){
		if(name == null)
			return null;
		
		// Only the last dot counts: "archive.tar.gz" gives "archive.tar", and a name with no dot
		// is returned whole.
		if( name.lastIndexOf(".") != -1)
			return name.substring(0, name.lastIndexOf("."));
		else
			return name;
	}
	
	public static String getSuffix(String filename){
		if(TextUtils.isEmpty(filename)){
			return null;
		}
		
		// "archive.tar.gz" gives "gz" and "file." gives "". An empty name or a name with no dot
		// gives null.
		int index = filename.lastIndexOf(".");
		if(index != -1){
			return filename.substring(index+1);
		}else
			return null;
	}
}

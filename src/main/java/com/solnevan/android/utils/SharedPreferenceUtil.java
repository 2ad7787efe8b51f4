/*
 * Saves a string array as one preference string by appending the separator "######," after each
 * element, and splits that string back into an array. A null element is stored as an empty string.
 */
package com.solnevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceUtil {
	
	private static final String REGULAR_EXPRESSION = "######,";
	
	public static SharedPreferences getDefault(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}


	public static String[] getStringArray(SharedPreferences settings, String key)
	{
		String arrayString = settings.getString(key, null);
		if(arrayString == null)
			return null;
		
		// split drops trailing empty strings. So {"a","b"}, stored as "a######,b######,", comes
		// back as {"a","b"}, and {"a",null}, stored as "a######,######,", comes back as {"a"}.
		return arrayString.split(REGULAR_EXPRESSION);
		
	}
	
	/**
	 * Copies the stored elements into the caller's array up to the shorter of the two lengths.
	 * Slots past the copied range keep their old values.
	 */
	public static void getStringArray(SharedPreferences settings, String key, String[] array)
	{
		String[] string_array = getStringArray(settings, key);
		if(string_array == null)
			return;
		
		if(array == null)
			return;
		
		int array_size = string_array.length;
		if(array.length < string_array.length)
		{
			array_size = array.length;
		}
		
		for(int i = 0; i < array_size; i++)
		{
			array[i] = string_array[i];
		}
		
	}
	
	public static void putStringArray(SharedPreferences settings, String key, String[] array)
	{
		StringBuilder stringBuilder = new StringBuilder();	
		// A null or empty array writes nothing, so any previously stored value stays.
		if(array == null || array.length <= 0)
			return;
		
		for(String element : array)
		{
			if(element != null)
			{
				stringBuilder.append(element);
			}
			
			stringBuilder.append(REGULAR_EXPRESSION);
		}
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, stringBuilder.toString());
		// commit() saves synchronously before the method returns.
		editor.commit();
	}



}

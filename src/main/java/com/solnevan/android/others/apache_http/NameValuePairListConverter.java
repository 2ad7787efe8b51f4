package com.solnevan.android.others.apache_http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NameValuePairListConverter {
	/** The pairs as a map in their order (a later pair of the same name wins). */
	public static Map<String, String> toMap(List<? extends NameValuePair> pairs) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (NameValuePair pair : pairs) {
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}
}

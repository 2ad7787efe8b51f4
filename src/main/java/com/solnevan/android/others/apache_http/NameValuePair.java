/*
 * Declares a read-only pair made of a name string and a value string.
 */
package com.solnevan.android.others.apache_http;

public interface NameValuePair {
	String getName();
	String getValue();
}

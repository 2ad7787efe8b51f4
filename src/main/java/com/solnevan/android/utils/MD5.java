/*
 * Returns the MD5 digest of a string as 32 lowercase hex digits, or null if MD5 is unavailable.
 */
package com.solnevan.android.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static String md5String(String str) {
		String resultString = null;
	    try {
	    	MessageDigest md = MessageDigest.getInstance("MD5");
	    	// Signum 1 makes the digest a positive number, and %032x restores any leading zeros
	    	// that BigInteger would drop.
	    	resultString = String.format("%032x", new BigInteger(1, md.digest(str.getBytes())));
	    } catch(NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    }
	    return resultString;
	}
}

/*
 * Tests whether the entire string matches the pattern, so "\\d+" accepts "123" but not "12a".
 */
package cbo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {
	public static boolean match(String pattern, String scr) {
		
	    Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(scr);
		return m.matches();
	}
}
